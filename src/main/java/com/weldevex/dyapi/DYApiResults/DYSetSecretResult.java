/*
 * Hands a DYExperimentsState to a subclass by queueing onEnd on the shared
 * sCompletionHandlerExecutor, so the callback runs on that executor's thread.
 */
package com.weldevex.dyapi.DYApiResults;

import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.state.DYExperimentsState;

public abstract class DYSetSecretResult extends DYCompletionHandler
{
    public void sendResult(final DYExperimentsState state)
    {
        sCompletionHandlerExecutor.execute(new DYRunnable("DYSetSecretResult")
        {
            @Override
            public void onRun()
            {
                onEnd(state);
            }
        });
    }

    public abstract void onEnd(DYExperimentsState state);
}
