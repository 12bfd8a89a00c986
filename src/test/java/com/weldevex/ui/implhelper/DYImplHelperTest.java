/*
 * Tests the implementation helper screen that a shake opens. Before each test, the SDK is
 * initialised under a new secret, then three page views and one event are tracked, each awaited
 * through its callback. Once the SDK registers an accelerometer listener for the running activity,
 * a reading is fed to it and the helper's list is awaited. One server is started lazily, shared by
 * all tests and stopped after the class. Tests check the activity log's order and error marks, a
 * row's details with copy and back, and the audiences tab.
 */
package com.weldevex.ui.implhelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.hardware.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.DYApiResults.*;
import com.weldevex.dyapi.R;
import com.weldevex.engine.DYPageContext;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.testutil.TestWait;

import java.time.Duration;
import java.util.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import standin.StandInServer;

/** Each test: a new section, page views and an event, then a shake over an activity. */
@RunWith(RobolectricTestRunner.class)
public class DYImplHelperTest {
    static StandInServer server;
    static int section;
    /**
     * Init and every tracking callback append here, so the size counts completed calls; a Vector
     * so appends from callbacks are synchronized.
     */
    final List<Object> done = new Vector<>();
    Activity activity;
    ListView list;

    /**
     * Waits for the n-th callback, then runs the looper a few more milliseconds so work posted
     * after it also runs.
     */
    void sent(int n) throws Exception {
        TestWait.until(() -> done.size() == n);
        TestWait.forMillis(5);
    }

    @Before
    public void shake() throws Exception {
        if (server == null)
            server = StandInServer.start();
        // ++section gives "helper1", "helper2", ... across the class's tests.
        DYApi.setContextAndSecret(RuntimeEnvironment.getApplication(), "helper" + ++section, new DYSetSecretResult() {
            public void onEnd(DYExperimentsState s) { done.add(s); }
        });
        sent(1);
        DYTrackResult track = new DYTrackResult() {
            public void onEnd(String name) { done.add(name); }
        };
        DYApi api = DYApi.getInstance();
        api.onTrackPageView("home", new DYPageContext("HOMEPAGE", null), track);
        sent(2);
        api.onTrackPageView("cart", new DYPageContext("CART", new JSONArray("[\"s1\"]")), track);
        sent(3);
        // "NOPE" is not a known context type, and the log later marks this page view with an
        // error.
        api.onTrackPageView("odd", new DYPageContext("NOPE", null), track);
        sent(4);
        api.onTrackEvent("add_to_cart", null, track);
        sent(5);
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(sensor);
        activity = Robolectric.setupActivity(Activity.class);
        TestWait.until(() -> !shadowOf(sensors).getListeners().isEmpty());
        // A reading of 30 on the x axis is delivered as the shake that opens the helper.
        shadowOf(sensors).getListeners().get(0).onSensorChanged(SensorEventBuilder.newBuilder(sensor, new float[] {30, 0, 0}).build());
        list = activity.findViewById(R.id.dy_impl_list);
        // Five rows, SDK init plus three page views and the event; more than two must be laid out
        // for getChildAt in the tests.
        TestWait.until(() -> list.getCount() == 5 && list.getChildCount() > 2);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theLogListsEventsNewestFirstAndMarksAnInvalidPageView() throws Exception {
        assertEquals("ACTIVITY LOG (5)", text(R.id.dy_activity_log_button));
        String names = "";
        for (int i = 0; i < 5; i++)
            names += ((DYRowData) list.getItemAtPosition(i)).getName() + ",";
        // Newest first: the event, then the page views in reverse, with SDK Init last.
        assertEquals("add_to_cart,odd,cart,home,SDK Init,", names);
        View odd = list.getChildAt(1);
        // Row 1 is "odd", and its verified icon is created from the error drawable.
        assertEquals(R.drawable.error, shadowOf(((ImageView) odd.findViewById(R.id.verifiedImage)).getDrawable()).getCreatedFromResId());
        assertEquals("unknown context type 'NOPE'\n", ((TextView) ((ViewGroup) odd.findViewById(R.id.dy_errors_layout_list)).getChildAt(0)).getText().toString());
    }

    @Test
    public void aTappedRowShowsItsDetailsBackClosesThemALongPressCopies() throws Exception {
        // Position 2 is the cart page view.
        list.performItemClick(list.getChildAt(2), 2, 2);
        TextView description = activity.findViewById(R.id.dy_expanded_description_text_view);
        TestWait.until(() -> description.getText().length() > 0);
        // toString(2) gives the pretty-printed JSON, indented by two spaces, that the details
        // show.
        assertEquals(new JSONObject("{\"Unique ID\":\"cart\",\"Context Type\":\"CART\",\"Context Data\":[\"s1\"],\"Valid\":true}").toString(2),
                description.getText().toString());
        description.performLongClick();
        assertEquals(description.getText().toString(), activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.dy_back_button).performClick();
        // A second of looper time lets the closing of the details run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.dy_impl_visible_tab)).getChildCount());
    }

    @Test
    public void theAudiencesTabListsTheUsersAudiences() throws Exception {
        activity.findViewById(R.id.dy_audiences_button).performClick();
        TestWait.until(() -> text(R.id.dy_audiences_button).equals("Audiences (1)"));
        // The audiences tab fills the same list with plain strings.
        assertEquals("Returning shoppers", list.getItemAtPosition(0));
    }
}
