/*
 * Delivers an evaluator result to a subclass. sendResult queues onEvaluatorSet on the shared
 * sCompletionHandlerExecutor, so the callback runs on that executor's thread rather than the
 * caller's.
 */
package com.weldevex.dyapi.DYApiResults;

import com.weldevex.dyutils.threads.DYRunnable;

import org.json.JSONArray;

public abstract class DYEvaluatorSet extends DYCompletionHandler
{
    public void sendResult(final String evaluatorID, final JSONArray variations, final boolean success)
    {
        sCompletionHandlerExecutor.execute(new DYRunnable("DYEvaluatorSet")
        {
            @Override
            public void onRun()
            {
                onEvaluatorSet(evaluatorID, variations,success);
            }
        });
    }

    public abstract void onEvaluatorSet(String evaluatorID, JSONArray variations, boolean success);
}
