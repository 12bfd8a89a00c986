package com.weldevex.mobilebridge;

import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;

/**
 * Dev mode through the mobile connector. Completed by the smart actions issue.
 */
public class DYMobileBridgeHandler extends DYAbstractEventsDispatcher
{
    @Override
    public String getName()
    {
        return "DYMobileBridgeHandler";
    }

    @Override
    public void onEvent(DYEventMsgHolder holder)
    {
    }
}
