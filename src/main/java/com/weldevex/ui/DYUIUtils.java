package com.weldevex.ui;

import android.graphics.Bitmap;
import android.widget.TextView;

import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;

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
        return null;
    }

    public Bitmap getBitmapFromFile(String classpathPath)
    {
        return null;
    }

    public void addCopyActionToViews(TextView view)
    {
        // A long press copies the view's text to the clipboard.
        view.setOnLongClickListener(new android.view.View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(android.view.View v)
            {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) v.getContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(android.content.ClipData.newPlainText("DY", ((TextView) v).getText()));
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
    }
}
