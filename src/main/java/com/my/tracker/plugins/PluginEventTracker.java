/*
 * Wraps a supplied tracker object so plugin code can report events through trackPluginEvent, which
 * hands its five arguments unchanged to that object's a method. The static onBackground runs work
 * on one executor shared by every instance. Because that executor has a single thread, submitted
 * commands run one at a time in the order they were submitted.
 */
package com.my.tracker.plugins;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.my.tracker.a.a;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class PluginEventTracker {

    @NonNull
    private static final Executor executor = Executors.newSingleThreadExecutor();

    @NonNull
    private final a eventTracker;

    private PluginEventTracker(@NonNull a eventTracker) {
        this.eventTracker = eventTracker;
    }

    @NonNull
    public static PluginEventTracker newTracker(@NonNull a eventTracker) {
        return new PluginEventTracker(eventTracker);
    }

    @AnyThread
    public static void onBackground(@NonNull Runnable command) {
        executor.execute(command);
    }

    @AnyThread
    public void trackPluginEvent(@NonNull String eventType,
                                 @NonNull String body,
                                 boolean isMajor,
                                 boolean isAggregatable,
                                 @Nullable Runnable callback) {
        eventTracker.a(eventType, body, isMajor, isAggregatable, callback);
    }
}
