/*
 * The two constructors differ in what they carry: one takes a smart object data holder, the other
 * takes the log data directly. The queue handler posts the log data under this message type, and
 * sends nothing while it is null.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyjshandler.DYSmartObjDataHolder;
import com.weldevex.http.messages.DYHttpBaseMsg.DYHttpMsgType;

import org.json.JSONObject;

/**
 * Tracking of a smart object or smart action: the engine's log data for the variation and the
 * tracking type ("imp" or "c").
 */
public class DYTrackSmartTypeMsg
{
    private final DYSmartObjDataHolder mSmartObjDataHolder;
    private final String mType;
    private final DYHttpMsgType mMsgType;
    /**
     * Not final, so the log data can be set after construction; the holder constructor leaves it
     * null until setSmartTypeData runs.
     */
    private JSONObject mSmartTypeData;

    public DYTrackSmartTypeMsg(String id, DYSmartObjDataHolder smartObjDataHolder, String type, DYHttpMsgType msgType)
    {
        mSmartObjDataHolder = smartObjDataHolder;
        mType = type;
        mMsgType = msgType;
    }

    public DYTrackSmartTypeMsg(String id, JSONObject logData, String type, DYHttpMsgType msgType)
    {
        // The cast picks the holder overload over this one, since a bare null would fit both. This
        // form ends with a null holder and the given log data.
        this(id, (DYSmartObjDataHolder) null, type, msgType);
        mSmartTypeData = logData;
    }

    public DYSmartObjDataHolder getSmartObjDataHolder()
    {
        return mSmartObjDataHolder;
    }

    public String getType()
    {
        return mType;
    }

    public DYHttpMsgType getMsgType()
    {
        return mMsgType;
    }

    public JSONObject getSmartTypeData()
    {
        return mSmartTypeData;
    }

    public void setSmartTypeData(JSONObject smartTypeData)
    {
        mSmartTypeData = smartTypeData;
    }
}
