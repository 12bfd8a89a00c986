/*
 * Exercises smart objects against a local server after initialising the SDK with a nanoTime-based
 * secret and waiting for its callback. Objects are loaded into a WebView or ImageView, and a
 * handler records each load result. The tests check the HTML and images shown, the fallback URL
 * used when an object has no usable content, the raw data returned by getSmartObjectData, and the
 * "imp" and "c" tracking messages the server collects.
 */
package com.weldevex.smartobject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.DYApiResults.DYLoadSmartObjectResult;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.testutil.TestWait;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DYSmartObjectTest {

    /**
     * Each onSmartObjectLoadResult call is stored as {id, html, view}; a copy-on-write list
     * because callbacks add while tests poll it.
     */
    private final List<Object[]> loaded = new CopyOnWriteArrayList<>();
    private final DYLoadSmartObjectResult handler = new DYLoadSmartObjectResult() {
        @Override
        public void onSmartObjectLoadResult(String id, String html, View view) {
            loaded.add(new Object[] {id, html, view});
        }
    };
    private StandInServer server;
    private DYApi api;
    private Activity activity;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        List<DYExperimentsState> ready = new CopyOnWriteArrayList<>();
        DYApi.setContextAndSecret(RuntimeEnvironment.getApplication(), "so-" + System.nanoTime(), new DYSetSecretResult() {
            @Override
            public void onEnd(DYExperimentsState state) {
                ready.add(state);
            }
        });
        // Waits for init to finish before DYApi.getInstance() is read.
        TestWait.until(() -> !ready.isEmpty());
        api = DYApi.getInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** "type varId" of each smart object tracking the server got. */
    private List<String> tracked() {
        List<String> all = new ArrayList<>();
        for (JSONObject msg : server.collected("MSG_TRACK_SMART_OBJECT"))
            all.add(msg.optJSONObject("data").optString("type") + " " + msg.optJSONObject("data").opt("varId"));
        return all;
    }

    private static int width(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void htmlSmartObjectLoadsIntoWebView() throws Exception {
        WebView web = new WebView(activity);
        api.loadSmartObject("home_hero", web, null, handler);
        // Waits for both the handler call and the WebView load before asserting.
        TestWait.until(() -> !loaded.isEmpty() && shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = "<div class=\"hero\">Summer sale: 20% off</div>";
        assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);
        // The handler receives the id, the same HTML string and the view it was given.
        assertArrayEquals(new Object[] {"home_hero", html, web}, loaded.get(0));
    }

    @Test
    public void imageSmartObjectShowsAndItsClickOpensTheLinkAndIsTracked() throws Exception {
        ImageView image = new ImageView(activity);
        api.loadSmartObject("promo_banner", image, null, handler);
        TestWait.until(() -> image.getDrawable() != null);
        // Width 8 identifies the object's own image; the fallback image used below is 12 wide.
        assertEquals(8, width(image));

        image.performClick();
        Intent[] opened = new Intent[1];
        // The one-element array lets the lambda hand back the intent it polled, since captured
        // locals must be effectively final.
        TestWait.until(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("myshop://promo/summer", opened[0].getDataString());
        TestWait.until(() -> tracked().contains("c 301"));
    }

    @Test
    public void withoutContentOrImageTheFallbackLoads() throws Exception {
        // The fallback URL is built from the SDK settings' getBackendScheme() and getRcomHost()
        // plus an image path.
        String fallback = DYSettingsHandler.getSettings().getBackendScheme() + DYSettingsHandler.getSettings().getRcomHost() + "/images/fallback.png";
        WebView web = new WebView(activity);
        ImageView image = new ImageView(activity);
        ImageView broken = new ImageView(activity);
        api.loadSmartObject("no_such_object", web, fallback, handler);
        api.loadSmartObject("no_such_object", image, fallback, handler);
        // Three fallback cases: an unknown object in a WebView and in an ImageView, and
        // retired_banner in an ImageView, which also ends with the 12-wide fallback.
        api.loadSmartObject("retired_banner", broken, fallback, handler);
        TestWait.until(() -> loaded.size() == 3 && image.getDrawable() != null && broken.getDrawable() != null);
        assertEquals(fallback, shadowOf(web).getLastLoadedUrl());
        assertEquals(12, width(image));
        assertEquals(12, width(broken));
        // For a WebView, the handler gets the fallback URL in the html slot.
        assertArrayEquals(new Object[] {"no_such_object", fallback, web}, loaded.get(0));
    }

    @Test
    public void rawDataGivesParamsAndSelectedVariationAndTracksImpression() throws Exception {
        // Reading raw data also sends an "imp" tracking for the selected variation 201.
        JSONObject data = api.getSmartObjectData("home_hero");
        assertEquals("Summer sale", data.getJSONObject("params").getString("headline"));
        assertEquals("{\"campaignId\":\"home_hero\",\"varId\":201}", data.getJSONObject("selectedVar").toString());
        TestWait.until(() -> tracked().contains("imp 201"));
        // An unknown name gives an empty JSONObject, not null.
        assertEquals(0, api.getSmartObjectData("no_such_object").length());
    }

    @Test
    public void trackingSendsTheVariationLogData() throws Exception {
        api.getSmartObjectData("home_hero");
        api.trackSmartObject("home_hero", "c");
        TestWait.until(() -> tracked().contains("c 201"));
        // Another 300 ms lets any extra message arrive before the exact list is compared.
        TestWait.forMillis(300);
        assertEquals(List.of("imp 201", "c 201"), tracked());
        JSONObject msg = server.collected("MSG_TRACK_SMART_OBJECT").get(1);
        JSONObject log = msg.getJSONObject("data");
        assertEquals("home_hero", log.getString("campaignId"));
        // The click message's data carries the same uid and sec as the message it is sent in.
        assertEquals(msg.getString("uid") + msg.getString("sec"), log.getString("uid") + log.getString("sec"));
    }
}
