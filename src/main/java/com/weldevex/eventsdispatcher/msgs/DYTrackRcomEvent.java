package com.weldevex.eventsdispatcher.msgs;

import org.json.JSONObject;

public class DYTrackRcomEvent
{
    private final JSONObject mContext;
    private final String mWidgetId;
    private final JSONObject mRecommendations;
    private final String mEventType;
    private final String[] mProducts;

    public DYTrackRcomEvent(JSONObject context, String widgetId, JSONObject recommendations, String eventType, String[] products)
    {
        mContext = context;
        mWidgetId = widgetId;
        mRecommendations = recommendations;
        mEventType = eventType;
        mProducts = products;
    }

    public JSONObject getContext()
    {
        return mContext;
    }

    public String getWidgetId()
    {
        return mWidgetId;
    }

    public JSONObject getRecommendations()
    {
        return mRecommendations;
    }

    public String getEventType()
    {
        return mEventType;
    }

    public String[] getProducts()
    {
        return mProducts;
    }
}
