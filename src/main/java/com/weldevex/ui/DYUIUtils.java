package com.weldevex.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYSmartObjFinishLoadingMsg;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * UI helpers: bitmaps from a URL or a class-path file, the copy action of text views, and the
 * completion handler of a smart object load.
 */
public class DYUIUtils extends DYAbstractEventsDispatcher
{
    private static final int TIMEOUT_MS = 10000;

    private static DYUIUtils sInstance;

    public static synchronized DYUIUtils getInstance()
    {
        if (sInstance == null)
            sInstance = new DYUIUtils();
        return sInstance;
    }

    /**
     * Downloads and decodes an image; null when the URL is not an image that can be fetched.
     * Blocks: call it off the main thread.
     */
    public static Bitmap getBitmapFromImageURL(String url)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            try (InputStream in = connection.getInputStream())
            {
                return BitmapFactory.decodeStream(in);
            }
        }
        catch (Throwable t)
        {
            DYLogger.d("getBitmapFromImageURL: no image from ", url, ": ", t);
            return null;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Decodes an image of the SDK's class path (such as com/weldevex/ui/close_overlay.png); null
     * when it is missing.
     */
    public Bitmap getBitmapFromFile(String classpathPath)
    {
        try (InputStream in = DYUIUtils.class.getClassLoader().getResourceAsStream(classpathPath))
        {
            return in != null ? BitmapFactory.decodeStream(in) : null;
        }
        catch (Throwable t)
        {
            DYLogger.e(t, "getBitmapFromFile failed for ", classpathPath);
            return null;
        }
    }

    /**
     * A long press on the view copies its text to the clipboard.
     */
    public void addCopyActionToViews(TextView view)
    {
        view.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                ClipboardManager clipboard = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("DY", ((TextView) v).getText()));
                return true;
            }
        });
    }

    @Override
    public String getName()
    {
        return "DYUIUtils";
    }

    @Override
    public void onEvent(DYEventMsgHolder holder)
    {
        if (holder.getEventType() == DYEvents.DY_SMART_OBJECT_FINISH_LOADING)
        {
            DYSmartObjFinishLoadingMsg msg = holder.getDYSmartObjFinishLoadingMsg();
            if (msg.getCompletionHandler() != null)
                msg.getCompletionHandler().sendResult(msg.getSmartObjId(), msg.getHtmlCode(), msg.getView());
        }
    }
}
