package com.weldevex.mobilebridge;

import android.graphics.Bitmap;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.ui.DYUIUtils;

import org.json.JSONObject;

/**
 * The display data of a smart action's selected variation. Besides renderType and variation (the
 * html), the variation may carry: subType "DYMessageOverlay" or "DYMessageBarOverlay" for a native
 * template, whose parameters the variation then holds as JSON text; imageUrl and imageLink for an
 * image (the image action's, or the message overlay's); height and width in percent of the screen;
 * position (0 centre, 1 top, 2 bottom); background (0 black, 1 white, 2 none) with its opacity
 * (0 to 1); closing (0 button, 1 background, 2 both); duration in ms (0 stays).
 */
public class DYSmartActionDataHolder
{
    private final JSONObject mSelectedVar;
    private int mHeight;
    private int mWidth;
    private int mPosition;
    private int mBackground;
    private double mOpacity;
    private int mClosing;
    private int mDuration;
    private Bitmap mImage;
    private String mImageLink;
    private String mHtml;
    private JSONObject mOverlayParams;
    private String mNativeSubType;
    private String mNativeLayoutName;

    public DYSmartActionDataHolder(JSONObject selectedVar)
    {
        mSelectedVar = selectedVar;
    }

    /**
     * Reads the variation and loads its image (call it off the UI thread). False when the variation
     * lacks what it needs: a known template with JSON parameters, or else sizes and an html or an
     * image that loads.
     */
    public boolean extractData()
    {
        try
        {
            mPosition = mSelectedVar.optInt("position", 0);
            mBackground = mSelectedVar.optInt("background", 2);
            mOpacity = mSelectedVar.optDouble("opacity", 1);
            mClosing = mSelectedVar.optInt("closing", 0);
            mDuration = mSelectedVar.optInt("duration", 0);
            mImageLink = mSelectedVar.optString("imageLink", null);
            String imageUrl = mSelectedVar.optString("imageUrl", null);
            mImage = imageUrl != null ? DYUIUtils.getBitmapFromImageURL(imageUrl) : null;
            mNativeSubType = mSelectedVar.optString("subType", null);
            if (mNativeSubType != null)
            {
                if ("DYMessageOverlay".equals(mNativeSubType))
                    mNativeLayoutName = "dy_message_overlay";
                else if ("DYMessageBarOverlay".equals(mNativeSubType))
                    mNativeLayoutName = "dy_message_bar";
                else
                    return false;
                mOverlayParams = new JSONObject(mSelectedVar.getString("variation"));
                return true;
            }
            mHeight = mSelectedVar.getInt("height");
            mWidth = mSelectedVar.getInt("width");
            mHtml = mSelectedVar.optString("variation", null);
            return imageUrl != null ? mImage != null : !DYStrUtils.isEmpty(mHtml);
        }
        catch (Throwable t)
        {
            DYLogger.e(t, "Smart action variation lacks its display data");
            return false;
        }
    }

    public JSONObject getSelectedVar()
    {
        return mSelectedVar;
    }

    public boolean isNativeOverlay()
    {
        return mNativeLayoutName != null;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getPosition()
    {
        return mPosition;
    }

    public int getBackground()
    {
        return mBackground;
    }

    public double getOpacity()
    {
        return mOpacity;
    }

    public int getClosing()
    {
        return mClosing;
    }

    public int getDuration()
    {
        return mDuration;
    }

    public Bitmap getImage()
    {
        return mImage;
    }

    public String getImageLink()
    {
        return mImageLink;
    }

    public String getHtml()
    {
        return mHtml;
    }

    public JSONObject getOverlayParams()
    {
        return mOverlayParams;
    }

    public String getNativeLayoutName()
    {
        return mNativeLayoutName;
    }

    public String getNativeSubType()
    {
        return mNativeSubType;
    }
}
