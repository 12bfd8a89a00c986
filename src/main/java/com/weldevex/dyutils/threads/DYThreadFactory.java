/*
 * Names each thread it makes with the factory's name and a per-factory counter; the executors of
 * the completion handlers and of the event handlers build their threads with it.
 */
package com.weldevex.dyutils.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named after the factory.
 */
public class DYThreadFactory implements ThreadFactory
{
    private final String mName;
    private final AtomicInteger mCount = new AtomicInteger();

    public DYThreadFactory(String name)
    {
        mName = name;
    }

    @Override
    public Thread newThread(Runnable runnable)
    {
        // The counter starts at 1, so a factory named X makes X-1, X-2 and so on; the atomic
        // increment keeps names distinct when threads are made concurrently.
        Thread thread = new Thread(runnable, mName + "-" + mCount.incrementAndGet());
        // Daemon threads do not keep the JVM running once the other threads have ended.
        thread.setDaemon(true);
        return thread;
    }
}
