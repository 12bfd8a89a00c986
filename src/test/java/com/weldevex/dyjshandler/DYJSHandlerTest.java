/*
 * Runs the JavaScript engine against a StandInServer started for each test. Checks the ready
 * state, smart variables, audiences, evaluators, smart actions and section switches. open starts
 * the SDK with a secret and keeps the DYApi instance. start also clears states and waits for the
 * start callback, so the steps after it see an engine that has answered. Callback results collect
 * in copy-on-write lists, because they arrive from other threads while the test thread polls them
 * with TestWait.
 */
package com.weldevex.dyjshandler;

import static org.junit.Assert.*;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.DYApiResults.DYEvaluatorSet;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.testutil.TestEvents;
import com.weldevex.testutil.TestWait;
import com.weldevex.userdata.DYUserDataHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Each test opens its own section: all but the first in the JVM switch sections to get there. */
@RunWith(RobolectricTestRunner.class)
public class DYJSHandlerTest {

    /**
     * Evaluator with id shopper_kind: it returns 'buyer' once any entry of the array it is given
     * has event 'buy', and 'browser' otherwise.
     */
    static final String EVALUATOR = "{id: 'shopper_kind', evaluate: function (h) {"
            + " return h.some(function (e) { return e.event == 'buy'; }) ? 'buyer' : 'browser'; }}";

    StandInServer server;
    DYApi api;
    final List<Object> states = new CopyOnWriteArrayList<>();
    final List<String> results = new CopyOnWriteArrayList<>();
    final List<String> actions = new CopyOnWriteArrayList<>();
    /**
     * Records id, variations and success joined into one string, for example
     * shopper_kind[201,202]true.
     */
    final DYEvaluatorSet onSet = new DYEvaluatorSet() {
        @Override
        public void onEvaluatorSet(String id, JSONArray variations, boolean success) {
            results.add(id + variations + success);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Does not wait; the state is added to states whenever the start callback fires.
     */
    void open(String secret) {
        DYApi.setContextAndSecret(RuntimeEnvironment.getApplication(), secret, new DYSetSecretResult() {
            @Override
            public void onEnd(DYExperimentsState state) {
                states.add(state);
            }
        });
        api = DYApi.getInstance();
    }

    void start(String secret) throws Exception {
        states.clear();
        open(secret);
        TestWait.until(() -> !states.isEmpty());
    }

    /** From now on the bridge JSON of every DY_SMART_ACTION goes to actions. */
    void recordSmartActions() {
        // Registers another recorder each time it is called.
        TestEvents.record(DYEvents.DY_SMART_ACTION, h -> h.getDYMobileBridgeMsg().getJsonDataStr(), actions);
    }

    @Test
    public void initTellsTheStateOnceAndRunsCallsQueuedBefore() throws Exception {
        open("init");
        api.onListenerSet(new DYListenerItf() {
            @Override
            public void experimentsReadyWithState(DYExperimentsState state) {
                states.add("listener " + state);
            }

            @Override
            public void onSmartActionReturned(String name, JSONObject data) {
            }
        });
        api.setEvaluator(EVALUATOR, null, false, onSet);
        TestWait.until(() -> states.size() == 2 && !results.isEmpty());
        // The pause catches any duplicate state before the count is checked.
        TestWait.forMillis(300);
        assertTrue(states.size() == 2 && states.containsAll(List.of(DYExperimentsState.DY_READY, "listener DY_READY")));
        assertEquals(List.of("shopper_kind[201,202]true"), results);
    }

    @Test
    public void smartVariableIsTheEnginesChoiceOrTheDefault() throws Exception {
        start("variables");
        // A name the engine knows gets one of its variations; an unknown name falls back to the
        // default passed in.
        assertTrue(List.of("red", "blue").contains(api.getSmartVariableValue("banner_color", "none")));
        assertEquals("none", api.getSmartVariableValue("no_such_variable", "none"));
    }

    @Test
    public void audiencesFollowTheUsersEvents() throws Exception {
        start("audiences");
        // A fresh section starts with no audiences. The add_to_cart event and the cart page view
        // are expected to put the user into "Returning shoppers".
        assertEquals(0, api.getUserAudiences().length());
        api.onTrackEvent("add_to_cart", null, null);
        api.onTrackPageView("cart", null, null);
        TestWait.until(() -> api.getUserAudiences().toString().equals("[\"Returning shoppers\"]"));
    }

    @Test
    public void evaluatorPicksVariationsAndReRunsOnItsEvents() throws Exception {
        start("evaluators");
        assertEquals("x", api.getSmartVariableValue("greeting", "x"));
        // The first call names 'buy' as the event that re-runs the evaluator, and the second
        // passes null. The results show success true for the first call and false for the second.
        api.setEvaluator(EVALUATOR, new JSONArray("[\"buy\"]"), false, onSet);
        api.setEvaluator(EVALUATOR, null, false, onSet);
        TestWait.until(() -> results.size() == 2);
        assertEquals(List.of("shopper_kind[201,202]true", "shopper_kind[201,202]false"), results);
        // Before any buy, greeting is Welcome. After the buy event the evaluator re-runs and
        // greeting turns to Welcome back.
        assertEquals("Welcome", api.getSmartVariableValue("greeting", "x"));
        api.onTrackEvent("buy", null, null);
        TestWait.until(() -> "Welcome back".equals(api.getSmartVariableValue("greeting", "x")));
    }

    @Test
    public void pageViewHandsSmartActionsToNativeCodeAndCancelsDelayedOnes() throws Exception {
        start("actions");
        recordSmartActions();
        long start = System.currentTimeMillis();
        api.onTrackPageView("checkout", null, null);
        TestWait.until(() -> actions.size() == 2);
        // Both actions arrive at least a second after the page view, because the second one is
        // delayed.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        JSONObject now = new JSONObject(actions.get(0)), selected = now.getJSONObject("selectedVar");
        // The first action carries the screen, the smart tag, the object name and the selected
        // variation: campaign, variation id 301 and render type json.
        assertEquals("checkout checkout_banner checkout_banner checkout_banner 301 json",
                String.join(" ", now.getString("screenId"), now.getString("smartTagId"), now.getString("objectName"),
                        selected.getString("campaignId"), selected.getString("varId"), selected.getString("renderType")));
        assertEquals("checkout_offer", new JSONObject(actions.get(1)).getString("objectName"));

        // A new checkout view followed at once by a cart view is expected to cancel the new
        // delayed action. After 1.5 s only its immediate action has been added, making 3 in all.
        api.onTrackPageView("checkout", null, null);
        api.onTrackPageView("cart", null, null);
        TestWait.forMillis(1500);
        assertEquals(3, actions.size());
    }

    @Test
    public void sectionSwitchClearsCachesKeepsTheUserAndFetchesTheNewEngine() throws Exception {
        start("section-a");
        recordSmartActions();
        // Captured before the switch so it can be compared with the user id afterwards.
        String uid = DYUserDataHandler.getInnerUserData().getUserID();
        DYJSHandler old = DYJSHandler.getInstance();
        api.onTrackEvent("add_to_cart", null, null);
        api.onTrackPageView("cart", null, null);
        api.onTrackPageView("checkout", null, null);
        // The checkout view in section-a also schedules a delayed action. The wait ends after the
        // immediate one, while that delayed action is still pending.
        TestWait.until(() -> actions.size() == 1 && api.getUserAudiences().length() == 1);

        start("section-b");
        recordSmartActions();
        TestWait.forMillis(1500);
        // The count stays at 1 through the delay, so the switch dropped the old engine's pending
        // action.
        assertEquals("the old engine's delayed action", 1, actions.size());
        assertEquals(List.of(DYExperimentsState.DY_READY), states);
        // The old handler's executor is shut down and a new handler instance replaces it.
        assertTrue(old.getExecutor().isShutdown() && old != DYJSHandler.getInstance());
        assertEquals(uid, DYUserDataHandler.getInnerUserData().getUserID());
        // The engine for the new section is fetched with section-b as its sec.
        assertTrue(server.collected("ENGINE_FETCH").stream().anyMatch(m -> "section-b".equals(m.optString("sec"))));
        assertEquals("DYJSStorage cleared", 0, api.getUserAudiences().length());

        // With the server down, section-c has nothing to fetch. It has no cached engine either, so
        // it reports DY_NOT_READY.
        server.stop();
        start("section-c");
        assertEquals("engine cache cleared", List.of(DYExperimentsState.DY_NOT_READY), states);
    }
}
