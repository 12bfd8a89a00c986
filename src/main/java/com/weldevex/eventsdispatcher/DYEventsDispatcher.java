/*
 * Fans each event out to every registered handler, on that handler's own executor, so handlers run
 * apart from the caller and from each other. Events that arrive while not working are buffered in
 * arrival order and replayed by startWorking. pauseAndClear drops the buffered events and the
 * handlers alike, so handlers must register again after it.
 */
package com.weldevex.eventsdispatcher;

import com.weldevex.dyutils.threads.DYRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event to every registered handler on that handler's executor. Events that come before
 * startWorking wait, in order, until it is called.
 */
public class DYEventsDispatcher
{
    /**
     * Copy-on-write, so register, which takes no lock, can add a handler while deliver iterates.
     */
    private final List<DYAbstractEventsDispatcher> mHandlers = new CopyOnWriteArrayList<>();
    private final List<DYEventMsgHolder> mWaiting = new ArrayList<>();
    private boolean mWorking = false;

    public void register(DYAbstractEventsDispatcher handler)
    {
        mHandlers.add(handler);
    }

    public void onEvent(DYEventMsgHolder holder)
    {
        synchronized (this)
        {
            if (!mWorking)
            {
                mWaiting.add(holder);
                return;
            }
            // Delivering under the lock keeps events from different threads in the order they got
            // the lock.
            deliver(holder);
        }
    }

    public synchronized void startWorking()
    {
        mWorking = true;
        // The replay runs under the lock, so an onEvent from another thread waits and cannot slip
        // ahead of the buffered events.
        for (DYEventMsgHolder holder : mWaiting)
            deliver(holder);
        mWaiting.clear();
    }

    public synchronized void pauseAndClear()
    {
        mWorking = false;
        mWaiting.clear();
        mHandlers.clear();
    }

    private void deliver(final DYEventMsgHolder holder)
    {
        for (final DYAbstractEventsDispatcher handler : mHandlers)
        {
            // A handler whose executor is shut down is skipped and gets no task.
            if (handler.getExecutor().isShutdown())
                continue;
            handler.getExecutor().execute(new DYRunnable(handler.getName())
            {
                @Override
                public void onRun()
                {
                    handler.onEvent(holder);
                }
            });
        }
    }
}
