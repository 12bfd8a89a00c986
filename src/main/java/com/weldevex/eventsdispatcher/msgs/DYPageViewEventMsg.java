/*
 * Holds one page view: the unique id, which is sent as pageType, its optional context, and a
 * completion handler.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyapi.DYApiResults.DYTrackResult;

import org.json.JSONObject;

public class DYPageViewEventMsg
{
    private final String mUniqueID;
    private final JSONObject mContext;
    /**
     * The queue handler calls this with the unique id after its send returns; null means no
     * callback.
     */
    private final DYTrackResult mCompletionHandler;

    public DYPageViewEventMsg(String uniqueID, JSONObject context, DYTrackResult completionHandler)
    {
        mUniqueID = uniqueID;
        mContext = context;
        mCompletionHandler = completionHandler;
    }

    public String getUniqueID()
    {
        return mUniqueID;
    }

    public JSONObject getContext()
    {
        return mContext;
    }

    public DYTrackResult getCompletionHandler()
    {
        return mCompletionHandler;
    }
}
