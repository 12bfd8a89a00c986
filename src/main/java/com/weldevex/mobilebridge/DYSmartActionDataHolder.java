package com.weldevex.mobilebridge;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * The display data of a smart action's selected variation. Completed by the smart actions issue.
 */
public class DYSmartActionDataHolder
{
    private final JSONObject mSelectedVar;

    public DYSmartActionDataHolder(JSONObject selectedVar)
    {
        mSelectedVar = selectedVar;
    }

    public boolean extractData()
    {
        return false;
    }

    public JSONObject getSelectedVar()
    {
        return mSelectedVar;
    }

    public boolean isNativeOverlay()
    {
        return false;
    }

    public int getHeight()
    {
        return 0;
    }

    public int getWidth()
    {
        return 0;
    }

    public int getPosition()
    {
        return 0;
    }

    public int getBackground()
    {
        return 0;
    }

    public double getOpacity()
    {
        return 0;
    }

    public int getClosing()
    {
        return 0;
    }

    public int getDuration()
    {
        return 0;
    }

    public Bitmap getImage()
    {
        return null;
    }

    public String getImageLink()
    {
        return null;
    }

    public String getHtml()
    {
        return null;
    }

    public JSONObject getOverlayParams()
    {
        return null;
    }

    public String getNativeLayoutName()
    {
        return null;
    }

    public String getNativeSubType()
    {
        return null;
    }
}
