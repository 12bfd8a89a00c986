/*
 * Carries a throwable to the queue handler, which sends its text and stack trace.
 */
package com.weldevex.eventsdispatcher.msgs;

public class DYErrorLogMsg
{
    private final Throwable mThrowable;

    public DYErrorLogMsg(Throwable throwable)
    {
        mThrowable = throwable;
    }

    public Throwable getThrowable()
    {
        return mThrowable;
    }
}
