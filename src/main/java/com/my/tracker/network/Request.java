/*
 * Base for network requests typed by their response data, with a Result holder that send methods
 * fill and a connectivity check callers can run before sending. Result fields are package-private,
 * so classes in this package such as HttpPostRequest set them while others read through isSuccess
 * and getData.
 */
package com.my.tracker.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public abstract class Request<T> {

    /**
     * Until set, success is false, responseCode is 0, and errorMessage and data are null.
     */
    public static final class Result<T> {
        boolean success;
        int responseCode;
        @Nullable
        String errorMessage;
        @Nullable
        T data;

        private Result() {
        }

        @NonNull
        static <T> Result<T> create() {
            return new Result<T>();
        }

        public boolean isSuccess() {
            return success;
        }

        @Nullable
        public T getData() {
            return data;
        }
    }

    /**
     * Gives true only when the connectivity service exists, reports an active network, and that
     * network is connected.
     */
    public static boolean isNetworkAvailable(@NonNull Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        boolean available = false;
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            available = activeNetwork != null && activeNetwork.isConnected();
        }
        return available;
    }

}
