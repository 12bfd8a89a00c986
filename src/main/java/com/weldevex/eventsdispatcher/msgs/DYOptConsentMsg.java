/*
 * Carries one DYOptConsent value through the dispatcher to the handlers that take this event.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.state.DYOptConsent;

public class DYOptConsentMsg
{
    private final DYOptConsent mOptConsent;

    public DYOptConsentMsg(DYOptConsent optConsent)
    {
        mOptConsent = optConsent;
    }

    public DYOptConsent getOptConsent()
    {
        return mOptConsent;
    }
}
