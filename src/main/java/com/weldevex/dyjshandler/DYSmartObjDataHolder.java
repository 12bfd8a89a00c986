package com.weldevex.dyjshandler;

import android.view.View;

import org.json.JSONObject;

/**
 * A smart object loaded into a view. Completed by the smart objects issue.
 */
public class DYSmartObjDataHolder
{
    private View mView;
    private String mSmartObjID;
    private String mFallbackURL;
    private JSONObject mSoProps;

    public DYSmartObjDataHolder(View view)
    {
        mView = view;
    }

    public View getView()
    {
        return mView;
    }

    public void setView(View view)
    {
        mView = view;
    }

    public String getSmartObjID()
    {
        return mSmartObjID;
    }

    public void setSmartObjID(String smartObjID)
    {
        mSmartObjID = smartObjID;
    }

    public String getFallbackURL()
    {
        return mFallbackURL;
    }

    public void setFallbackURL(String fallbackURL)
    {
        mFallbackURL = fallbackURL;
    }

    public JSONObject getSoProps()
    {
        return mSoProps;
    }

    public void setSoProps(JSONObject soProps)
    {
        mSoProps = soProps;
    }

    public String getHTMLCode()
    {
        return null;
    }

    public String getImageURL()
    {
        return null;
    }

    public String getImageLink()
    {
        return null;
    }

    public String getPreviewData(JSONObject soProps)
    {
        return null;
    }

    public String getPreviewImageLink(JSONObject variation)
    {
        return null;
    }
}
