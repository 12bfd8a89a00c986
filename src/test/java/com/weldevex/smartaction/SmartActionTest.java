/*
 * Drives smart actions end to end under Robolectric against a local server. Before each test, the
 * SDK is initialised with a different secret ("sa0", "sa1", ...), the test waits for the init
 * callback, registers a listener that stores returned JSON actions by name, and builds a resumed
 * activity. Tests then track page views and poll the activity's content view with TestWait until
 * the expected views appear. They inspect WebView loads, touches, started intents and the tracking
 * messages the server collected. Dev-mode tests instead push previews through the server's
 * connector.
 */
package com.weldevex.smartaction;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.obtain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.dyapi.R;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.testutil.TestWait;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/** Each test: the stand-in, a new section of the SDK, a resumed activity. */
@RunWith(RobolectricTestRunner.class)
public class SmartActionTest {
    /**
     * Static so the count survives across tests, since JUnit makes a new instance for each test
     * method; each test takes the next suffix.
     */
    static int sSection;
    StandInServer server;
    ActivityController<Activity> activity;
    /**
     * Shared by the SDK callbacks and the polling test code; the "ready" key marks init, and other
     * keys are smart action names passed to onSmartActionReturned.
     */
    final Map<String, JSONObject> returned = new ConcurrentHashMap<>();

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        DYApi.setContextAndSecret(RuntimeEnvironment.getApplication(), "sa" + sSection++, new DYSetSecretResult() {
            public void onEnd(DYExperimentsState state) {
                returned.put("ready", new JSONObject());
            }
        });
        // remove() consumes the marker and blocks until onEnd ran, so getInstance() below is
        // reached only after initialisation finished.
        TestWait.until(() -> returned.remove("ready") != null);
        DYApi.getInstance().onListenerSet(new DYListenerItf() {
            public void experimentsReadyWithState(DYExperimentsState state) {
            }

            public void onSmartActionReturned(String name, JSONObject data) {
                returned.put(name, data);
            }
        });
        // setup() runs create, start and resume, so the activity is resumed before any page view
        // is tracked.
        activity = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void stop() {
        server.stop();
    }

    void page(String name) {
        DYApi.getInstance().onTrackPageView(name, null, null);
    }

    ViewGroup content() {
        return activity.get().findViewById(android.R.id.content);
    }

    /**
     * Waits until the content view holds exactly `children` views, then returns the one at index
     * `child`; shown(0, 0) thus waits for every view to be removed and returns null.
     */
    View shown(int children, int child) throws Exception {
        TestWait.until(() -> content().getChildCount() == children);
        return content().getChildAt(child);
    }

    View child(View view, int child) {
        return ((ViewGroup) view).getChildAt(child);
    }

    String loaded(View view) {
        // Robolectric keeps the last loadDataWithBaseURL call; a WebView never loaded that way
        // gives "", so callers can poll with contains or equals.
        ShadowWebView.LoadDataWithBaseURL load = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
        return load == null ? "" : load.data;
    }

    void tap(View view) {
        // Only ACTION_DOWN at (0,0) is dispatched and no up event follows, so View's own click
        // handling, which fires on up, does not run.
        view.dispatchTouchEvent(obtain(0, 0, ACTION_DOWN, 0, 0, 0));
    }

    String opened() {
        // Each call consumes one recorded activity start of the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    String text(int id) {
        // The trailing "|" keeps boundaries when several texts are joined in one assertion, e.g.
        // "Shop now|Later|".
        return ((TextView) content().findViewById(id)).getText() + "|";
    }

    Object bitmap(View image) {
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    /** Campaigns of the stand-in's smart action tracking of a type ("imp" or "c"). */
    String tracked(String type) throws Exception {
        // Joins the campaignIds of matching messages in arrival order, each followed by a space,
        // e.g. "sa_welcome sa_home_data "; callers compare exact strings, so order and count both
        // matter.
        String found = "";
        for (JSONObject msg : server.collected("MSG_TRACK_SMART_ACTION"))
            if (type.equals(msg.getJSONObject("data").getString("type")))
                found += msg.getJSONObject("data").getString("campaignId") + " ";
        return found;
    }

    @Test
    public void htmlActionShowsUntilClosedLinkedOrPageChanged() throws Exception {
        page("home");
        // The home action adds two views; the one at index 1 holds the WebView (child 0) and a
        // second child whose touch removes both.
        View overlay = shown(2, 1);
        assertEquals(true, loaded(child(overlay, 0)).contains("Welcome back"));
        tap(child(overlay, 1));
        assertEquals(0, content().getChildCount());
        page("home");
        WebView html = (WebView) child(shown(2, 1), 0);
        // Simulates following a link inside the HTML: the URL is opened as an activity and the
        // overlay is removed.
        shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, "https://shop.example/new");
        assertEquals("https://shop.example/new", opened());
        shown(0, 0);
        page("home");
        shown(2, 1);
        // A page view of another page removes the overlay shown for home.
        page("cart");
        shown(0, 0);
    }

    @Test
    public void imageActionShowsOpensAndExpires() throws Exception {
        page("product");
        View overlay = shown(1, 0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
        Point screen = new Point();
        activity.get().getWindowManager().getDefaultDisplay().getSize(screen);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
        // A fifth of the screen height by the full width; e.g. an 800-tall, 480-wide screen gives
        // "160x480".
        assertEquals(screen.y / 5 + "x" + screen.x, params.height + "x" + params.width);
        assertNotNull(bitmap(child(overlay, 0)));
        child(overlay, 0).performClick();
        assertEquals("https://shop.example/deal", opened());
        // The click is reported as a "c" tracking for sa_deal_banner alone.
        TestWait.until(() -> tracked("c").equals("sa_deal_banner "));
        // idleFor moves Robolectric's looper clock three seconds without real waiting, letting the
        // image action's timed removal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(0, content().getChildCount());
    }

    @Test
    public void nativeOverlaysShowFromTheirLayouts() throws Exception {
        page("offers");
        // Three views are added; index 0 is kept as the background, which the button click
        // detaches from its parent.
        View background = shown(3, 0);
        assertEquals("Summer sale|Up to 50% off|Shop now|Later|Free shipping today|", text(R.id.dy_overlay_title)
                + text(R.id.dy_overlay_subtitle) + text(R.id.dy_overlay_button1) + text(R.id.dy_overlay_button2) + text(R.id.dy_tv_overlay_bar));
        assertNotNull(bitmap(content().findViewById(R.id.dy_overlay_image)));
        content().findViewById(R.id.dy_overlay_button1).performClick();
        assertEquals("https://shop.example/sale", opened());
        assertEquals(null, background.getParent());
        TestWait.until(() -> tracked("c").equals("sa_sale_message "));
        page("offers");
        // After the second offers page view four children are present; the one at index 1 is
        // hidden (GONE) on touch rather than removed.
        View again = shown(4, 1);
        tap(again);
        assertEquals(View.GONE, again.getVisibility());
    }

    @Test
    public void aBarStillClosesOnceAnotherActionsBackgroundExpired() throws Exception {
        page("flash");
        shown(3, 0);
        // Half a second of looper time lets another action's background expire, leaving one view
        // whose close button must still remove it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shown(1, 0).findViewById(R.id.dy_overlay_close).performClick();
        assertEquals(0, content().getChildCount());
    }

    @Test
    public void jsonActionReachesTheListener() throws Exception {
        page("home");
        // JSON actions add no view; they reach onSmartActionReturned under their name.
        TestWait.until(() -> returned.containsKey("home_offer_data"));
        assertEquals(10, returned.get("home_offer_data").getJSONObject("variationData").getInt("discount"));
        // Both home actions are tracked as impressions, sa_welcome before sa_home_data.
        TestWait.until(() -> tracked("imp").equals("sa_welcome sa_home_data "));
    }

    @Test
    public void nothingShowsForAnotherPageOrWithoutActivities() throws Exception {
        page("product");
        page("cart");
        // forMillis rather than until, because the check is that nothing appears within a second.
        TestWait.forMillis(1000);
        assertEquals(0, content().getChildCount());
        // With the only activity destroyed, a home page view still returns its JSON action but
        // adds no view.
        activity.pause().stop().destroy();
        TestWait.forMillis(5000);
        page("home");
        TestWait.until(() -> returned.containsKey("home_offer_data"));
        assertEquals(0, content().getChildCount());
    }

    @Test
    public void devModePreviewsUntilTheConnectorDropsTheDevice() throws Exception {
        // Waits until the SDK's dev-mode socket is registered with the server's connector.
        TestWait.until(() -> server.connector().devices() == 1);
        WebView hero = new WebView(activity.get());
        DYApi.getInstance().loadSmartObject("home_hero", hero, null, null);
        TestWait.until(() -> loaded(hero).contains("Summer sale"));
        // A smartObject preview replaces the WebView's content with the variation's html.
        server.connector().preview(new JSONObject("{objectType: 'smartObject', objectName: 'home_hero', variation: {id: 202, html: 'Hero previewed'}}"));
        TestWait.until(() -> loaded(hero).equals("Hero previewed"));
        // A smartAction preview shows an HTML overlay right away, without a page view.
        server.connector().preview(new JSONObject("{objectType: 'smartAction', objectName: 'welcome_overlay', variation: {renderType: 'html', variation: 'Action previewed', height: 30, width: 80}}"));
        assertEquals("Action previewed", loaded(child(shown(1, 0), 0)));
        // Dropping the device ends the preview: the overlay goes away and loading the hero again
        // gives the served content.
        server.connector().dropDevices();
        shown(0, 0);
        DYApi.getInstance().loadSmartObject("home_hero", hero, null, null);
        TestWait.until(() -> loaded(hero).contains("Summer sale"));
    }

    @Test
    public void devModePreviewOfAnImageSmartObjectShowsTheVariationsImage() throws Exception {
        TestWait.until(() -> server.connector().devices() == 1);
        ImageView promo = new ImageView(activity.get());
        DYApi.getInstance().loadSmartObject("promo_banner", promo, null, null);
        TestWait.until(() -> promo.getDrawable() != null);
        server.connector().preview(new JSONObject("{objectType: 'smartObject', objectName: 'promo_banner', variation: {id: 302, imageUrl: '/images/sa_banner.png'}}"));
        // Polls until the drawable is the previewed image, recognised by its intrinsic width of
        // 48.
        TestWait.until(() -> promo.getDrawable().getIntrinsicWidth() == 48);
    }
}
