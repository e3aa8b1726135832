/*
 * Sends every message to the Android log under one tag, at verbose, debug or error level.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

/**
 * The service's log: v and vp (flow traces) verbose, d debug, error errors; function logs the
 * method that calls it.
 */
public class MRGSLog {
    private static final String TAG = "MRGService";

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void vp(String message) {
        Log.v(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }

    public static void function() {
        // Index 1 of a fresh stack trace is the method that called function; its class and method
        // name are logged.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.v(TAG, caller.getClassName() + "." + caller.getMethodName());
    }

    public static void function(boolean verbose) {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        // The flag only adds a suffix; the level stays verbose.
        Log.v(TAG, caller.getClassName() + "." + caller.getMethodName() + (verbose ? " (verbose)" : ""));
    }
}
