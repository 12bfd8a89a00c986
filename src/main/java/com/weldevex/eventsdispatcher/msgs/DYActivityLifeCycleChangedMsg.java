package com.weldevex.eventsdispatcher.msgs;

import android.app.Activity;

import com.weldevex.activity.callback.DYActivityCallBackListener.DYActivityLifeCycle;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class DYActivityLifeCycleChangedMsg
{
    private final DYActivityLifeCycle mState;
    private final WeakReference<Activity> mActivity;
    private final WeakHashMap<Activity, Boolean> mActivities;

    public DYActivityLifeCycleChangedMsg(DYActivityLifeCycle state, WeakReference<Activity> activity, WeakHashMap<Activity, Boolean> activities)
    {
        mState = state;
        mActivity = activity;
        mActivities = activities;
    }

    public DYActivityLifeCycle getState()
    {
        return mState;
    }

    public WeakReference<Activity> getActivity()
    {
        return mActivity;
    }

    public WeakHashMap<Activity, Boolean> getActivities()
    {
        return mActivities;
    }
}
