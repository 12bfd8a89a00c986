package com.weldevex.ui.implhelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row of the activity log, as the validate-events endpoint lists it: {show, name, type,
 * timestamp (epoch ms), verified, errors (absent when valid), originalEvent, eventProps}.
 */
public class DYRowData {
    private final JSONObject mRow;

    DYRowData(JSONObject row) {
        mRow = row;
    }

    boolean getShow() {
        return mRow.optBoolean("show");
    }

    String getName() {
        return mRow.optString("name");
    }

    String getType() {
        return mRow.optString("type");
    }

    String getTimeStamp() {
        return mRow.optString("timestamp");
    }

    boolean getIsVerified() {
        return mRow.optBoolean("verified");
    }

    JSONArray getValidationErrors() {
        return mRow.optJSONArray("errors");
    }

    JSONObject getOriginalEvent() {
        return mRow.optJSONObject("originalEvent");
    }

    JSONObject getEventProps() {
        return mRow.optJSONObject("eventProps");
    }
}
