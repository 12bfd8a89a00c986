package com.weldevex.dyapi;

import android.app.Application;
import android.content.Context;

import com.weldevex.activity.callback.DYActivityCallBackListener;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dyutils.threads.DYRunnable;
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

    public static synchronized void setContextAndSecret(Context context, String secret, final DYSetSecretResult setSecretCompletionHandler)
    {
        // The engine holds its context weakly: the Application lives as long as the app does.
        Application app = (Application) context.getApplicationContext();
        String previousSecret = DYEngine.getSecret(app);

        // A start with the running SDK's own secret builds nothing new; its handler is told the
        // current state once, when experiments are ready (the API executor waits for that).
        if (sInstance != null && sInstance.initialized() && secret.equals(previousSecret))
        {
            if (setSecretCompletionHandler != null)
                sInstance.runOnDYAPIExecutor(new DYRunnable("DYApi:setContextAndSecret")
                {
                    @Override
                    public void onRun()
                    {
                        setSecretCompletionHandler.sendResult(DYJSHandler.getInstance().getExpState());
                    }
                });
            return;
        }
        sInstance = new DYApi(app, secret, previousSecret, setSecretCompletionHandler);

        // The lifecycle listener is registered once for the app's Application.
        if (app != sLifecycleApp)
        {
            sLifecycleApp = app;
            app.registerActivityLifecycleCallbacks(new DYActivityCallBackListener(DYEngine.getDispatcher()));
        }
    }
}
