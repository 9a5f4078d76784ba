package com.ixmevex.hoochat.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a task on a background thread and hands its result, or what it threw, to the main thread.
 */
public class AsyncTaskUtils {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static <T> void doAsync(Callable<T> task, Consumer<T> onResult, Consumer<Throwable> onError) {
        EXECUTOR.execute(() -> {
            try {
                T result = task.call();
                MAIN.post(() -> onResult.accept(result));
            } catch (Throwable throwable) {
                MAIN.post(() -> onError.accept(throwable));
            }
        });
    }
}
