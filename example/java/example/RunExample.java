/*
 * The README's example: what an app and a React Native host do with the SDK, with Robolectric as
 * the Android host and the stand-in server of stubs/ in place of the SDK's servers. Each result is
 * printed as it comes.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.vs.restartapp.RestartAppModule;
import com.vs.restartapp.RestartAppPackage;
import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.DYApiResults.DYLoadSmartObjectResult;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.dyapi.DYApiResults.DYTrackResult;
import com.weldevex.engine.DYPageContext;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.testutil.TestWait;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The Robolectric runner supplies the Android classes, so the activity, WebView and shared
 * preferences work on a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    /** An app's activity: it starts the SDK when it is created. */
    public static class ShopActivity extends Activity {
        /**
         * Counted down once, by the set-secret handler; run() waits on it so that no API call
         * comes before the experiments state is known.
         */
        final CountDownLatch ready = new CountDownLatch(1);

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Builds the DYApi instance from the Application context, so getInstance returns it
            // once this handler has run; the handler prints the state it is given.
            DYApi.setContextAndSecret(this, "example-section", new DYSetSecretResult() {
                @Override
                public void onEnd(DYExperimentsState state) {
                    System.out.println("experiments: " + state);
                    ready.countDown();
                }
            });
        }
    }

    /**
     * Each call makes a new handler that prints its label with the name reported back, so every
     * tracked call can be told apart in the output.
     */
    private static DYTrackResult printTracked(final String what) {
        return new DYTrackResult() {
            @Override
            public void onEnd(String name) {
                System.out.println(what + " tracked: " + name);
            }
        };
    }

    @Test
    public void run() throws Exception {
        // The server is started before the activity so that the engine fetch made during init can
        // reach it; the finally block stops it even when a wait throws.
        StandInServer server = StandInServer.start();
        try {
            // setup() drives the activity through onCreate, which starts the SDK.
            ShopActivity activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
            // Waits until the handler has fired, so getInstance below returns the instance that
            // was just built.
            TestWait.until(() -> activity.ready.getCount() == 0);
            DYApi api = DYApi.getInstance();

            // The page context has type CART and a one-element data array parsed from the JSON
            // text.
            api.onTrackPageView("cart", new DYPageContext("CART", new JSONArray("[\"s6\"]")), printTracked("page view"));
            // Null event data is accepted here.
            api.onTrackEvent("add_to_cart", null, printTracked("event"));
            // The second argument is the value printed when there is no variable by that name.
            System.out.println("smart variable banner_color: " + api.getSmartVariableValue("banner_color", "none"));
            // Audiences are known only after the engine has handled the tracked calls, so this
            // polls until the array is non-empty.
            TestWait.until(() -> api.getUserAudiences().length() > 0);
            System.out.println("audiences: " + api.getUserAudiences());

            WebView hero = new WebView(activity);
            final CountDownLatch loaded = new CountDownLatch(1);
            // The callback receives the smart object's id, its html and the view, then releases
            // the wait below.
            api.loadSmartObject("home_hero", hero, null, new DYLoadSmartObjectResult() {
                @Override
                public void onSmartObjectLoadResult(String id, String html, View view) {
                    System.out.println("smart object " + id + " loaded: " + html);
                    loaded.countDown();
                }
            });
            TestWait.until(() -> loaded.getCount() == 0);

            // What the React Native host does: build the package's modules and call the method.
            NativeModule module = new RestartAppPackage().createNativeModules(new ReactApplicationContext(activity)).get(0);
            ((RestartAppModule) module).getIsDYInited((Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
                    new Class[] {Promise.class}, (proxy, method, args) -> {
                        System.out.println("React Native getIsDYInited: " + method.getName() + " " + args[0]);
                        return null;
                    }));
            // A fixed pause gives the asynchronous promise call time to print before the server
            // stops.
            TestWait.forMillis(300);
        } finally {
            server.stop();
        }
    }
}
