/*
 * Sends a string body to a URL as a gzip-compressed JSON POST and packs the outcome into a
 * Request.Result. A caller builds an instance with create, supplies the body with setPostData,
 * then calls send off the main thread. send reads the body once, writes it, takes the status code
 * and, for 200 only, the response text. Failures inside the request, and a missing body, come back
 * as a failed Result with a message rather than as a thrown exception.
 */
package com.my.tracker.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.my.tracker.core.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

/**
 * Класс для отправки http post запросов
 */

public final class HttpPostRequest extends Request<String> {

    @Nullable
    private String postData;

    private HttpPostRequest() {
    }

    @NonNull
    public static HttpPostRequest create() {
        return new HttpPostRequest();
    }

    @NonNull
    public HttpPostRequest setPostData(@NonNull String postData) {
        this.postData = postData;
        return this;
    }

    @WorkerThread
    @NonNull
    public Result<String> send(@NonNull String url) {
        Result<String> result = Result.create();
        // Copying the field to a local means the null check and the write use the same value even
        // if setPostData is called again meanwhile.
        String localPostData = postData;
        if (localPostData == null) {
            String errorMessage = "HttpPostRequest error: post data can't be null";
            Logger.error(errorMessage);
            result.success = false;
            result.errorMessage = errorMessage;
            return result;
        }
        HttpURLConnection connection = null;
        try {
            Logger.debug("HttpPostRequest: send request to " + url);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("connection", "close");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setUseCaches(false);
            connection.setDoOutput(true);

            // Closing the gzip stream writes its trailer, which the server needs to decompress the
            // body, so close runs in finally even if write fails.
            GZIPOutputStream gzipOutputStream = null;
            try {
                gzipOutputStream = new GZIPOutputStream(new BufferedOutputStream(connection.getOutputStream()));
                gzipOutputStream.write(localPostData.getBytes());
                gzipOutputStream.flush();
            } finally {
                if (gzipOutputStream != null) {
                    gzipOutputStream.close();
                }
            }

            // This call completes the request and waits for the status line, bounded by the 10000
            // ms read timeout set above.
            int responseCode = connection.getResponseCode();
            // Both 200 and 204 count as success, but only 200 has its body read, so a 204 result
            // keeps data null; any other code, for example 500, gives success false and null data
            // but still records responseCode.
            boolean success = responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT;

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder bufferedResult = new StringBuilder();
                    String inputLine;
                    // readLine drops line terminators, so a multi-line body is joined without
                    // separators.
                    while ((inputLine = reader.readLine()) != null) {
                        bufferedResult.append(inputLine);
                    }
                    result.data = bufferedResult.toString();
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }

            result.success = success;
            result.responseCode = responseCode;

            if (!success) {
                Logger.debug("HttpPostRequest error: response code " + responseCode);
            }
        } catch (Throwable e) {
            String errorMessage = "HttpPostRequest error: " + e;
            Logger.debug(errorMessage);
            result.success = false;
            result.errorMessage = errorMessage;
        } finally {
            // Disconnecting in finally releases the connection on success and failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

}
