/*
 * Holds the arguments for loading one smart object into a view: the object id, the target view, a
 * fallback string and the completion handler.
 */
package com.weldevex.eventsdispatcher.msgs;

import android.view.View;

import com.weldevex.dyapi.DYApiResults.DYLoadSmartObjectResult;

public class DYLoadSmartObjectMsg
{
    private final String mSmartObjId;
    /**
     * A strong reference, so the view stays reachable while this message waits in an executor
     * queue.
     */
    private final View mView;
    private final String mFallBack;
    private final DYLoadSmartObjectResult mCompletionHandler;

    public DYLoadSmartObjectMsg(String smartObjId, View view, String fallBack, DYLoadSmartObjectResult completionHandler)
    {
        mSmartObjId = smartObjId;
        mView = view;
        mFallBack = fallBack;
        mCompletionHandler = completionHandler;
    }

    public String getSmartObjId()
    {
        return mSmartObjId;
    }

    public View getView()
    {
        return mView;
    }

    public String getFallBack()
    {
        return mFallBack;
    }

    public DYLoadSmartObjectResult getCompletionHandler()
    {
        return mCompletionHandler;
    }
}
