/*
 * Delivers a track result string to a subclass by queueing onEnd on the shared
 * sCompletionHandlerExecutor instead of the caller's thread.
 */
package com.weldevex.dyapi.DYApiResults;

import com.weldevex.dyutils.threads.DYRunnable;

public abstract class DYTrackResult extends DYCompletionHandler
{
    public void sendResult(final String result)
    {
        sCompletionHandlerExecutor.execute(new DYRunnable("DYTrackResult")
        {
            @Override
            public void onRun()
            {
                onEnd(result);
            }
        });
    }

    public abstract void onEnd(String result);
}
