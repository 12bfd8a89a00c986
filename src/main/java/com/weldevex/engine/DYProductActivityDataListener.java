package com.weldevex.engine;

import org.json.JSONObject;

public interface DYProductActivityDataListener
{
    /**
     * data is the server's answer, or null when the request failed.
     */
    void onProductActivityData(JSONObject data);
}
