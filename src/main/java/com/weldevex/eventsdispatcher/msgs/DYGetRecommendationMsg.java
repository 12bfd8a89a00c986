/*
 * Holds the arguments of one recommendation request. The queue handler builds the request body
 * from them and, when the server answers, calls the listener with the answer and this zone id.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyapi.enums.DYRcomFilter;
import com.weldevex.engine.DYRecommendationListenerItf;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DYGetRecommendationMsg
{
    private final String mZoneId;
    /**
     * Also stored with a cached answer as that widget's context.
     */
    private final JSONObject mContext;
    /**
     * May be null, in which case the handler sends an empty filters array.
     */
    private final ArrayList<DYRcomFilter> mFilters;
    /**
     * When true and the answer is not null, the handler caches the answer under its widgetId
     * before the listener runs.
     */
    private final boolean mShouldCacheForTrack;
    private final DYRecommendationListenerItf mListener;
    /**
     * Amount and offset are always sent, even when they are zero.
     */
    private final int mAmount;
    private final int mOffset;
    /**
     * Sent as productIds only when not null.
     */
    private final JSONArray mProductIdList;

    public DYGetRecommendationMsg(String zoneId, JSONObject context, ArrayList<DYRcomFilter> filters, boolean shouldCacheForTrack, DYRecommendationListenerItf listener, int amount, int offset, JSONArray productIdList)
    {
        mZoneId = zoneId;
        mContext = context;
        mFilters = filters;
        mShouldCacheForTrack = shouldCacheForTrack;
        mListener = listener;
        mAmount = amount;
        mOffset = offset;
        mProductIdList = productIdList;
    }

    public String getZoneId()
    {
        return mZoneId;
    }

    public JSONObject getContext()
    {
        return mContext;
    }

    public ArrayList<DYRcomFilter> getFilters()
    {
        return mFilters;
    }

    public boolean getShouldCacheForTrack()
    {
        return mShouldCacheForTrack;
    }

    public DYRecommendationListenerItf getListener()
    {
        return mListener;
    }

    public int getAmount()
    {
        return mAmount;
    }

    public int getOffset()
    {
        return mOffset;
    }

    public JSONArray getProductIdList()
    {
        return mProductIdList;
    }
}
