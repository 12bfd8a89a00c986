/*
 * Wraps a fixed thread pool with a paused flag and a holding list, both guarded by this object's
 * lock; schedule either holds a task or runs it, and resume releases the held tasks to the pool.
 */
package com.weldevex.dyutils.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * An executor that, while paused, holds the tasks it is given and hands them on, in order, once
 * resumed.
 */
public class PausableExecutorService
{
    private final ExecutorService mExecutor;
    private final List<Runnable> mHeld = new ArrayList<>();
    private boolean mPaused;

    public PausableExecutorService(int threads, ThreadFactory threadFactory, boolean startPaused)
    {
        mExecutor = Executors.newFixedThreadPool(threads, threadFactory);
        mPaused = startPaused;
    }

    public synchronized void schedule(Runnable runnable)
    {
        // Choosing between holding and running under the same lock that resume takes means no task
        // can slip in ahead of those being released.
        if (mPaused)
            mHeld.add(runnable);
        else
            mExecutor.execute(runnable);
    }

    public synchronized void resume()
    {
        mPaused = false;
        // Tasks are handed over in the order they arrived; with more than one thread they may
        // still run at the same time.
        for (Runnable runnable : mHeld)
            mExecutor.execute(runnable);
        mHeld.clear();
    }
}
