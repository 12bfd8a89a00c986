/*
 * Starts the SDK, drives a Robolectric activity through its lifecycle and records each
 * DY_ACTIVITY_LIFE_CYCLE_CHANGED state. Created, started and resumed must arrive in that order.
 * After pause, stop and destroy, ALL_ACTIVITIES_REMOVED must still be missing when destroyed
 * arrives, but it must show up later.
 */
package com.weldevex.activity.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.weldevex.activity.callback.DYActivityCallBackListener.DYActivityLifeCycle;
import com.weldevex.dyapi.DYApi;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.testutil.TestEvents;
import com.weldevex.testutil.TestWait;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DYActivityCallBackListenerTest {

    @Test
    public void lifecycleReachesTheDispatcherAndAllRemovedFollowsTheDelay() throws Exception {
        DYApi.setContextAndSecret(RuntimeEnvironment.getApplication(), "lifecycle-section", null);
        // Copy-on-write because the event callbacks add states while the test thread polls the
        // list.
        final List<DYActivityLifeCycle> states = new CopyOnWriteArrayList<>();
        TestEvents.record(DYEvents.DY_ACTIVITY_LIFE_CYCLE_CHANGED, h -> h.getDYActivityLifeCycleChangedMsg().getState(), states);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start().resume();
        TestWait.until(() -> states.contains(DYActivityLifeCycle.ACTIVITY_RESUMED));
        assertEquals(List.of(DYActivityLifeCycle.ACTIVITY_CREATED, DYActivityLifeCycle.ACTIVITY_STARTED,
                DYActivityLifeCycle.ACTIVITY_RESUMED), states);

        controller.pause().stop().destroy();
        TestWait.until(() -> states.contains(DYActivityLifeCycle.ACTIVITY_DESTROYED));
        // Checked right after destroyed is seen: the all-removed state is expected only after a
        // delay, not together with destroyed.
        assertTrue(!states.contains(DYActivityLifeCycle.ALL_ACTIVITIES_REMOVED));
        TestWait.until(() -> states.contains(DYActivityLifeCycle.ALL_ACTIVITIES_REMOVED));
    }
}
