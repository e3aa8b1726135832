package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.mrgservice.utils.MRGSAction;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSThreadUtil {
    private static final ExecutorService background = Executors.newCachedThreadPool();

    /** Runs the task on the main thread: at once when called there, otherwise posted to it. */
    public static void invokeInUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    public static void invokeInBackground(Runnable task) {
        background.execute(task);
    }

    /**
     * Runs the task off the main thread and hands its result to the action on the main thread:
     * empty when the task throws or gives null.
     */
    public static <T> void invokeInBackground(final Callable<T> task, final MRGSAction<T> action) {
        background.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                try {
                    result = task.call();
                } catch (Exception e) {
                    MRGSLog.error("MRGSThreadUtil background task failed", e);
                }
                final Optional<T> outcome = Optional.ofNullable(result);
                invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        action.execute(outcome);
                    }
                });
            }
        });
    }
}
