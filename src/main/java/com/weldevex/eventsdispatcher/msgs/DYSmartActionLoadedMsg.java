/*
 * Pairs a loaded smart action's object name with its JSON data, passed as given to the handler
 * that takes the event.
 */
package com.weldevex.eventsdispatcher.msgs;

import org.json.JSONObject;

public class DYSmartActionLoadedMsg
{
    private final String mObjectName;
    private final JSONObject mData;

    public DYSmartActionLoadedMsg(String objectName, JSONObject data)
    {
        mObjectName = objectName;
        mData = data;
    }

    public String getObjectName()
    {
        return mObjectName;
    }

    public JSONObject getData()
    {
        return mData;
    }
}
