package com.weldevex.dyapi.DYApiResults;

import com.weldevex.dyutils.threads.DYThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the app's completion handlers. Results reach the app on one shared thread, in order.
 */
public abstract class DYCompletionHandler
{
    protected static final ExecutorService sCompletionHandlerExecutor = Executors.newSingleThreadExecutor(new DYThreadFactory("DYCompletionHandler"));
}
