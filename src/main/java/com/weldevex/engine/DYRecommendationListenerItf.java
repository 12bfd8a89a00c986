package com.weldevex.engine;

import org.json.JSONObject;

public interface DYRecommendationListenerItf
{
    /**
     * recommendations is null in local-cache mode or when the request failed.
     */
    void onRecommendationResult(JSONObject recommendations, String zoneId);
}
