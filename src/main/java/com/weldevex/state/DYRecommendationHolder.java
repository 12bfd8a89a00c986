package com.weldevex.state;

import org.json.JSONObject;

/**
 * A cached recommendation response of one widget, kept for tracking its clicks and impressions.
 */
public class DYRecommendationHolder
{
    private final JSONObject mContext;
    private final JSONObject mRecommendations;

    public DYRecommendationHolder(JSONObject context, JSONObject recommendations)
    {
        mContext = context;
        mRecommendations = recommendations;
    }

    public JSONObject getContext()
    {
        return mContext;
    }

    public JSONObject getRecommendations()
    {
        return mRecommendations;
    }
}
