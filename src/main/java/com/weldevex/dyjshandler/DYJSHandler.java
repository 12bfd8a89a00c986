package com.weldevex.dyjshandler;

import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.state.DYExperimentsState;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the experiments engine. Completed by the engine issue.
 */
public class DYJSHandler extends DYAbstractEventsDispatcher
{
    private static DYJSHandler sInstance;

    public static synchronized DYJSHandler getInstance()
    {
        if (sInstance == null)
            sInstance = new DYJSHandler();
        return sInstance;
    }

    public DYExperimentsState getExpState()
    {
        return DYExperimentsState.DY_NOT_READY;
    }

    public JSONArray getAudiences()
    {
        return new JSONArray();
    }

    public Object getSmartVariableValue(String name, Object defaultValue)
    {
        return defaultValue;
    }

    public JSONObject getSmartObjectData(String smartObjId, JSONObject reqProps)
    {
        return getSmartObjectRes(smartObjId, reqProps);
    }

    public JSONObject getSmartObjectRes(String smartObjId, JSONObject reqProps)
    {
        return null;
    }

    public JSONObject logVariation(JSONObject variation, String type)
    {
        return null;
    }

    @Override
    public String getName()
    {
        return "DYJSHandler";
    }

    @Override
    public void onEvent(DYEventMsgHolder holder)
    {
    }

    @Override
    public void shutDownNow()
    {
        synchronized (DYJSHandler.class)
        {
            sInstance = null;
        }
        super.shutDownNow();
    }
}
