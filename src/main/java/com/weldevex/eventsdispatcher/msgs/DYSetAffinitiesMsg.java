/*
 * Carries an affinities JSON object, which the queue handler sends unchanged as the message data.
 */
package com.weldevex.eventsdispatcher.msgs;

import org.json.JSONObject;

public class DYSetAffinitiesMsg
{
    private final JSONObject mData;

    public DYSetAffinitiesMsg(JSONObject data)
    {
        mData = data;
    }

    public JSONObject getData()
    {
        return mData;
    }
}
