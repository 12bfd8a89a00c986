package com.weldevex.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;

import java.io.InputStream;
import java.net.URL;

/**
 * UI helpers. Completed by the smart objects issue.
 */
public class DYUIUtils extends DYAbstractEventsDispatcher
{
    private static DYUIUtils sInstance;

    public static synchronized DYUIUtils getInstance()
    {
        if (sInstance == null)
            sInstance = new DYUIUtils();
        return sInstance;
    }

    public static Bitmap getBitmapFromImageURL(String url)
    {
        try (InputStream in = new URL(url).openStream())
        {
            return BitmapFactory.decodeStream(in);
        }
        catch (Throwable t)
        {
            DYLogger.e(t, "No bitmap from ", url);
            return null;
        }
    }

    public Bitmap getBitmapFromFile(String classpathPath)
    {
        return null;
    }

    public void addCopyActionToViews(TextView view)
    {
    }

    @Override
    public String getName()
    {
        return "DYUIUtils";
    }

    @Override
    public void onEvent(DYEventMsgHolder holder)
    {
    }
}
