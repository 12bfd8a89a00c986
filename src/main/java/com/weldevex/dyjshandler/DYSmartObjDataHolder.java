package com.weldevex.dyjshandler;

import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * A smart object loaded into a view: its id, fallback URL and the engine's soProps for it (html, or
 * imageUrl and imageLink, params, selectedVar).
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

    /**
     * The content's html (an image smart object's shows its image), or null when there is none.
     */
    public String getHTMLCode()
    {
        return prop(mSoProps, "html");
    }

    public String getImageURL()
    {
        return prop(mSoProps, "imageUrl");
    }

    public String getImageLink()
    {
        return prop(mSoProps, "imageLink");
    }

    /**
     * What a preview shows: the image URL in an ImageView, the html in any other view.
     */
    public String getPreviewData(JSONObject soProps)
    {
        return prop(soProps, mView instanceof ImageView ? "imageUrl" : "html");
    }

    /**
     * The link a previewed variation opens on a click, or null.
     */
    public String getPreviewImageLink(JSONObject variation)
    {
        return prop(variation, "imageLink");
    }

    private static String prop(JSONObject json, String name)
    {
        return json == null || json.isNull(name) ? null : json.optString(name);
    }
}
