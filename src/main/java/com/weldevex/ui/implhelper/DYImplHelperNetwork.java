package com.weldevex.ui.implhelper;

import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;

import org.json.JSONObject;

/**
 * The implementation helper's requests. Completed by the implementation helper issue.
 */
public class DYImplHelperNetwork
{
    void getData(JSONObject args, DYImplBaseAdapter.DY_CALL_TYPE callType, DYStringParamHandler handler)
    {
    }
}
