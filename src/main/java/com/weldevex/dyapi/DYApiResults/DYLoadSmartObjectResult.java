/*
 * Delivers a smart-object load result to a subclass. sendResult queues onSmartObjectLoadResult on
 * the shared sCompletionHandlerExecutor, so the callback runs off the caller's thread.
 */
package com.weldevex.dyapi.DYApiResults;

import android.view.View;

import com.weldevex.dyutils.threads.DYRunnable;

public abstract class DYLoadSmartObjectResult extends DYCompletionHandler
{
    public void sendResult(final String id, final String smartObjName, final View view)
    {
        sCompletionHandlerExecutor.execute(new DYRunnable("DYLoadSmartObjectResult")
        {
            @Override
            public void onRun()
            {
                onSmartObjectLoadResult(id, smartObjName, view);
            }
        });
    }

    public abstract void onSmartObjectLoadResult(String id, String smartObjName, View view);
}
