/*
 * The constructor that is used decides what the message means. The queue handler reads id and
 * notify for a notification id, and only active for a subscription change.
 */
package com.weldevex.eventsdispatcher.msgs;

/**
 * Either a push notification id (with notify) or a subscription change (active).
 */
public class DYPushNotifDataMsg
{
    private final String mId;
    private final boolean mNotify;
    private final boolean mActive;

    public DYPushNotifDataMsg(String id, boolean notify)
    {
        mId = id;
        mNotify = notify;
        // The id form always sets active to true; the subscription form leaves id null and notify
        // false.
        mActive = true;
    }

    public DYPushNotifDataMsg(boolean active)
    {
        mId = null;
        mNotify = false;
        mActive = active;
    }

    public String getId()
    {
        return mId;
    }

    public boolean getNotify()
    {
        return mNotify;
    }

    public boolean getActive()
    {
        return mActive;
    }
}
