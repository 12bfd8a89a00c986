/*
 * Evaluates the experiments engine script in a Rhino scope and answers SDK queries by calling
 * named engine functions with string arguments and parsing their string results. Dispatcher events
 * arrive through onEvent: DY_INIT_CALLED runs init, which fetches the script from the rcom host or
 * falls back to the cached file, loads it, caches a freshly fetched copy and then dispatches
 * DY_ON_EXPERIMENTS_READY. Page views, custom events and evaluators are passed on to engine
 * functions. Every engine call goes through the synchronized call method, which returns null while
 * there is no scope, so queries made before init give empty or default results.
 */
package com.weldevex.dyjshandler;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.weldevex.dyapi.DYApiResults.DYEvaluatorSet;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYMobileBridgeMsg;
import com.weldevex.eventsdispatcher.msgs.DYPageViewEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetEvaluatorMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackCustomEventMsg;
import com.weldevex.settings.DYSettingsGetterItf;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.userdata.DYInnerUserDataGetterItf;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.weldevex.settings.DYSettingsHandler.getSettings;
import static com.weldevex.userdata.DYUserDataHandler.getInnerUserData;

/**
 * Runs the experiments engine, a script the server hands the SDK, in Rhino. The engine is fetched
 * on init and cached; without the server the cached one runs. Values cross into the engine and
 * back as JSON strings.
 */
public class DYJSHandler extends DYAbstractEventsDispatcher
{
    /**
     * The engine's setTimeout and clearTimeout, served by DYJSTimeoutUtils, which calls back
     * timeoutCallback.
     */
    private static final String PRELUDE = "var dyTimeouts = {}, dyTimeoutId = 0;"
            + "function setTimeout(fn, ms) { var id = ++dyTimeoutId; dyTimeouts[id] = fn; DYTimeout.JS_setTimeout(ms || 0, id); return id; }"
            + "function clearTimeout(id) { delete dyTimeouts[id]; DYTimeout.JS_clearTimeout(id); }"
            + "function timeoutCallback(id) { var fn = dyTimeouts[id]; delete dyTimeouts[id]; if (fn) fn(); }";

    /**
     * Created lazily by getInstance and cleared by shutDownNow on that same instance, so the next
     * getInstance builds a fresh handler.
     */
    private static DYJSHandler sInstance;

    /**
     * Assigned only after both the prelude and the engine have evaluated, so an engine script that
     * throws leaves the earlier scope, or null, in place.
     */
    private Scriptable mScope;
    /**
     * Volatile because init writes it on the handler's executor thread while getExpState reads it
     * from others; it stays DY_NOT_READY when no script could be loaded.
     */
    private volatile DYExperimentsState mExpState = DYExperimentsState.DY_NOT_READY;

    /**
     * What the engine calls on native code: a smart action for the current page. A shut-down
     * handler's engine (its delayed actions fire after a section switch) hands nothing on.
     */
    public class Bridge
    {
        public void sendSmartAction(String bridgeJson)
        {
            if (!getExecutor().isShutdown())
                mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_SMART_ACTION, new DYMobileBridgeMsg(bridgeJson)));
        }
    }

    /**
     * Locks the class, the same lock shutDownNow takes, so clearing and re-creating the instance
     * cannot interleave.
     */
    public static synchronized DYJSHandler getInstance()
    {
        if (sInstance == null)
            sInstance = new DYJSHandler();
        return sInstance;
    }

    public DYExperimentsState getExpState()
    {
        return mExpState;
    }

    public JSONArray getAudiences()
    {
        try
        {
            // The engine returns JSON array text; a null result gives an empty array, and a parse
            // failure is logged and also gives an empty array.
            String audiences = call("getAudiences");
            return audiences != null ? new JSONArray(audiences) : new JSONArray();
        }
        catch (Throwable t)
        {
            DYLogger.e(t, "getAudiences failed");
            return new JSONArray();
        }
    }

    public Object getSmartVariableValue(String name, Object defaultValue)
    {
        try
        {
            String value = call("getSmartVariable", name);
            // For an engine result of {"value":"red"} this returns "red"; a result with no "value"
            // key gives null rather than the default, and only a null result gives the default.
            return value != null ? new JSONObject(value).opt("value") : defaultValue;
        }
        catch (Throwable t)
        {
            DYLogger.e(t, "getSmartVariableValue failed");
            return defaultValue;
        }
    }

    public JSONObject getSmartObjectData(String smartObjId, JSONObject reqProps)
    {
        return getSmartObjectRes(smartObjId, reqProps);
    }

    /**
     * The engine's choice for the smart object: {"soProps": ...}, or {} when it has none.
     */
    public JSONObject getSmartObjectRes(String smartObjId, JSONObject reqProps)
    {
        // A null reqProps is sent as "{}", so the engine always gets object text.
        JSONObject res = callForJson("getSmartObject", smartObjId, reqProps != null ? reqProps.toString() : "{}");
        return res != null ? res : new JSONObject();
    }

    /**
     * The data that tracks an impression ("imp") or click ("c") of a chosen variation, or null.
     */
    public JSONObject logVariation(JSONObject variation, String type)
    {
        return variation == null ? null : callForJson("logVariation", variation.toString(), type);
    }

    @Override
    public String getName()
    {
        return "DYJSHandler";
    }

    @Override
    public void onEvent(DYEventMsgHolder holder)
    {
        // Event types not listed fall to default and are ignored.
        switch (holder.getEventType())
        {
            case DY_INIT_CALLED:
                init();
                break;
            case DY_PAGE_VIEW_CALLED:
                DYPageViewEventMsg pageView = holder.getDYPageViewEventMsg();
                // The context goes in through String.valueOf, so a null context reaches the engine
                // as the text "null".
                call("onPageView", pageView.getUniqueID(), String.valueOf(pageView.getContext()));
                break;
            case DY_TRACK_EVENT_CALLED:
                DYTrackCustomEventMsg event = holder.getDYTrackCustomEventMsg();
                call("onCustomEvent", event.getName(), String.valueOf(event.getData()));
                break;
            case DY_SET_EVALUATOR:
                setEvaluator(holder.getDYSetEvaluatorMsg());
                break;
            default:
                break;
        }
    }

    @Override
    public void shutDownNow()
    {
        synchronized (DYJSHandler.class)
        {
            // Clears the instance only if this handler is still the current one, so an older
            // handler shutting down cannot drop a newer one.
            if (sInstance == this)
                sInstance = null;
        }
        // Stopping the executor after that is what makes Bridge.sendSmartAction drop the late
        // actions of this handler's engine.
        super.shutDownNow();
    }

    private void init()
    {
        DYInnerUserDataGetterItf user = getInnerUserData();
        File cache = DYFilePaths.getEngineFile();
        String script = fetchEngine(user.getSectionID());
        // Assumes a fetched script; it becomes DY_READY_LOCAL_CACHE only when the cache is read
        // below.
        DYExperimentsState state = DYExperimentsState.DY_READY;
        try
        {
            // The cache is used only when the fetch returned null, that is when the request failed
            // or took too long.
            if (script == null && cache.exists())
            {
                script = new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8);
                state = DYExperimentsState.DY_READY_LOCAL_CACHE;
            }
            if (script != null)
            {
                // If loading throws, the state update and the cache write are both skipped and the
                // catch logs the failure, so mExpState keeps its earlier value.
                loadEngine(script, user.toJson());
                mExpState = state;
                // Cached only once it has loaded, so a broken script never becomes the cache.
                if (state == DYExperimentsState.DY_READY)
                    Files.write(cache.toPath(), script.getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (Throwable t)
        {
            DYLogger.sendErrorLogMsg(t, "Failed to start the engine");
        }
        DYLogger.d("experiments state: ", mExpState);
        // Sent whether or not loading worked, carrying the current state, which may still be
        // DY_NOT_READY.
        mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_ON_EXPERIMENTS_READY, mExpState));
    }

    private String fetchEngine(String section)
    {
        try
        {
            DYSettingsGetterItf settings = getSettings();
            // With scheme S, host H and section X the URL is S + H + "/engine.js?sec=" + X.
            String url = settings.getBackendScheme() + settings.getRcomHost() + "/engine.js?sec=" + section;
            // The future acts as both the success and the error listener, so get either returns
            // the body or throws.
            RequestFuture<String> future = RequestFuture.newFuture();
            RequestQueue requestQueue = Volley.newRequestQueue(DYEngine.getContext());
            requestQueue.add(new StringRequest(url, future, future));
            try
            {
                // A timeout throws after 10 seconds and is caught below, giving null, so init
                // falls back to the cache.
                return future.get(10, TimeUnit.SECONDS);
            }
            finally
            {
                // A new queue is made for each fetch and stopped whether get returned or threw.
                requestQueue.stop();
            }
        }
        catch (Throwable t)
        {
            DYLogger.w("engine fetch failed: ", t);
            return null;
        }
    }

    /**
     * Synchronized on this, like call, so no engine function runs while the scope is being
     * replaced; the nested call at the end re-enters the same lock.
     */
    private synchronized void loadEngine(String script, JSONObject user)
    {
        // A Rhino context is bound to the current thread and must be exited on that thread, hence
        // the finally.
        Context jsContext = openJsContext();
        try
        {
            // Each load starts from a fresh set of standard objects, so reloading replaces the
            // whole previous engine.
            Scriptable scope = jsContext.initStandardObjects();
            // The timeout helper gets the scope so that it can later call timeoutCallback in it.
            scope.put("DYTimeout", scope, Context.javaToJS(new DYJSTimeoutUtils(scope), scope));
            scope.put("DYStorage", scope, Context.javaToJS(new DYJSStorageUtils(), scope));
            scope.put("DYBridge", scope, Context.javaToJS(new Bridge(), scope));
            // The prelude runs first so the engine can use setTimeout and clearTimeout from its
            // top level.
            jsContext.evaluateString(scope, PRELUDE, "prelude", 1, null);
            jsContext.evaluateString(scope, script, "engine", 1, null);
            mScope = scope;
        }
        finally
        {
            Context.exit();
        }
        // Runs after mScope is set, because call returns null without a scope; a failure inside
        // engineInit is logged by call and does not stop init.
        call("engineInit", user.toString());
    }

    private void setEvaluator(DYSetEvaluatorMsg msg)
    {
        JSONObject result = callForJson("setEvaluator", msg.getSource(), String.valueOf(msg.getCusEvents()), msg.getShouldOverride());
        DYEvaluatorSet handler = msg.getCompletionHandler();
        // With a null result the handler gets a null id, null variations and false; for example
        // {"evaluatorId":"e1","success":true} gives "e1", null variations and true.
        if (handler != null)
            handler.sendResult(result != null && !result.isNull("evaluatorId") ? result.optString("evaluatorId") : null,
                    result != null ? result.optJSONArray("variations") : null,
                    result != null && result.optBoolean("success"));
    }

    private JSONObject callForJson(String function, Object... args)
    {
        try
        {
            String json = call(function, args);
            // Result text that is not a JSON object throws here, is logged and gives null.
            return json != null ? new JSONObject(json) : null;
        }
        catch (Throwable t)
        {
            DYLogger.e(t, "engine ", function, " failed");
            return null;
        }
    }

    /**
     * Calls an engine function; its result as a string, or null when it gives none or there is no
     * engine.
     */
    private synchronized String call(String function, Object... args)
    {
        if (mScope == null)
            return null;
        Context jsContext = openJsContext();
        try
        {
            Object func = mScope.get(function, mScope);
            // A name that is missing, or is not a function, gives null, so an engine may leave
            // functions out.
            if (!(func instanceof Function))
                return null;
            // The scope serves both as the scope and as the this object of the call.
            Object result = ((Function) func).call(jsContext, mScope, mScope, args);
            // JavaScript undefined and Java null both map to null; numbers and booleans come back
            // as their string forms.
            return (result == null || result instanceof Undefined) ? null : Context.toString(result);
        }
        catch (Throwable t)
        {
            DYLogger.e(t, "engine ", function, " failed");
            return null;
        }
        finally
        {
            Context.exit();
        }
    }

    private static Context openJsContext()
    {
        Context jsContext = Context.enter();
        // Level -1 selects Rhino's interpreter, which Android needs because it cannot load JVM
        // bytecode generated at run time.
        jsContext.setOptimizationLevel(-1);
        // Java strings and numbers handed to the engine then arrive as JavaScript primitives
        // instead of wrapped Java objects.
        jsContext.getWrapFactory().setJavaPrimitiveWrap(false);
        return jsContext;
    }
}
