/*
 * Lazily created singleton holding a main-thread Handler and a cached thread pool. runOnUIThread
 * queues work on the main looper; runInBackgroundThread hands it to a pool thread, created when
 * needed and reused when idle. Neither method waits for the task or returns its result.
 */
package com.zentevan.gamble.box.utility;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 主线程与后台线程的切换
 */
public class ThreadUtil {
    private static ThreadUtil _instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();

    public static synchronized ThreadUtil getInstance() {
        if (_instance == null) {
            _instance = new ThreadUtil();
        }
        return _instance;
    }

    private ThreadUtil() {
    }

    public void runOnUIThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void runInBackgroundThread(Runnable runnable) {
        backgroundExecutor.execute(runnable);
    }
}
