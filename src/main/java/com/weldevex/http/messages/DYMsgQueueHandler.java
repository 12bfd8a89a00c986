package com.weldevex.http.messages;

import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;

/**
 * Sends the server what it must get. Completed by the server messages issue.
 */
public class DYMsgQueueHandler extends DYAbstractEventsDispatcher
{
    @Override
    public String getName()
    {
        return "DYMsgQueueHandler";
    }

    @Override
    public void onEvent(DYEventMsgHolder holder)
    {
    }
}
