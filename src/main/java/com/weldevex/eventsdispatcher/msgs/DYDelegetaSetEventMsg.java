/*
 * Carries one DYListenerItf through the dispatcher, unchanged, to whichever handler takes this
 * event.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.listener.itf.DYListenerItf;

public class DYDelegetaSetEventMsg
{
    private final DYListenerItf mListener;

    public DYDelegetaSetEventMsg(DYListenerItf listener)
    {
        mListener = listener;
    }

    public DYListenerItf getListener()
    {
        return mListener;
    }
}
