/*
 * Checks that the module's getIsDYInited resolves its promise with false before the SDK starts and
 * with true after DYApi.setContextAndSecret. The promise is a reflection proxy that records the
 * argument of each resolve call.
 */
package com.vs.restartapp;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.weldevex.dyapi.DYApi;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestartAppModuleTest {

    @Test
    public void getIsDYInitedFollowsTheSdkStart() {
        Application app = RuntimeEnvironment.getApplication();
        List<NativeModule> modules = new RestartAppPackage().createNativeModules(new ReactApplicationContext(app));
        // Relies on the package listing this module first; the cast fails if that order changes.
        RestartAppModule module = (RestartAppModule) modules.get(0);

        final List<Object> resolved = new ArrayList<>();
        // For resolve the handler returns the result of add; for every other method it returns
        // false and records nothing.
        Promise promise = (Promise) java.lang.reflect.Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class[]{Promise.class},
                (proxy, method, args) -> method.getName().equals("resolve") && resolved.add(args[0]));
        module.getIsDYInited(promise);
        DYApi.setContextAndSecret(app, "rn-section", null);
        module.getIsDYInited(promise);

        assertEquals(List.of(false, true), resolved);
    }
}
