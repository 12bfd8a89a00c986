/*
 * Shared base of the helper's list adapters: it keeps the context, a handler bound to the main
 * looper and the network helper for subclasses.
 */
package com.weldevex.ui.implhelper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Base of the implementation helper's adapters.
 */
public class DYImplBaseAdapter extends ArrayAdapter {
    /**
     * DYImplHelperNetwork.getData maps AUDIENCE_CALL to /audiences and every other value to
     * /validateEvents.
     */
    enum DY_CALL_TYPE {
        VALIDATE_EVENTS_CALL,
        AUDIENCE_CALL
    }

    protected final Context mContext;
    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());
    protected final DYImplHelperNetwork mNetworkHelper;
    /**
     * Weak, so the adapter does not keep the button alive; it may be cleared and must be checked
     * before use.
     */
    protected WeakReference<Button> mViewToUpdate;

    DYImplBaseAdapter(Context context, int resource, ArrayList objects, DYImplHelperNetwork networkHelper) {
        super(context, resource, objects);
        mContext = context;
        mNetworkHelper = networkHelper;
    }
}
