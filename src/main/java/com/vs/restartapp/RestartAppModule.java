/*
 * Exposes to React Native JavaScript a check of whether the DYApi singleton exists, resolving the
 * caller's promise with true or false.
 */
package com.vs.restartapp;

import com.weldevex.dyapi.DYApi;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RestartAppModule extends ReactContextBaseJavaModule {

    RestartAppModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name, so renaming it breaks callers.
        return "RestartAppModule";
    }

    @ReactMethod
    public void getIsDYInited(Promise promise) {
        // Only a null instance counts as not initialised.
        if (DYApi.getInstance() == null) {
            promise.resolve(false);
        } else {
            promise.resolve(true);
        }
    }

    @ReactMethod
    public void setIsDYInited(boolean isDYInited) {
        // Intentionally a no-op.
    }



}
