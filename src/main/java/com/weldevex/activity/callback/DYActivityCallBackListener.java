/*
 * Tracks which activities are live by queueing every lifecycle callback except save-instance-state
 * onto one serial executor. Created, started and resumed activities are added to a weak map, and
 * paused, stopped and destroyed ones are removed from it. The map is seeded with a placeholder
 * activity. Each change is reported to the dispatcher, except changes tagged ACTIVITY_DY. When the
 * map holds a single entry, a one-shot timer is armed with delay 4; any other size cancels it.
 * When the timer fires, it removes the placeholder if the size is still one, which reports
 * ALL_ACTIVITIES_REMOVED.
 */
package com.weldevex.activity.callback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.dyutils.threads.DYThreadFactory;
import com.weldevex.dyutils.timer.DYTimer;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.DYEventsDispatcher;
import com.weldevex.eventsdispatcher.msgs.DYActivityLifeCycleChangedMsg;

import java.lang.ref.WeakReference;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DYActivityCallBackListener implements Application.ActivityLifecycleCallbacks{
    //field :
    private Activity mPlaceholderActivity;
    private final DYEventsDispatcher mDispatcher;
    /**
     * Every map and timer change runs on this single thread, so callbacks are applied in the order
     * they arrived.
     */
    private ExecutorService mSerialExecutor;
    /**
     * Keys are held weakly, so a collected activity drops out by itself; the values are always
     * false. The map itself is passed in each dispatched message.
     */
    private WeakHashMap<Activity, Boolean> mActivityList;
    /**
     * Replaced with a new timer each time the map size reaches one.
     */
    private DYTimer mTimer;
    private View mView;


    //enum
    public static enum DYActivityLifeCycle {
        ACTIVITY_CREATED,
        ACTIVITY_STARTED,
        ACTIVITY_RESUMED,
        ACTIVITY_PAUSED,
        ACTIVITY_STOPPED,
        ACTIVITY_SAVE_INSTANCE_STATE,
        ACTIVITY_DESTROYED,
        ACTIVITY_DY,
        ALL_ACTIVITIES_REMOVED
    }

    // CTOR :
    public DYActivityCallBackListener(DYEventsDispatcher dispatcher) {
        this.mPlaceholderActivity = new Activity();
        mActivityList = new WeakHashMap<>();
        mDispatcher = dispatcher;
        mSerialExecutor = Executors.newSingleThreadExecutor(
                new DYThreadFactory("DYActivityCallBackListener"));
        // The map starts at size 1, but no timer is armed until the first change goes through
        // listChanged.
        mActivityList.put(mPlaceholderActivity, false);

    }

    // Private methods:

    private void addActivityToList(Activity activity, DYActivityLifeCycle lifeCycle) {
        mActivityList.put(activity, false);
        listChanged(lifeCycle, activity);
    }

    private void configTimer() {
        mTimer = new DYTimer("removeDYActivityTimer", new TimerTask() {
            @Override
            public void run() {
                // The removal hops onto mSerialExecutor so it is ordered with the lifecycle
                // updates. The size is checked again there because an activity may have been added
                // after the timer fired.
                DYRunnable runnable = new DYRunnable("removeDYActivity") {
                    @Override
                    public void onRun() {
                        DYLogger.d("mActivityList.size() = ", mActivityList.size());
                        if (mActivityList.size() == 1) {
                            removeActivityFromList(mPlaceholderActivity, DYActivityLifeCycle.ALL_ACTIVITIES_REMOVED);
                        }
                    }
                };
                mSerialExecutor.execute(runnable);
            }
        });
    }

    // General method to react to list changes and start or cancel the Timer
    private void listChanged(DYActivityLifeCycle lifeCycle,Activity activity) {
        // Example: the map holds the placeholder and A, and A pauses, so the size is 1 and the
        // timer is armed. If B resumes before the delay ends, re-adding the placeholder keeps the
        // size at 1 and re-arms the timer, then adding B makes the size 2 and cancels it.
        if (mActivityList.size() ==1 ){
            DYLogger.d("creating timer");
            if (mTimer!= null){
                mTimer.cancelTimer();
            }
            configTimer();
            mTimer.startOneTimeWithDelay(4);
        }else{
            if (mTimer!= null){
                DYLogger.d("canceling timer");
                mTimer.cancelTimer();
            }
        }
        if (activity != null) {
            DYLogger.d("Activity has been changed: " , lifeCycle.toString(), " : ", activity.getClass().getSimpleName());
        }
        // ACTIVITY_DY marks the placeholder re-addition, which listeners never see.
        if (lifeCycle != DYActivityLifeCycle.ACTIVITY_DY) {
            updateDispatcher(lifeCycle, activity);
        }
    }
  // remove the Activity from the list
    private void removeActivityFromList(Activity activity, DYActivityLifeCycle lifeCycle) {
        mActivityList.remove(activity);
        listChanged(lifeCycle,activity);
    }

    private void updateActivities(final DYActivityLifeCycle lifeCycle, final Activity activity) {
        DYRunnable runnable = new DYRunnable("ActivityLifeCycle") {
            public void onRun() {
                if (activity != null) {
                    DYLogger.v("activity callback: ", activity.getClass());
                }
                switch (lifeCycle) {
                    case ACTIVITY_CREATED:
                    case ACTIVITY_STARTED:
                    case ACTIVITY_RESUMED:
                        // Restores the placeholder if the timeout removed it, before the real
                        // activity is added and reported.
                        addActivityToList(mPlaceholderActivity, DYActivityLifeCycle.ACTIVITY_DY);
                        addActivityToList(activity, lifeCycle);
                        break;
                    case ACTIVITY_PAUSED:
                        case ACTIVITY_STOPPED:
                    case ACTIVITY_DESTROYED:
                        removeActivityFromList(activity, lifeCycle);
                        break;
                }

            }
        };
        mSerialExecutor.execute(runnable);
    }

    /**
     * The message holds the activity only through a WeakReference.
     */
    private void updateDispatcher(final DYActivityLifeCycle lifeCycle, final Activity activity) {
        WeakReference<Activity> currentActivityRef = new WeakReference<>(activity);
        DYActivityLifeCycleChangedMsg msg = new DYActivityLifeCycleChangedMsg(lifeCycle, currentActivityRef, mActivityList);
        mDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_ACTIVITY_LIFE_CYCLE_CHANGED, msg));
    }

    // Callbacks:

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        updateActivities(DYActivityLifeCycle.ACTIVITY_CREATED, activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        updateActivities(DYActivityLifeCycle.ACTIVITY_DESTROYED, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        updateActivities(DYActivityLifeCycle.ACTIVITY_PAUSED, activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        updateActivities(DYActivityLifeCycle.ACTIVITY_RESUMED, activity);
    }

    /**
     * Not tracked: no list change and no dispatch.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        updateActivities(DYActivityLifeCycle.ACTIVITY_STARTED, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        updateActivities(DYActivityLifeCycle.ACTIVITY_STOPPED, activity);
    }
}
