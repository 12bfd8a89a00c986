/*
 * Holds the arguments for setting an evaluator: a source name, a JSON array of custom events, an
 * override flag and a completion handler. All are passed unchanged to the handler that takes this
 * event.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyapi.DYApiResults.DYEvaluatorSet;

import org.json.JSONArray;

public class DYSetEvaluatorMsg
{
    private final String mSource;
    private final JSONArray mCusEvents;
    /**
     * Stored as given; what it changes is up to the receiving handler.
     */
    private final boolean mShouldOverride;
    private final DYEvaluatorSet mCompletionHandler;

    public DYSetEvaluatorMsg(String source, JSONArray cusEvents, boolean shouldOverride, DYEvaluatorSet completionHandler)
    {
        mSource = source;
        mCusEvents = cusEvents;
        mShouldOverride = shouldOverride;
        mCompletionHandler = completionHandler;
    }

    public String getSource()
    {
        return mSource;
    }

    public JSONArray getCusEvents()
    {
        return mCusEvents;
    }

    public boolean getShouldOverride()
    {
        return mShouldOverride;
    }

    public DYEvaluatorSet getCompletionHandler()
    {
        return mCompletionHandler;
    }
}
