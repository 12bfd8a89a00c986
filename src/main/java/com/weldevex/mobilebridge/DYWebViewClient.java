package com.weldevex.mobilebridge;

import android.webkit.WebViewClient;

import com.weldevex.smartaction.DYSmartActionHandler;

/**
 * The html overlay's WebViewClient. Completed by the smart actions issue.
 */
public class DYWebViewClient extends WebViewClient
{
    private final DYSmartActionHandler mSmartActionHandler;

    public DYWebViewClient(DYSmartActionHandler smartActionHandler)
    {
        mSmartActionHandler = smartActionHandler;
    }
}
