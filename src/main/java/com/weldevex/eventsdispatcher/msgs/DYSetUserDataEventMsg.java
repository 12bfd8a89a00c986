/*
 * Carries user data as a JSON object, which the queue handler sends unchanged as the message data.
 */
package com.weldevex.eventsdispatcher.msgs;

import org.json.JSONObject;

public class DYSetUserDataEventMsg
{
    private final JSONObject mUserData;

    public DYSetUserDataEventMsg(JSONObject userData)
    {
        mUserData = userData;
    }

    public JSONObject getUserData()
    {
        return mUserData;
    }
}
