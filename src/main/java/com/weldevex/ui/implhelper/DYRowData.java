package com.weldevex.ui.implhelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row of the activity log. Completed by the implementation helper issue.
 */
public class DYRowData
{
    private final JSONObject mEvent;

    DYRowData(JSONObject event)
    {
        mEvent = event;
    }

    boolean getShow()
    {
        return true;
    }

    String getName()
    {
        return null;
    }

    String getType()
    {
        return null;
    }

    String getTimeStamp()
    {
        return null;
    }

    boolean getIsVerified()
    {
        return true;
    }

    JSONArray getValidationErrors()
    {
        return null;
    }

    JSONObject getOriginalEvent()
    {
        return mEvent;
    }

    JSONObject getEventProps()
    {
        return null;
    }
}
