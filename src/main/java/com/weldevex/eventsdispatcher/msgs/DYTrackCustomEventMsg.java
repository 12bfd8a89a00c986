/*
 * Holds a custom event. The queue handler sends the name, plus the data as properties when it is
 * not null, and then calls the completion handler with the name.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyapi.DYApiResults.DYTrackResult;

import org.json.JSONObject;

public class DYTrackCustomEventMsg
{
    private final String mName;
    private final JSONObject mData;
    /**
     * Null means no callback.
     */
    private final DYTrackResult mCompletionHandler;

    public DYTrackCustomEventMsg(String name, JSONObject data, DYTrackResult completionHandler)
    {
        mName = name;
        mData = data;
        mCompletionHandler = completionHandler;
    }

    public String getName()
    {
        return mName;
    }

    public JSONObject getData()
    {
        return mData;
    }

    public DYTrackResult getCompletionHandler()
    {
        return mCompletionHandler;
    }
}
