/*
 * Holds one field name and its values and turns them into the JSON object {"field": name,
 * "values": [...]}; toJson builds a new object on each call and keeps the values in the order they
 * were given.
 */
package com.weldevex.dyapi.enums;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recommendation filter: the products whose field holds one of the values.
 */
public class DYRcomFilter
{
    private final String mField;
    private final String[] mValues;

    public DYRcomFilter(String field, String... values)
    {
        mField = field;
        mValues = values;
    }

    public JSONObject toJson() throws JSONException
    {
        JSONArray values = new JSONArray();
        for (String value : mValues)
            values.put(value);
        return new JSONObject().put("field", mField).put("values", values);
    }
}
