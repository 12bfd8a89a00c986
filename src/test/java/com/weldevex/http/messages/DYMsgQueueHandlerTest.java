/*
 * Checks that SDK calls reach the StandInServer as messages of the expected type and content, and
 * that answers come back to the callers. One server is started by the first test and shared by the
 * rest. Each test gets a new secret (sec1, sec2 and so on), and got keeps only messages with that
 * secret, so counts belong to one test. startSdk waits until one more state has been told than
 * before, which also works when a test starts the SDK a second time with the same secret.
 */
package com.weldevex.http.messages;

import static org.junit.Assert.*;

import com.android.volley.NetworkDispatcher;
import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.dyapi.DYApiResults.DYTrackResult;
import com.weldevex.dyapi.enums.DYRcomFilter;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.engine.DYPageContext;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.state.DYOptConsent;
import com.weldevex.state.DYStateHandler;
import com.weldevex.testutil.TestWait;
import com.weldevex.userdata.external.DYUserData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Each test runs in a section of its own, so the stand-in's answers count only its messages. */
@RunWith(RobolectricTestRunner.class)
public class DYMsgQueueHandlerTest {
    static StandInServer server;
    /**
     * Counter behind the per-test secret; static so it keeps counting across test instances.
     */
    static int section;
    String sec;
    DYApi api;
    final List<String> names = new CopyOnWriteArrayList<>();
    /**
     * Collects the name each track call reports when it ends; the opt-out test shows refused calls
     * report too.
     */
    final DYTrackResult named = new DYTrackResult() {
        public void onEnd(String name) { names.add(name); }
    };
    final List<JSONObject> results = new CopyOnWriteArrayList<>();
    final List<DYExperimentsState> ready = new CopyOnWriteArrayList<>();

    void startSdk() throws Exception {
        // Counts the states told so far, so a second start waits for its own callback and not an
        // earlier one.
        int told = ready.size();
        DYApi.setContextAndSecret(RuntimeEnvironment.getApplication(), sec, new DYSetSecretResult() {
            public void onEnd(DYExperimentsState state) { ready.add(state); }
        });
        TestWait.until(() -> ready.size() > told);
        api = DYApi.getInstance();
    }

    @Before
    public void start() throws Exception {
        if (server == null)
            server = StandInServer.start();
        sec = "sec" + ++section;
        startSdk();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Keeps messages whose sec matches this test's secret and returns their data objects; a
     * message with no data adds null.
     */
    List<JSONObject> got(String type) {
        List<JSONObject> data = new ArrayList<>();
        for (JSONObject msg : server.collected(type))
            if (sec.equals(msg.optString("sec")))
                data.add(msg.optJSONObject("data"));
        return data;
    }

    void recommend(String zone, DYRcomFilter... filters) throws Exception {
        results.clear();
        // A null answer is recorded as an empty JSONObject, so the wait ends even when nothing is
        // returned, and anUnknownZoneAnswersNothing can check a length of 0.
        api.getRecommendations(zone, null, new ArrayList<>(List.of(filters)), true, (r, z) -> results.add(r == null ? new JSONObject() : r), 2, 1, null);
        TestWait.until(() -> !results.isEmpty());
    }

    /**
     * Joins the products' skus in order; for example, s2 then s4 gives s2s4.
     */
    String skus(JSONObject answer) throws Exception {
        JSONArray products = answer.getJSONArray("products");
        String skus = "";
        for (int i = 0; i < products.length(); i++)
            skus += products.getJSONObject(i).getString("sku");
        return skus;
    }

    @Test
    public void pageViewsAndEventsReachTheServerAndTheHandlersGetTheName() throws Exception {
        // Each call returns true when accepted, and the handler later gets the page or event name.
        assertTrue(api.onTrackPageView("home", new DYPageContext("HOMEPAGE", null), named));
        assertTrue(api.onTrackEvent("add_to_cart", new JSONObject().put("sku", "s1"), named));
        TestWait.until(() -> names.size() == 2);
        assertEquals(List.of("home", "add_to_cart"), names);
        assertEquals("HOMEPAGE", got("MSG_PAGE_VIEW").get(0).getJSONObject("context").getString("type"));
        assertEquals("s1", got("MSG_TRACK_EVENT").get(0).getJSONObject("properties").getString("sku"));
        JSONObject msg = server.collected("MSG_TRACK_EVENT").get(0);
        // The raw message carries the uid and a device object that has osVersion.
        assertTrue(msg.has("uid") && msg.getJSONObject("device").has("osVersion"));
    }

    @Test
    public void aSecondStartWithTheSameSecretIsToldOnceAndSendsEachEventOnce() throws Exception {
        // A second start with the same secret. ready then holds two DY_READY, one for each start,
        // and the event still reaches the server only once.
        startSdk();
        assertTrue(api.onTrackEvent("once", null, named));
        TestWait.until(() -> got("MSG_TRACK_EVENT").size() == 1);
        TestWait.forMillis(300);
        assertEquals(List.of(DYExperimentsState.DY_READY, DYExperimentsState.DY_READY), ready);
        assertEquals(1, got("MSG_TRACK_EVENT").size());
    }

    /**
     * Counts live Volley NetworkDispatcher threads, so the test can see that the profile request's
     * threads end.
     */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void affinityProfileIsAskedForThisSectionAndUserAndItsThreadsEnd() throws Exception {
        long threads = volleyThreads();
        assertTrue(api.setAffinities(new JSONObject("{\"category\":\"shoes\"}")));
        TestWait.until(() -> got("MSG_SET_AFFINITIES").size() == 1);
        AtomicReference<JSONObject> profile = new AtomicReference<>();
        // getUserAffinityProfile returns the profile itself. It runs on another thread here while
        // the test thread polls for the result.
        new Thread(() -> profile.set(api.getUserAffinityProfile())).start();
        TestWait.until(() -> profile.get() != null);
        // The stand-in answers from the affinities of the section and user it is asked for only.
        assertTrue(profile.get().getJSONObject("category").has("shoes"));
        // The request's dispatcher threads must end, bringing the count back to its starting value
        // or below.
        TestWait.until(() -> volleyThreads() <= threads);
    }

    @Test
    public void recommendationsAreFilteredPagedAndCachedForTracking() throws Exception {
        // The shoes filter is expected to leave s2 and then s4.
        recommend("home", new DYRcomFilter("category", "shoes"));
        assertEquals("s2s4", skus(results.get(0)));
        String widget = results.get(0).getString("widgetId");
        // Tracking uses the widget id from the recommendation answer; an id that was never
        // returned is refused with false.
        assertTrue(api.trackRcomClick(widget, "s2"));
        assertTrue(api.trackRcomRealImpression(widget, new String[] {"s2", "s4"}));
        assertFalse(api.trackRcomClick("unknown", "s2"));
        TestWait.until(() -> got("MSG_TRACK_RCOM").size() == 2);
        // The click is sent with eventType PCLICK, and the impression with its list of skus.
        assertEquals("PCLICK", got("MSG_TRACK_RCOM").get(0).getString("eventType"));
        assertEquals("[\"s2\",\"s4\"]", got("MSG_TRACK_RCOM").get(1).getJSONArray("products").toString());
    }

    @Test
    public void anUnknownZoneAnswersNothing() throws Exception {
        recommend("nowhere");
        assertEquals(0, results.get(0).length());
    }

    @Test
    public void productActivityIsAskedForThisSectionAndHandedToTheCaller() throws Exception {
        api.onTrackEvent("purchase", new JSONObject("{\"sku\":\"s1\"}"), named);
        TestWait.until(() -> names.size() == 1);
        // Asks for the purchase counts of s1; results::add receives the answer.
        api.getProductActivityData(new JSONArray("[\"s1\"]"), new JSONArray("[\"purchase\"]"), null, false, results::add);
        TestWait.until(() -> !results.isEmpty());
        // The stand-in answers from the events of the section it is asked for only.
        assertEquals(1, results.get(0).getJSONObject("skus").getJSONObject("s1").getInt("purchase"));
    }

    @Test
    public void pushAndUserDataReachTheServerAndEmptyUserDataIsRefused() throws Exception {
        assertTrue(api.setPushNotificationId("token", true));
        assertTrue(api.subscribeToPushNotification(false));
        assertTrue(api.setUserData(new DYUserData(new JSONObject().put("email", "a@b.c"))));
        // User data with no keys is refused with false and sends nothing.
        assertFalse(api.setUserData(new DYUserData(new JSONObject())));
        // One subscription message and one user-data message, the refused empty user data adding
        // none.
        TestWait.until(() -> got("MSG_PUSH_SUBSCRIPTION").size() + got("MSG_SET_USER_DATA").size() == 2);
        assertEquals("token", got("MSG_PUSH_NOTIFICATION_ID").get(0).getString("id"));
        // active carries the false passed to subscribeToPushNotification.
        assertFalse(got("MSG_PUSH_SUBSCRIPTION").get(0).getBoolean("active"));
        assertEquals("a@b.c", got("MSG_SET_USER_DATA").get(0).getString("email"));
    }

    @Test
    public void optedOutOrUnnamedTrackingIsRefusedUntilOptedIn() throws Exception {
        // Opting out takes effect later, so the test waits for the state before checking refusals.
        api.consentOpt(false);
        TestWait.until(() -> DYStateHandler.getState().getOptConsent() == DYOptConsent.OPT_OUT);
        assertFalse(api.onTrackEvent("e", null, named));
        assertFalse(api.onTrackPageView("p", null, named));
        assertFalse(api.setAffinities(new JSONObject()));
        assertFalse(api.setUserData(new DYUserData(new JSONObject().put("a", 1))));
        assertFalse(api.setPushNotificationId("t", true));
        assertFalse(api.subscribeToPushNotification(true));
        api.consentOpt(true);
        TestWait.until(() -> DYStateHandler.getState().getOptConsent() == DYOptConsent.OPT_IN);
        // After opting in, an empty name is still refused.
        assertFalse(api.onTrackEvent("", null, named));
        assertFalse(api.onTrackPageView("", null, named));
        assertTrue(api.onTrackEvent("back", null, named));
        // Refused track calls still report their names: e and p, the two empty names, then back.
        TestWait.until(() -> names.size() == 5);
        assertEquals(List.of("e", "p", "", "", "back"), names);
        TestWait.forMillis(300);
        // Nothing refused above reached the server.
        for (String type : List.of("MSG_PAGE_VIEW", "MSG_SET_AFFINITIES", "MSG_SET_USER_DATA", "MSG_PUSH_NOTIFICATION_ID", "MSG_PUSH_SUBSCRIPTION"))
            assertTrue(got(type).isEmpty());
        // Only back produced a track-event message.
        assertEquals(1, got("MSG_TRACK_EVENT").size());
    }

    @Test
    public void anErrorLogReachesTheServer() throws Exception {
        // Its exception message must appear in this section's MSG_ERROR_LOG data.
        DYLogger.sendErrorLogMsg(new IllegalStateException("boom"), "test");
        TestWait.until(() -> got("MSG_ERROR_LOG").toString().contains("boom"));
    }
}
