/*
 * Holds the result of loading a smart object: its id, the HTML code, the target view and the
 * completion handler. Together they give the receiving handler what it needs to finish the load
 * and report back.
 */
package com.weldevex.eventsdispatcher.msgs;

import android.view.View;

import com.weldevex.dyapi.DYApiResults.DYLoadSmartObjectResult;

public class DYSmartObjFinishLoadingMsg
{
    private final String mSmartObjId;
    private final String mHtmlCode;
    /**
     * A strong reference, so the view stays reachable while this message waits in an executor
     * queue.
     */
    private final View mView;
    private final DYLoadSmartObjectResult mCompletionHandler;

    public DYSmartObjFinishLoadingMsg(String smartObjId, String htmlCode, View view, DYLoadSmartObjectResult completionHandler)
    {
        mSmartObjId = smartObjId;
        mHtmlCode = htmlCode;
        mView = view;
        mCompletionHandler = completionHandler;
    }

    public String getSmartObjId()
    {
        return mSmartObjId;
    }

    public String getHtmlCode()
    {
        return mHtmlCode;
    }

    public View getView()
    {
        return mView;
    }

    public DYLoadSmartObjectResult getCompletionHandler()
    {
        return mCompletionHandler;
    }
}
