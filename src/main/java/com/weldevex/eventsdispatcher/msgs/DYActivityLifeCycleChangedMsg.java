/*
 * Carries one lifecycle change and the activity it happened to; the gesture handler, for one,
 * starts or stops listening on resume and pause.
 */
package com.weldevex.eventsdispatcher.msgs;

import android.app.Activity;

import com.weldevex.activity.callback.DYActivityCallBackListener.DYActivityLifeCycle;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class DYActivityLifeCycleChangedMsg
{
    private final DYActivityLifeCycle mState;
    /**
     * Held weakly, so get() may return null once the activity is gone, and readers must check for
     * that.
     */
    private final WeakReference<Activity> mActivity;

    public DYActivityLifeCycleChangedMsg(DYActivityLifeCycle state, WeakReference<Activity> activity, WeakHashMap<Activity, Boolean> activities)
    {
        mState = state;
        mActivity = activity;
    }

    public DYActivityLifeCycle getState()
    {
        return mState;
    }

    public WeakReference<Activity> getActivity()
    {
        return mActivity;
    }
}
