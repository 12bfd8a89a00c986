package com.weldevex.gestures;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.weldevex.activity.callback.DYActivityCallBackListener.DYActivityLifeCycle;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYActivityLifeCycleChangedMsg;
import com.weldevex.ui.implhelper.DYImplHelper;

import java.lang.ref.WeakReference;

/**
 * Opens the implementation helper over the resumed activity when the device is shaken. The
 * accelerometer is listened to only while an activity is resumed; a pause or a shut down stops
 * listening.
 */
public class DYGestureHandler extends DYAbstractEventsDispatcher
{
    /** A reading of this many times the earth's gravity, or more, is a shake. */
    private static final float SHAKE_THRESHOLD_G = 2.5f;

    private SensorManager mSensorManager;
    private volatile WeakReference<Activity> mActivity;
    private boolean mShutDown;

    /** Sensor events come on the main looper, where the helper is shown. */
    private final SensorEventListener mShakeListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            float x = event.values[0] / SensorManager.GRAVITY_EARTH;
            float y = event.values[1] / SensorManager.GRAVITY_EARTH;
            float z = event.values[2] / SensorManager.GRAVITY_EARTH;
            WeakReference<Activity> activityRef = mActivity;
            Activity activity = (activityRef != null) ? activityRef.get() : null;

            if (activity != null && Math.sqrt(x * x + y * y + z * z) >= SHAKE_THRESHOLD_G)
                DYImplHelper.show(activity);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    };

    public synchronized void unRegisterListeners()
    {
        mActivity = null;
        if (mSensorManager != null)
        {
            mSensorManager.unregisterListener(mShakeListener);
            mSensorManager = null;
        }
    }

    private synchronized void registerListeners(Activity activity)
    {
        unRegisterListeners();
        if (activity == null || mShutDown)
            return;

        SensorManager sensorManager = (SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = (sensorManager != null) ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        if (accelerometer == null)
        {
            DYLogger.d("no accelerometer, the implementation helper opens on no shake");
            return;
        }

        mActivity = new WeakReference<>(activity);
        mSensorManager = sensorManager;
        sensorManager.registerListener(mShakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public String getName()
    {
        return "DYGestureHandler";
    }

    @Override
    public void onEvent(DYEventMsgHolder holder)
    {
        if (holder.getEventType() != DYEvents.DY_ACTIVITY_LIFE_CYCLE_CHANGED)
            return;

        DYActivityLifeCycleChangedMsg msg = holder.getDYActivityLifeCycleChangedMsg();
        if (msg.getState() == DYActivityLifeCycle.ACTIVITY_RESUMED)
            registerListeners(msg.getActivity().get());
        else
            if (msg.getState() == DYActivityLifeCycle.ACTIVITY_PAUSED)
                unRegisterListeners();
    }

    /**
     * Also stops listening, so that a resume handled while the engine shuts the handler down
     * leaves no listener behind.
     */
    @Override
    public synchronized void shutDownNow()
    {
        mShutDown = true;
        unRegisterListeners();
        super.shutDownNow();
    }
}
