/*
 * Queues runnables on the main looper, so callers on any thread have them run later on the UI
 * thread; postDelayed waits at least the given milliseconds.
 */
package com.weldevex.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread.
 */
public class DYUiThreadExecutor
{
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable)
    {
        sHandler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis)
    {
        sHandler.postDelayed(runnable, delayMillis);
    }
}
