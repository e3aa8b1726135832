/*
 * Tracks which activities are currently started, fed by Activity lifecycle callbacks or explicit
 * calls, to tell when the app comes to the foreground or fully leaves it. On the first start it
 * either begins a new session, when session tracking is enabled and the gap since the last full
 * stop reaches the session timeout, or continues the current buffering period. While any activity
 * is started, a main-thread timer flushes the event buffer once per buffering period. When the
 * last activity stops, the timer is cancelled and the stop time is saved off the main thread. The
 * map, the timer fields and the stop time are used on the main thread, while timerActive is also
 * read from any thread.
 */
package com.my.tracker.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.my.tracker.internal.Config;
import com.my.tracker.internal.EventBuffer;
import com.my.tracker.internal.Logger;
import com.my.tracker.internal.async.MainThread;
import com.my.tracker.internal.utils.EventDispatcher;
import com.my.tracker.internal.utils.TimeUtil;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ActivityHandler {

    @NonNull
    final Map<Activity, Boolean> resumedActivities = new WeakHashMap<Activity, Boolean>();

    @NonNull
    final Handler uiHandler = MainThread.uiHandler;

    @NonNull
    final Application application;

    @NonNull
    final Config config;

    @NonNull
    final EventBuffer eventBuffer;

    @NonNull
    final AtomicBoolean timerActive = new AtomicBoolean();

    /**
     * Wall-clock time when the pending tick is due. On a return to the same session, only the rest
     * of the period is scheduled.
     */
    long timerDeadline = 0;
    /**
     * Wall-clock time of the last full stop. It stays zero until the first full stop, so the first
     * start is treated as a very long gap.
     */
    long lastStopTime = 0;
    @NonNull
    final Runnable onTimerTick;
    @NonNull
    final Runnable startTimerRunnable;
    @NonNull
    final Runnable sessionEndRunnable;

    private ActivityHandler(@NonNull EventBuffer eventBuffer,
                            @NonNull Config config,
                            @NonNull Application application) {
        this.eventBuffer = eventBuffer;
        this.config = config;
        this.application = application;

        onTimerTick = new Runnable() {
            @Override
            public void run() {
                if (timerActive.get()) {
                    onTimerTick();
                }
            }
        };

        startTimerRunnable = new Runnable() {
            @Override
            public void run() {
                // Starts a full buffering period and replaces any pending tick.
                startTimer(TimeUtil.toMillis(ActivityHandler.this.config.getBufferingPeriod()));
            }
        };

        sessionEndRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the async thread and reads lastStopTime, which trackActivityStop sets
                // just before posting it.
                EventDispatcher.getInstance(ActivityHandler.this.application).saveSessionEndTime(TimeUtil.toSeconds(lastStopTime));
            }
        };
    }

    @NonNull
    public static ActivityHandler create(@NonNull EventBuffer eventBuffer,
                                         @NonNull Config config,
                                         @NonNull Application application) {
        return new ActivityHandler(eventBuffer, config, application);
    }

    // public

    @AnyThread
    public void rescheduleTimer() {
        if (timerActive.get()) {
            // Posted to the main thread because startTimer uses the handler and timerDeadline
            // there.
            MainThread.runOnUiThread(startTimerRunnable);
        }
    }

    @AnyThread
    public void startTrackingAsync(@NonNull final Activity activity) {
        MainThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                trackActivityStart(activity);
            }
        });
    }

    @AnyThread
    public void registerLifecycleCallbacks() {
        // ActivityLifecycleCallbacks is called on the main thread, no need to move to MainThread.
        application.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
    }

    // non-public

    private final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(@NonNull final Activity activity,
                                      @Nullable final Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(@NonNull final Activity activity) {
            trackActivityStart(activity);
        }

        @Override
        public void onActivityResumed(@NonNull final Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull final Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull final Activity activity) {
            trackActivityStop(activity);
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull final Activity activity,
                                                @NonNull final Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull final Activity activity) {
        }
    }

    @UiThread
    void onTimerTick() {
        Logger.log("ActivityHandler: timer tick for buffering period");
        eventBuffer.flush();
        // Starts the next full period, so flushes repeat every buffering period while timerActive
        // stays set.
        rescheduleTimer();
    }

    @UiThread
    void startTimer(long periodMs) {
        // Drops any pending tick so that only one tick is queued at a time.
        uiHandler.removeCallbacks(onTimerTick);

        timerActive.set(true);
        uiHandler.postDelayed(onTimerTick, periodMs);
        // Example: a period of 15000 ms started at time T gives a deadline of T+15000, which
        // trackActivityStart later compares with the current time.
        timerDeadline = System.currentTimeMillis() + periodMs;
    }

    @UiThread
    void trackActivityStop(@NonNull final Activity activity) {
        // Only a stop for an activity recorded as started counts. A repeated or unknown stop
        // changes nothing.
        if (resumedActivities.remove(activity) != null) {
            // All started activities have reported stop.
            if (resumedActivities.isEmpty()) {
                timerActive.set(false);
                uiHandler.removeCallbacks(onTimerTick);
                lastStopTime = System.currentTimeMillis();
                // lastStopTime is set before the post because the runnable reads it.
                MainThread.runAsync(sessionEndRunnable);
            }
        }
    }

    @UiThread
    void trackActivityStart(@NonNull final Activity activity) {
        // put returns null only for an activity not already in the map, so duplicate starts are
        // ignored.
        if (resumedActivities.put(activity, true) == null) {
            // First activity started.
            if (resumedActivities.size() <= 1) {
                long now = System.currentTimeMillis();
                // Example: with a 30-second timeout, a 45000 ms gap since the last full stop
                // starts a new session, while a 10000 ms gap keeps the old one. With session
                // tracking disabled, the else branch always runs.
                if (config.isSessionTrackingEnabled()
                        && (now - lastStopTime) >= TimeUtil.toMillis(config.getSessionTimeout())) {
                    // Start a new session
                    eventBuffer.startSession();
                    startTimer(TimeUtil.toMillis(config.getBufferingPeriod()));
                } else {
                    // Returned to the same session
                    long remainingTime = timerDeadline - now;
                    // Example: a deadline of T+15000 and a return at T+9000 leave 6000 ms, so the
                    // next flush comes 6000 ms later instead of after a new full period.
                    if (remainingTime > 0) {
                        // Schedule the next tick according to remaining buffering period
                        startTimer(remainingTime);
                    } else {
                        // send all the events immediately and start a new buffering period
                        timerActive.set(true);
                        // The flag is set just before this call because rescheduleTimer inside
                        // onTimerTick restarts the timer only while it is set.
                        onTimerTick();
                    }
                }
            }
        }
    }
}
