/*
 * Checks that a shake opens the helper view only while an activity is resumed in the current
 * section. resume starts the SDK with a secret, builds an activity and returns the accelerometer
 * listener the SDK registers. shake sends that listener one reading and counts the content view's
 * children when the helper tab is present. One StandInServer is shared by both tests.
 */
package com.weldevex.gestures;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.*;
import android.view.ViewGroup;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.dyapi.R;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.testutil.TestWait;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DYGestureHandlerTest {
    /**
     * Static so both tests share one server, started by the first resume and stopped after the
     * class.
     */
    static StandInServer server;
    final SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    ActivityController<Activity> controller;

    SensorEventListener resume(String sec) throws Exception {
        if (server == null)
            server = StandInServer.start();
        // Registers the accelerometer so the SDK has a sensor to listen on.
        shadowOf(sensors).addSensor(sensor);
        boolean[] ready = {false};
        DYApi.setContextAndSecret(RuntimeEnvironment.getApplication(), sec, new DYSetSecretResult() {
            public void onEnd(DYExperimentsState s) { ready[0] = true; }
        });
        TestWait.until(() -> ready[0]);
        controller = Robolectric.buildActivity(Activity.class).setup();
        // The listener appears only once the activity is set up, so the test waits for it.
        TestWait.until(() -> !shadowOf(sensors).getListeners().isEmpty());
        return shadowOf(sensors).getListeners().get(0);
    }

    /** A reading of g times the earth's gravity; answers how many helpers are shown. */
    int shake(SensorEventListener listener, float g) {
        listener.onSensorChanged(SensorEventBuilder.newBuilder(sensor, new float[] {0, g * SensorManager.GRAVITY_EARTH, 0}).build());
        // Returns zero when the tab view is absent; otherwise returns the number of children of
        // the content view.
        return controller.get().findViewById(R.id.dy_impl_visible_tab) == null ? 0
                : ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildCount();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void afterAPauseOrASectionSwitchAShakeOpensNothing() throws Exception {
        SensorEventListener listener = resume("gesture1");
        controller.pause();
        TestWait.until(() -> shadowOf(sensors).getListeners().isEmpty());
        // The listener kept from before the pause is called directly; with the activity paused, it
        // must open nothing.
        assertEquals(0, shake(listener, 3));
        controller.resume();
        TestWait.until(() -> !shadowOf(sensors).getListeners().isEmpty());
        // Switching section removes the listener at once, with no wait, and after that the old
        // listener opens nothing.
        DYApi.setContextAndSecret(RuntimeEnvironment.getApplication(), "gesture2", null);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals(0, shake(listener, 3));
    }

    @Test
    public void aWeakMotionOpensNothingAndShakesOpenOneHelper() throws Exception {
        SensorEventListener listener = resume("gesture3");
        // A 2 g reading opens nothing. A 3 g reading shows one child, and a second 3 g reading
        // still shows one.
        assertEquals(0, shake(listener, 2));
        assertEquals(1, shake(listener, 3));
        assertEquals(1, shake(listener, 3));
    }
}
