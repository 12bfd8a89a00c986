/*
 * Starts the SDK with no server running and with an engine script already written where the cache
 * is kept, then checks that the engine runs from that cache. The start callback and a listener set
 * afterwards must each get DY_READY_LOCAL_CACHE, and a smart variable must get a value other than
 * its default. A recommendation request must call back with a null result and its zone before
 * getRecommendations returns.
 */
package com.weldevex.dyjshandler;

import static org.junit.Assert.*;

import android.app.Application;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.testutil.TestWait;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The stand-in is down; an earlier run cached the engine it served (where DYFilePaths keeps it). */
@RunWith(RobolectricTestRunner.class)
public class DYJSHandlerLocalCacheTest {

    @Test
    public void withoutTheServerTheCachedEngineRunsAndRecommendationsAnswerNullAtOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Path cache = app.getFilesDir().toPath().resolve("dy/engine.js");
        Files.createDirectories(cache.getParent());
        // The cached script sets an empty DY_BASE and the campaigns from
        // StandInServer.campaigns(), followed by the engine.js data.
        Files.writeString(cache, "var DY_BASE = '';\nvar DY_CAMPAIGNS = " + StandInServer.campaigns() + ";\n"
                + StandInServer.data("engine.js"));
        List<Object> told = new CopyOnWriteArrayList<>();
        DYApi.setContextAndSecret(app, "cached", new DYSetSecretResult() {
            @Override
            public void onEnd(DYExperimentsState state) {
                told.add(state);
            }
        });
        TestWait.until(() -> !told.isEmpty());
        DYApi api = DYApi.getInstance();
        api.onListenerSet(new DYListenerItf() {
            @Override
            public void experimentsReadyWithState(DYExperimentsState state) {
                told.add("listener " + state);
            }

            @Override
            public void onSmartActionReturned(String name, JSONObject data) {
            }
        });
        // The pause leaves time for any extra callback, so the equality check below also proves
        // each side was told only once.
        TestWait.forMillis(300);
        assertEquals(List.of(DYExperimentsState.DY_READY_LOCAL_CACHE, "listener DY_READY_LOCAL_CACHE"), told);
        assertNotEquals("none", api.getSmartVariableValue("banner_color", "none"));

        told.clear();
        // No wait follows this call, so the assertion holds only if the callback has already run
        // inside getRecommendations.
        api.getRecommendations("zone-1", null, null, false, (recs, zone) -> told.addAll(Arrays.asList(recs, zone)),
                10, 0, null);
        assertEquals(Arrays.asList(null, "zone-1"), told);
    }
}
