package com.weldevex.dyutils.threads;

import com.weldevex.dylogger.DYLogger;

/**
 * A named task. A throwable from onRun is logged with the name instead of ending the thread.
 */
public abstract class DYRunnable implements Runnable
{
    private final String mName;

    public DYRunnable(String name)
    {
        mName = name;
    }

    public abstract void onRun();

    @Override
    public void run()
    {
        try
        {
            onRun();
        }
        catch (Throwable t)
        {
            DYLogger.e(t, "Task ", mName, " failed");
        }
    }
}
