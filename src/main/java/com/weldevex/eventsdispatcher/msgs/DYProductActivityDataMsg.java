/*
 * Holds a product activity query. The queue handler posts it without waiting and gives the
 * listener the answer on the main thread, or null when the request failed.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.engine.DYProductActivityDataListener;

import org.json.JSONArray;

public class DYProductActivityDataMsg
{
    /**
     * skus, fields and orderId are left out of the body when null, while groupByUser is always
     * sent.
     */
    private final JSONArray mSkus;
    private final JSONArray mFields;
    private final String mOrderId;
    private final boolean mGroupByUser;
    /**
     * May be null, in which case the answer is dropped.
     */
    private final DYProductActivityDataListener mListener;

    public DYProductActivityDataMsg(JSONArray skus, JSONArray fields, String orderId, boolean groupByUser, DYProductActivityDataListener listener)
    {
        mSkus = skus;
        mFields = fields;
        mOrderId = orderId;
        mGroupByUser = groupByUser;
        mListener = listener;
    }

    public JSONArray getSkus()
    {
        return mSkus;
    }

    public JSONArray getFields()
    {
        return mFields;
    }

    public String getOrderId()
    {
        return mOrderId;
    }

    public boolean getGroupByUser()
    {
        return mGroupByUser;
    }

    public DYProductActivityDataListener getListener()
    {
        return mListener;
    }
}
