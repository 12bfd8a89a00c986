/*
 * Each new handler installs a fresh static DYState and copies over only the previous consent, so
 * widgets and init state start empty. DY_OPT_CONSENT events update that consent and every other
 * event is ignored. getState returns the state installed by the latest handler, or null before any
 * handler exists.
 */
package com.weldevex.state;

import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;

/**
 * Keeps the SDK's state: consent and the recommendation widgets cached for tracking. Consent
 * outlives a section switch.
 */
public class DYStateHandler extends DYAbstractEventsDispatcher
{
    private static volatile DYState sState;

    public DYStateHandler()
    {
        DYState state = new DYState();
        // Carries consent over, so an opt-out outlives a new handler.
        if (sState != null)
            state.setOptConsent(sState.getOptConsent());
        sState = state;
    }

    public static DYState getState()
    {
        return sState;
    }

    @Override
    public String getName()
    {
        return "DYStateHandler";
    }

    @Override
    public void onEvent(DYEventMsgHolder holder)
    {
        switch (holder.getEventType())
        {
            case DY_OPT_CONSENT:
                sState.setOptConsent(holder.getDYOptConsentMsg().getOptConsent());
                break;
            default:
                break;
        }
    }
}
