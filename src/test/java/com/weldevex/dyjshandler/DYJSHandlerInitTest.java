package com.weldevex.dyjshandler;

import static org.junit.Assert.assertEquals;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.testutil.TestWait;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DYJSHandlerInitTest {

    @Test
    public void initReportsReadyFromTheServer() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            final List<DYExperimentsState> states = new CopyOnWriteArrayList<>();
            DYApi.setContextAndSecret(RuntimeEnvironment.getApplication(), "section-a", new DYSetSecretResult() {
                @Override
                public void onEnd(DYExperimentsState state) {
                    states.add(state);
                }
            });
            TestWait.until(() -> !states.isEmpty());
            assertEquals(List.of(DYExperimentsState.DY_READY), states);
        } finally {
            server.stop();
        }
    }
}
