/*
 * Holds one recommendation widget event. The queue handler sends widgetId, eventType, the products
 * as a JSON array and, when not null, the context.
 */
package com.weldevex.eventsdispatcher.msgs;

import org.json.JSONObject;

public class DYTrackRcomEvent
{
    private final JSONObject mContext;
    private final String mWidgetId;
    private final String mEventType;
    /**
     * Must not be null when sent: the queue handler builds a list from it, and a null array makes
     * that event fail and only be logged.
     */
    private final String[] mProducts;

    public DYTrackRcomEvent(JSONObject context, String widgetId, JSONObject recommendations, String eventType, String[] products)
    {
        mContext = context;
        mWidgetId = widgetId;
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

    public String getEventType()
    {
        return mEventType;
    }

    public String[] getProducts()
    {
        return mProducts;
    }
}
