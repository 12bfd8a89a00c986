/*
 * Provides setTimeout and clearTimeout for a Rhino scope. JS_setTimeout marks an id as pending and
 * schedules timeoutAlarm after the given milliseconds on a one-thread scheduler. JS_clearTimeout
 * marks a known id as cleared. When the alarm fires, it deletes the id and, unless it was cleared,
 * calls the scope's timeoutCallback function with the id. All map access is synchronized on this
 * instance, and the callback runs inside that lock on the scheduler thread.
 */
package com.weldevex.dyjshandler;

import android.util.SparseIntArray;

import com.weldevex.dyutils.threads.DYRunnable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DYJSTimeoutUtils
{
    private Scriptable mScope;
    // timeout id -> 0 while pending, -1 once cleared; -2 is used as the "unknown id" default
    private SparseIntArray mTimeoutHandles = new SparseIntArray();
    private ScheduledExecutorService mScheduler;

    public DYJSTimeoutUtils(Scriptable scope)
    {
        mScope = scope;
        mScheduler = Executors.newScheduledThreadPool(1);
    }

    //region JavaScript API
    public void JS_setTimeout(int ms, final int timeoutId)
    {
        // Reusing an id that is still pending schedules a second alarm. Example: setTimeout(100,
        // 7) then setTimeout(500, 7): at 100 ms the callback runs and id 7 is deleted, so the 500
        // ms alarm finds 7 unknown and does nothing.
        synchronized (this)
        {
            mTimeoutHandles.put(timeoutId, 0);
            callLater(timeoutId, ms);
        }
    }

    public void JS_clearTimeout(int timeoutId)
    {
        synchronized (this)
        {
            // Ids never set, or already fired, are ignored so no -1 entry lingers.
            if (-2 == mTimeoutHandles.get(timeoutId, -2))
            {
                return;
            }
            mTimeoutHandles.put(timeoutId, -1);
        }
    }
    //endregion

    private void timeoutAlarm(int timeoutId)
    {
        synchronized (this)
        {
            // unknown timeout
            if (-2 == mTimeoutHandles.get(timeoutId, -2))
            {
                return;
            }

            // kill this timeout
            int state = mTimeoutHandles.get(timeoutId);
            mTimeoutHandles.delete(timeoutId);

            // this timeout was cleared
            if (state < 0)
            {
                return;
            }

            // call the timeout callback
            Function func = (Function) mScope.get("timeoutCallback", mScope);
            exec(func, new Object[]{timeoutId});
        }
    }

    private void callLater(final int timeoutId, int delay)
    {
        DYRunnable runnable = new DYRunnable("DYJSTimeoutUtils")
        {
            @Override
            public void onRun()
            {
                timeoutAlarm(timeoutId);
            }
        };
        mScheduler.schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }

    private Context openJsContext()
    {
        Context jsContext = Context.enter();
        // Level -1 runs Rhino in interpreted mode. Turning off primitive wrapping lets Java
        // strings and numbers reach the script as JS primitives.
        jsContext.setOptimizationLevel(-1);
        jsContext.getWrapFactory().setJavaPrimitiveWrap(false);
        return jsContext;
    }

    private Object exec(Function func, Object[] args)
    {
        Object out = null;
        Context jsContext = openJsContext();
        try
        {
            out = func.call(jsContext, mScope, mScope, args);
        }
        catch (RhinoException e)
        {
            // script errors yield a null result
        }
        finally
        {
            // Pairs the Context.enter made in openJsContext on this thread.
            Context.exit();
        }
        return out;
    }
}
