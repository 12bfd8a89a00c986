/*
 * Builds the page context the engine receives: a JSON object holding the page type and its data
 * array.
 */
package com.weldevex.engine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context of a page view: its type and data.
 */
public class DYPageContext
{
    private final String mType;
    private final JSONArray mData;

    public DYPageContext(String type, JSONArray data)
    {
        mType = type;
        mData = data;
    }

    public JSONObject getContext()
    {
        JSONObject context = new JSONObject();
        try
        {
            context.put("type", mType);
            // ("CART", ["s6"]) gives {"type":"CART","data":["s6"]}; null data becomes an empty
            // array, and a null type leaves the "type" key out.
            context.put("data", mData != null ? mData : new JSONArray());
        }
        catch (JSONException ignore)
        {
        }
        return context;
    }
}
