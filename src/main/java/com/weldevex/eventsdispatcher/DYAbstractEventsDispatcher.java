package com.weldevex.eventsdispatcher;

import com.weldevex.dyutils.threads.DYThreadFactory;
import com.weldevex.engine.DYEngine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A handler of the dispatcher's events. Each handler gets its events on its own one-thread
 * executor, in the order they were dispatched.
 */
public abstract class DYAbstractEventsDispatcher
{
    protected final DYEventsDispatcher mEventsDispatcher = DYEngine.getDispatcher();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new DYThreadFactory(getClass().getSimpleName()));

    public abstract String getName();

    public abstract void onEvent(DYEventMsgHolder holder);

    public ExecutorService getExecutor()
    {
        return mExecutor;
    }

    public void shutDownNow()
    {
        mExecutor.shutdownNow();
    }
}
