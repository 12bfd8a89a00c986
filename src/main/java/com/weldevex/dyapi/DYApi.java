package com.weldevex.dyapi;

import android.app.Application;
import android.content.Context;

import com.weldevex.activity.callback.DYActivityCallBackListener;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.engine.DYEngine;

/**
 * The SDK's start and facade: every public DYEngine call is a DYApi call.
 */
public class DYApi extends DYEngine
{
    private static volatile DYApi sInstance;
    private static Application sLifecycleApp;

    private DYApi(Context context, String secretKey, String previousSecretKey, DYSetSecretResult setSecretCompletionHandler)
    {
        super(context, secretKey, previousSecretKey, setSecretCompletionHandler);
    }

    public static DYApi getInstance()
    {
        return sInstance;
    }

    public static synchronized void setContextAndSecret(Context context, String secret, DYSetSecretResult setSecretCompletionHandler)
    {
        String previousSecret = DYEngine.getSecret(context);
        sInstance = new DYApi(context, secret, previousSecret, setSecretCompletionHandler);

        // The lifecycle listener is registered once for the app's Application.
        Application app = (Application) context.getApplicationContext();
        if (app != sLifecycleApp)
        {
            sLifecycleApp = app;
            app.registerActivityLifecycleCallbacks(new DYActivityCallBackListener(DYEngine.getDispatcher()));
        }
    }
}
