package com.weldevex.userdata.external;

import org.json.JSONObject;

/**
 * User data that the app hands the SDK.
 */
public class DYUserData
{
    private final JSONObject mUserData;

    public DYUserData(JSONObject userData)
    {
        mUserData = userData;
    }

    public JSONObject getUserData()
    {
        return mUserData;
    }
}
