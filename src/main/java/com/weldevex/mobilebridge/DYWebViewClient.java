package com.weldevex.mobilebridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.smartaction.DYSmartActionHandler;

/**
 * The html overlay's WebViewClient: a link opens outside the app and the overlay is cleared.
 */
public class DYWebViewClient extends WebViewClient
{
    private final DYSmartActionHandler mSmartActionHandler;

    public DYWebViewClient(DYSmartActionHandler smartActionHandler)
    {
        mSmartActionHandler = smartActionHandler;
    }

    /**
     * The WebResourceRequest variant hands its URL here by default.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        try
        {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (Throwable t)
        {
            DYLogger.e(t, "No activity opens ", url);
        }
        mSmartActionHandler.clearSmartActionViews();
        return true;
    }
}
