/*
 * Turns on debug logging when the application's manifest meta-data sets the tracker debug-mode key
 * to the integer 1. The meta-data is read off the main thread. A compare-and-set on a static flag
 * lets only the first init call start the lookup; later calls only log.
 */
package com.my.tracker.lifecycle;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.my.tracker.internal.Logger;
import com.my.tracker.internal.async.MainThread;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LoggingHandler {

    @NonNull
    private static final AtomicBoolean initialized = new AtomicBoolean();

    public static void init(@NonNull final Context context) {
        if (!initialized.compareAndSet(false, true)) {
            Logger.log("LoggingHandler: instance has been already initialized");
        } else {
            MainThread.runAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        final PackageManager pm = context.getPackageManager();
                        final ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                        // A missing metaData bundle, a non-integer value or a failed lookup all
                        // end in the catch, which leaves debug logging unchanged.
                        Integer debugMode = (Integer) ai.metaData.get("com.my.tracker.debugMode");
                        if (debugMode != null && debugMode == 1) {
                            Logger.setDebugEnabled(true);
                        }
                    } catch (final Exception ignored) {
                        // best effort; any failure is ignored
                    }
                }
            });
        }
    }
}
