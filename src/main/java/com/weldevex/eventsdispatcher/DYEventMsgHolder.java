/*
 * Pairs a DYEvents value with an untyped message, so one dispatch path can carry every kind of
 * event. A handler checks getEventType first and then calls the one getter whose cast fits that
 * event. Both fields are final and set once in the constructor.
 */
package com.weldevex.eventsdispatcher;

import com.weldevex.eventsdispatcher.msgs.*;
import com.weldevex.state.DYExperimentsState;

/**
 * An event and its message. Each getter casts the message to the type its event carries.
 */
public class DYEventMsgHolder
{
    private final DYEvents mEventType;
    /**
     * Typed as Object so any message fits. Nothing checks at construction that the message matches
     * the event type, so a mismatch shows only when a getter runs.
     */
    private final Object mMsg;

    public DYEventMsgHolder(DYEvents eventType, Object msg)
    {
        mEventType = eventType;
        mMsg = msg;
    }

    public DYEvents getEventType()
    {
        return mEventType;
    }

    /**
     * Each getter is an unchecked cast. A message of another class throws ClassCastException, and
     * a null message comes back as null from every getter.
     */
    public DYActivityLifeCycleChangedMsg getDYActivityLifeCycleChangedMsg()
    {
        return (DYActivityLifeCycleChangedMsg) mMsg;
    }

    public DYDelegetaSetEventMsg getDYDelegetaSetEventMsg()
    {
        return (DYDelegetaSetEventMsg) mMsg;
    }

    public DYErrorLogMsg getDYErrorLogMsg()
    {
        return (DYErrorLogMsg) mMsg;
    }

    /**
     * Unlike the other getters, this one returns a state object from the state package rather than
     * a msgs class.
     */
    public DYExperimentsState getDYExperimentsState()
    {
        return (DYExperimentsState) mMsg;
    }

    public DYGetRecommendationMsg getDYGetRecommendationMsg()
    {
        return (DYGetRecommendationMsg) mMsg;
    }

    public DYInitEventMsg getDYInitEventMsg()
    {
        return (DYInitEventMsg) mMsg;
    }

    public DYLoadSmartObjectMsg getDYLoadSmartObjject()
    {
        return (DYLoadSmartObjectMsg) mMsg;
    }

    public DYMobileBridgeMsg getDYMobileBridgeMsg()
    {
        return (DYMobileBridgeMsg) mMsg;
    }

    public DYOptConsentMsg getDYOptConsentMsg()
    {
        return (DYOptConsentMsg) mMsg;
    }

    public DYPageViewEventMsg getDYPageViewEventMsg()
    {
        return (DYPageViewEventMsg) mMsg;
    }

    public DYProductActivityDataMsg getDYProductActivityDataMsg()
    {
        return (DYProductActivityDataMsg) mMsg;
    }

    public DYPushNotifDataMsg getDYPushNotifDataMsg()
    {
        return (DYPushNotifDataMsg) mMsg;
    }

    public DYSetAffinitiesMsg getDYSetAffinitiesMsg()
    {
        return (DYSetAffinitiesMsg) mMsg;
    }

    public DYSetEvaluatorMsg getDYSetEvaluatorMsg()
    {
        return (DYSetEvaluatorMsg) mMsg;
    }

    public DYSetUserDataEventMsg getDYSetUserDataEventMsg()
    {
        return (DYSetUserDataEventMsg) mMsg;
    }

    public DYSmartActionLoadedMsg getDYSmartActionLoadedMsg()
    {
        return (DYSmartActionLoadedMsg) mMsg;
    }

    public DYSmartObjFinishLoadingMsg getDYSmartObjFinishLoadingMsg()
    {
        return (DYSmartObjFinishLoadingMsg) mMsg;
    }

    public DYStateChangedMsg getDYStateChanged()
    {
        return (DYStateChangedMsg) mMsg;
    }

    public DYTrackCustomEventMsg getDYTrackCustomEventMsg()
    {
        return (DYTrackCustomEventMsg) mMsg;
    }

    public DYTrackRcomEvent getDYTrackRcomEvent()
    {
        return (DYTrackRcomEvent) mMsg;
    }

    public DYTrackSmartTypeMsg getDYTrackSmartTypeMsg()
    {
        return (DYTrackSmartTypeMsg) mMsg;
    }
}
