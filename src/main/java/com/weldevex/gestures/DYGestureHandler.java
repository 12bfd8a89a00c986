package com.weldevex.gestures;

import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;

/**
 * Opens the implementation helper on a shake. Completed by the implementation helper issue.
 */
public class DYGestureHandler extends DYAbstractEventsDispatcher
{
    public void unRegisterListeners()
    {
    }

    @Override
    public String getName()
    {
        return "DYGestureHandler";
    }

    @Override
    public void onEvent(DYEventMsgHolder holder)
    {
    }
}
