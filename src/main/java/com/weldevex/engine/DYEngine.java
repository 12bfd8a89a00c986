package com.weldevex.engine;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.weldevex.dyapi.DYApiResults.DYEvaluatorSet;
import com.weldevex.dyapi.DYApiResults.DYLoadSmartObjectResult;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.dyapi.DYApiResults.DYTrackResult;
import com.weldevex.dyapi.enums.DYRcomFilter;
import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dyjshandler.DYJSStorageUtils;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.dyutils.preferences.DYPreferencesHelper;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.dyutils.threads.DYThreadFactory;
import com.weldevex.dyutils.threads.PausableExecutorService;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEventsDispatcher;
import com.weldevex.eventsdispatcher.msgs.DYDelegetaSetEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYGetRecommendationMsg;
import com.weldevex.eventsdispatcher.msgs.DYInitEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYLoadSmartObjectMsg;
import com.weldevex.eventsdispatcher.msgs.DYOptConsentMsg;
import com.weldevex.eventsdispatcher.msgs.DYPageViewEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYProductActivityDataMsg;
import com.weldevex.eventsdispatcher.msgs.DYPushNotifDataMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetAffinitiesMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetEvaluatorMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetUserDataEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackCustomEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackRcomEvent;
import com.weldevex.gestures.DYGestureHandler;
import com.weldevex.http.messages.DYMsgQueueHandler;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.weldevex.listener.DYListenerHandler;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.mobilebridge.DYMobileBridgeHandler;
import com.weldevex.settings.DYSettingsGetterItf;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.smartaction.DYSmartActionHandler;
import com.weldevex.smartobject.DYSmartObjectHandler;
import com.weldevex.state.DYOptConsent;
import com.weldevex.state.DYRecommendationHolder;
import com.weldevex.state.DYState;
import com.weldevex.state.DYStateHandler;
import com.weldevex.state.DYStateItf;
import com.weldevex.ui.DYNotificationHandler;
import com.weldevex.ui.DYUIUtils;
import com.weldevex.userdata.DYInnerUserDataGetterItf;
import com.weldevex.userdata.DYUserDataHandler;
import com.weldevex.userdata.external.DYUserData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.weldevex.dyutils.str.DYStrUtils.buildStr;
import static com.weldevex.eventsdispatcher.DYEvents.*;
import static com.weldevex.settings.DYSettingsHandler.getSettings;
import static com.weldevex.state.DYExperimentsState.DY_READY_LOCAL_CACHE;
import static com.weldevex.state.DYInitState.INIT_FAILED;
import static com.weldevex.userdata.DYUserDataHandler.getInnerUserData;

public class DYEngine extends DYAbstractEventsDispatcher
{
    /**
     * Handler fields are static, so every DYEngine instance shares them. registerHandlers assigns
     * them and each section switch replaces them. They stay null until the first registerHandlers
     * call.
     */
    private static DYListenerHandler       sListenerHandler;
    private static DYSettingsHandler       sSettingsHandler;
    private static DYUserDataHandler       sUserDataHandler;
    private static DYStateHandler          sStateHandler;
    private static DYMsgQueueHandler       sMsgQueueHandler;
    private static DYJSHandler             sJSHandler;
    private static DYMobileBridgeHandler   sMobileBridgeHandler;
    private static DYGestureHandler        sGestureHandler;
    private static DYSmartObjectHandler    sSmartObjectHandler;
    private static DYSmartActionHandler    sSmartActionHandler;
    /**
     * A weak reference, so the engine does not keep the Context alive. Once it is collected, get()
     * returns null, and that null is passed to the notification and request code.
     */
    private static WeakReference<Context>  sContext;
    /**
     * The one dispatcher for the process. Public API calls become event messages posted here,
     * mostly from the executors below.
     */
    private final static DYEventsDispatcher sDispatcher = new DYEventsDispatcher();
    /**
     * Becomes true only after a build or switchSections finishes its setup steps. resetHandlers
     * clears it. While it is false, setCustomSettings only stores settings.
     */
    private static boolean                 sInitialized = false;
    /**
     * Each executor has one worker thread, so tasks on the same executor run in the order they
     * were submitted. setUserData uses sDYEngineExecutor and the other API calls use
     * sDYAPIExecutor, so nothing orders tasks across the two. onEvent resumes both.
     */
    private static final PausableExecutorService  sDYEngineExecutor = new PausableExecutorService(1, new DYThreadFactory("DYEngineExecutor"), true);
    private static final PausableExecutorService  sDYAPIExecutor = new PausableExecutorService(1, new DYThreadFactory("DYAPIs"), true);

    /**
     * Kept statically so settings given before construction are applied by build, and re-applied
     * to new handlers by switchSections.
     */
    private static DYCustomSettings sCustomSettings;

    /**
     * Runs a full build on first start, and when the secret is unchanged or no previous secret is
     * known. Only a different secret after a successful init triggers switchSections. Example:
     * previous "A", new "B", initialized true gives a switch; previous null gives a build.
     */
    public DYEngine(Context context, String secretKey, String previousSecretKey, DYSetSecretResult setSecretCompletionHandler)
    {
        sContext = new WeakReference<>(context);

        DYLogger.w("*** DYApi Ver ", "3.7.8", " initiated ***");
        if (previousSecretKey != null && !secretKey.equals(previousSecretKey) && sInitialized)
            switchSections(secretKey, setSecretCompletionHandler);
        else
            build(secretKey, setSecretCompletionHandler);
    }

    /**
     * Registers the handlers, applies custom hosts and creates the notification channel. Whether
     * or not that succeeds, it then posts DY_INIT_CALLED with the completion handler and starts
     * the dispatcher.
     */
    private void build(String secretKey, DYSetSecretResult setSecretCompletionHandler)
    {
        try
        {
            // Handlers must exist before updateGlobalSettings, which writes through
            // sSettingsHandler.
            registerHandlers(secretKey, null);
            DYLogger.w("finished creating handlers");

            updateGlobalSettings(sCustomSettings);
            registerNotificationChannel();

            // Reached only if every step above succeeded, so sInitialized stays false after a
            // failed build.
            sInitialized = true;
        }
        catch (Throwable e)
        {
            // Failures are reported and converted into an INIT_FAILED state event rather than
            // rethrown, so the constructor still returns normally.
            DYLogger.sendErrorLogMsg(e, "Engine init failed");
            DYLogger.e(e, "DYEngine failed to start");

            // Send DY initialized failed
            DYState state = new DYState();
            state.setInitState(INIT_FAILED);

            // The failure state is posted before the DY_INIT_CALLED event below, so handlers see
            // INIT_FAILED first.
            sDispatcher.onEvent(new DYEventMsgHolder(DY_STATE_CHANGED, new DYStateChangedMsg(state, DYStateChangedMsg.DYStateEnum.INIT_STATE,new JSONObject())));
        }

        // Posted on both the success and failure paths, so the completion handler is always handed
        // to the dispatcher.
        sDispatcher.onEvent(new DYEventMsgHolder(DY_INIT_CALLED, new DYInitEventMsg(setSecretCompletionHandler)));
        sDispatcher.startWorking();
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty. For example, "purchase" returns true,
     * while "" and null return false.
     */
    private boolean checkLegalString(String str)
    {
        return !TextUtils.isEmpty(str);
    }

    public void consentOpt(final boolean shouldOptConsent)
    {
        // No opt-out check here, because this call is the way consent is changed. true maps to
        // OPT_IN and false to OPT_OUT.
        runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask")
        {
            @Override
            public void onRun()
            {
                sDispatcher.onEvent(new DYEventMsgHolder(DY_OPT_CONSENT, new DYOptConsentMsg(shouldOptConsent ? DYOptConsent.OPT_IN : DYOptConsent.OPT_OUT)));
            }
        });
    }

    @Override
    public String getName()
    {
        return "DYEngine";
    }

    /**
     * Runs synchronously on the caller's thread and reads straight from the JS handler, bypassing
     * the executors.
     */
    public JSONArray getUserAudiences()
    {
        return sJSHandler.getAudiences();
    }

    public JSONObject getUserAffinityProfile()
    {
        String sectionID = getInnerUserData().getSectionID();
        String userID    = getInnerUserData().getUserID();

        if (sectionID == null || userID == null)
            return null;

        JSONObject response = null;
        try
        {
            // The future is both the success and error listener. get() either returns the JSON or
            // throws, and the outer catch turns a throw into a null result.
            RequestFuture<JSONObject> jsonObjectRequestFuture = RequestFuture.newFuture();

            DYSettingsGetterItf settings = getSettings();
            String backendScheme = settings.getBackendScheme();
            String restURL       = settings.getRcomHost();
            String serverUrl     = backendScheme + restURL;

            String url = serverUrl + "/userAffinities?sec=" + sectionID + "&uid=" + userID;

            final JsonObjectRequest request = new JsonObjectRequest(url, null, jsonObjectRequestFuture, jsonObjectRequestFuture);
            // Each call creates its own request queue. The finally block stops it even when get()
            // throws.
            RequestQueue requestQueue = Volley.newRequestQueue(DYEngine.getContext());
            requestQueue.add(request);
            // Blocks the calling thread until the request completes. Volley delivers responses on
            // the main thread, so this must be called off the main thread. The queue's threads end
            // with the call.
            try
            {
                response = jsonObjectRequestFuture.get();
            }
            finally
            {
                requestQueue.stop();
            }

            // Logging is guarded separately so that a logging failure cannot discard a response
            // that was already received.
            if (response != null)
                try
                {
                    DYLogger.developer(response.toString());
                }
                catch (Throwable ignore)
                {
                }
        }
        catch (Throwable ignore)
        {
        }
        return response;
    }

    public void getProductActivityData(final JSONArray skus, final JSONArray fields, final String orderId, final boolean groupByUser, final DYProductActivityDataListener productActivityDataListener)
    {
        // The message is built on the caller's thread, so the arguments are captured at call time.
        // There is no opt-out check.
        final DYProductActivityDataMsg msg = new DYProductActivityDataMsg(skus, fields, orderId, groupByUser, productActivityDataListener);

        runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask")
        {
            @Override
            public void onRun()
            {
                sDispatcher.onEvent(new DYEventMsgHolder(DY_PRODUCT_ACTIVITY_DATA, msg));
            }
        });
    }

    public void getRecommendations(final String zoneId, final JSONObject context, final ArrayList<DYRcomFilter> filters, final boolean shouldCacheForTrack, final DYRecommendationListenerItf recommendationListener, final int amount, final int offset, final JSONArray productIdList)
    {
        // When the experiment state is DY_READY_LOCAL_CACHE, no request is queued. The listener is
        // called synchronously on the caller's thread with a null result and the zone id, so the
        // listener must not be null.
        if (DYJSHandler.getInstance().getExpState() != DY_READY_LOCAL_CACHE) {
            runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask")
            {
                @Override
                public void onRun() {
                    sDispatcher.onEvent(new DYEventMsgHolder(DY_GET_RECOMMENDATION, new DYGetRecommendationMsg(zoneId, context, filters, shouldCacheForTrack, recommendationListener, amount, offset, productIdList)));
                }
            });
        }
        else
            recommendationListener.onRecommendationResult(null, zoneId);
    }

    public JSONObject getSmartObjectData(String objectID)
    {
        DYLogger.d(buildStr("getSmartObjectData called Id=", objectID));

        JSONObject ret = null;

        // A null id returns null without asking the smart object handler. The lookup is
        // synchronous.
        if (objectID != null)
        {
            ret = sSmartObjectHandler.getRawSmartObjectData(objectID);
        }

        return ret;
    }

    public Object getSmartVariableValue(String variableName, Object defaultValue)
    {
        DYLogger.d(buildStr("getDynamicVariableValue called variable=", variableName, ", defaultValue=", defaultValue));

        Object ret = null;

        // Falls back to defaultValue both when the name is null and when the handler returns null.
        // Example: an unknown "bannerColor" with default "red" yields "red".
        if (variableName != null)
        {
            ret = sJSHandler.getSmartVariableValue(variableName, defaultValue);
        }

        if (ret == null)
            ret = defaultValue;

        return ret;
    }

    /**
     * Load and display Engagement Platform Smart Object
     *
     * @param objectId      Smart Object ID. Nothing is loaded when null.
     * @param parentView    View (such as FrameLayout or RelativeLayout) to display the SmartObject.
     * @param readyProvider Listener to inform that SmartObject is ready.
     */
    public void loadSmartObject(final String objectId, final View parentView, final String viewTag, final DYLoadSmartObjectResult readyProvider)
    {
        DYLogger.d(buildStr("loadSmartObject called Id=", objectId));

        // A null id queues nothing, so readyProvider is never notified.
        if (objectId != null)
        {
            runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask")
            {
                @Override
                public void onRun()
                {
                    sDispatcher.onEvent(new DYEventMsgHolder(DY_LOAD_SMART_OBJECT, new DYLoadSmartObjectMsg(objectId, parentView, viewTag, readyProvider)));
                }
            });
        }
    }

    public static void setCustomSettings(DYCustomSettings settings)
    {
        // Stored first so that a later build or switchSections can use it. Before initialization
        // that is all that happens. A null value clears the stored settings and makes both updates
        // no-ops.
        sCustomSettings = settings;

        if (sInitialized)
        {
            updateNotificationChannel(settings);
            updateGlobalSettings(settings);
        }
    }

    private static void updateNotificationChannel(DYCustomSettings settings)
    {
        // The channel is updated only when a custom channel name is set. The description may be
        // null.
        if (settings != null)
        {
            String notifName = settings.getNotifChannelName();
            if (notifName != null)
            {
                DYNotificationHandler.updateNotificationChannelVars(notifName, settings.getNotifChannelDescription(), sContext.get());
            }
        }
    }

    /**
     * Requires sSettingsHandler to exist, which is why build calls it only after registerHandlers.
     */
    private static void updateGlobalSettings(DYCustomSettings settings)
    {
        if (settings != null)
        {
            int type = settings.getServerType();

            // Server type 0 selects the EU REST and mobile connector hosts and 1 selects the other
            // pair. Any other type leaves the current hosts unchanged.
            if (type == 0)// EU settings
                {
                    sSettingsHandler.updateRestHost("rest-eu.weldevex.com");
                    sSettingsHandler.updateMobileConnectorHost("mobile-connector-eu.weldevex.com", 54040);
                }
            else
                if (type == 1)
                    {
                        sSettingsHandler.updateRestHost("rest.weldevex.com");
                        sSettingsHandler.updateMobileConnectorHost("mobile-connector.weldevex.com", 54040);
                    }
        }
}

private static void registerNotificationChannel()
{
    // Used when no custom settings or custom channel name exist. The description stays null unless
    // custom settings provide one.
    String notifName        = "Personalized Notification";
    String notifDescription = null;
    if (sCustomSettings != null)
    {
        String channelName = sCustomSettings.getNotifChannelName();
        if (channelName != null)
        {
            notifName = channelName;
        }
        notifDescription = sCustomSettings.getNotifChannelDescription();
    }
    DYNotificationHandler.registerNotificationChannel(notifName, notifDescription, sContext.get());
}

public boolean onTrackEvent(final String eventName, final JSONObject data, final DYTrackResult trackCustomEventCompletionHandler)
{
    // The event is allowed only for a non-empty name and when consent is not OPT_OUT. A null state
    // counts as not opted out.
    boolean allowed = checkLegalString(eventName);

    DYStateItf state = DYStateHandler.getState();
    if (state != null)
        if (state.getOptConsent() == DYOptConsent.OPT_OUT)
            allowed = false;

    if (allowed)
    {
        runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask")
        {
            @Override
            public void onRun()
            {
                sDispatcher.onEvent(new DYEventMsgHolder(DY_TRACK_EVENT_CALLED, new DYTrackCustomEventMsg(eventName, data, trackCustomEventCompletionHandler)));
            }
        });
    }
    else
        if (trackCustomEventCompletionHandler != null)
            trackCustomEventCompletionHandler.sendResult(eventName);

    return allowed;
}

public boolean onTrackPageView(final String pageType, final DYPageContext pageContext, final DYTrackResult trackPageViewCompletionHandler)
{
    boolean allowed = checkLegalString(pageType);

    DYStateItf state = DYStateHandler.getState();
    if (state != null)
        if (state.getOptConsent() == DYOptConsent.OPT_OUT)
            allowed = false;

    if (allowed)
    {
        // The page context is turned into JSON on the caller's thread, before queuing. A null
        // pageContext is sent as null.
        final JSONObject pageContextJSON = (pageContext != null) ? pageContext.getContext() : null;

        runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask")
        {
            @Override
            public void onRun()
            {
                sDispatcher.onEvent(new DYEventMsgHolder(DY_PAGE_VIEW_CALLED, new DYPageViewEventMsg(pageType, pageContextJSON, trackPageViewCompletionHandler)));
            }
        });
    }
    else
        if (trackPageViewCompletionHandler != null)
            trackPageViewCompletionHandler.sendResult(pageType);

    return allowed;
}

/**
 * Returns false only when the user opted out. true means the event was queued, not that it was
 * sent.
 */
public boolean setAffinities(final JSONObject data)
{
    DYStateItf state = DYStateHandler.getState();
    if (state != null)
        if (state.getOptConsent() == DYOptConsent.OPT_OUT)
            return false;

    runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask")
    {
        @Override
        public void onRun()
        {
            sDispatcher.onEvent(new DYEventMsgHolder(DY_SET_AFFINITIES, new DYSetAffinitiesMsg(data)));
        }
    });

    return true;
}

/**
 * Same opt-out gate as setAffinities. The message is built before queuing so id and notify are
 * fixed at call time.
 */
public boolean setPushNotificationId(final String id, final boolean notify)
{
    DYStateItf state = DYStateHandler.getState();
    if (state != null)
        if (state.getOptConsent() == DYOptConsent.OPT_OUT)
            return false;

    final DYPushNotifDataMsg msg = new DYPushNotifDataMsg(id, notify);
    runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask")
    {
        @Override
        public void onRun()
        {
            sDispatcher.onEvent(new DYEventMsgHolder(DY_PUSH_NOTIFICATION_ID, msg));
        }
    });

    return true;
}

/**
 * Returns true only when the data was queued. Opt-out, null userData, and user data whose length
 * is zero all return false.
 */
public boolean setUserData(final DYUserData userData)
{
    boolean initialized = false;

    DYStateItf state = DYStateHandler.getState();
    if (state != null)
        if (state.getOptConsent() == DYOptConsent.OPT_OUT)
            return false;

    if ((userData != null) && (userData.getUserData().length() > 0))
    {
        initialized = true;

        // Scheduled on sDYEngineExecutor rather than sDYAPIExecutor, so it is not ordered against
        // the other API calls.
        sDYEngineExecutor.schedule(new DYRunnable("sDYEngineExecutorTask")
        {
            @Override
            public void onRun()
            {
                // getUserData is called again when the task runs, not at scheduling time.
                sDispatcher.onEvent(new DYEventMsgHolder(DY_SET_USER_DATA, new DYSetUserDataEventMsg(userData.getUserData())));
            }
        });
    }

    return initialized;
}

/**
 * active is captured in the message at call time. Returns false only when the user opted out.
 */
public boolean subscribeToPushNotification(final boolean active)
{
    DYStateItf state = DYStateHandler.getState();
    if (state != null)
        if (state.getOptConsent() == DYOptConsent.OPT_OUT)
            return false;

    final DYPushNotifDataMsg msg = new DYPushNotifDataMsg(active);
    runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask")
    {
        @Override
        public void onRun()
        {
            sDispatcher.onEvent(new DYEventMsgHolder(DY_PUSH_NOTIFICATION_SUBSCRIPTION, msg));
        }
    });

    return true;
}

public void setEvaluator(final String evaluatorSourceCode, final JSONArray cusEvents, final boolean shouldOverride, final DYEvaluatorSet setEvaluatorCompletionHandler)
{
    // No opt-out check. Evaluator code and custom events are forwarded unchanged.
    runOnDYAPIExecutor(new DYRunnable("setEvaluatorCompletionHandler")
    {
        @Override
        public void onRun()
        {
            sDispatcher.onEvent(new DYEventMsgHolder(DY_SET_EVALUATOR, new DYSetEvaluatorMsg(evaluatorSourceCode, cusEvents, shouldOverride, setEvaluatorCompletionHandler)));
        }
    });
}

public boolean initialized()
{
    return sInitialized;
}

/**
 * Prefers the secret held by the current user data handler. It falls back to stored preferences,
 * read through the given context, when getInnerUserData returns null.
 */
public static String getSecret(Context context)
{
    DYInnerUserDataGetterItf userGetter = getInnerUserData();
    return (userGetter != null) ? userGetter.getSecret() : (new DYPreferencesHelper(context)).getSecret();
}

private static void setSecretToPref(String secret)
{
    (new DYPreferencesHelper()).setSecret(secret);
}

/**
 * switchSections uses this to carry the current user id into the newly created user data handler.
 */
private static String getUserId()
{
    DYInnerUserDataGetterItf userGetter = getInnerUserData();
    return (userGetter != null) ? userGetter.getUserID() : (new DYPreferencesHelper()).getUserId();
}

public static void setUserIdToPref(String userId)
{
    (new DYPreferencesHelper()).setUserId(userId);
}

/**
 * Creates fresh handlers and registers them in this fixed order, ending with the engine itself so
 * its onEvent receives dispatched events. userId is null on a first build and the prior user id on
 * a switch.
 */
private void registerHandlers(String secret, String userId)
{
    createListenerHandler();
    sDispatcher.register(sListenerHandler);
    sDispatcher.register(sSettingsHandler = new DYSettingsHandler());
    sDispatcher.register(sStateHandler = new DYStateHandler());
    sDispatcher.register(sUserDataHandler = new DYUserDataHandler(secret, userId));
    sDispatcher.register(sJSHandler = DYJSHandler.getInstance());
    sDispatcher.register(sMsgQueueHandler = new DYMsgQueueHandler());
    sDispatcher.register(sMobileBridgeHandler = new DYMobileBridgeHandler());
    sDispatcher.register(sGestureHandler = new DYGestureHandler());
    sDispatcher.register(sSmartObjectHandler = new DYSmartObjectHandler());
    sDispatcher.register(sSmartActionHandler = new DYSmartActionHandler());
    sDispatcher.register(DYUIUtils.getInstance());
    sDispatcher.register(this);

    // The secret is saved only after every registration succeeded. An exception above leaves the
    // stored secret unchanged.
    setSecretToPref(secret);
}

public void onListenerSet(DYListenerItf listener)
{
    // Posted directly on the caller's thread, not through either executor.
    sDispatcher.onEvent(new DYEventMsgHolder(DY_LISTENER_SET, new DYDelegetaSetEventMsg(listener)));
}

/**
 * On a rebuild, the current delegate is read before the old handler is reset, then passed to the
 * new one, so the app listener survives a section switch.
 */
private void createListenerHandler()
{
    if (sListenerHandler != null)
    {
        DYListenerItf delegate = DYListenerHandler.getListener();

        sListenerHandler.reset();
        sListenerHandler = new DYListenerHandler(delegate);
    }
    else
        sListenerHandler = new DYListenerHandler();
}

private void clearDefaultSharedPreferences()
{
    DYPreferencesHelper preferencesHelper = new DYPreferencesHelper();

    ArrayList<String> preferencesTitles = new ArrayList<>();
    preferencesTitles.add("DYUrlsBackup");
    preferencesTitles.add("DYFileName");

    // Only these two preference keys are removed. Other stored values, such as the secret and user
    // id, stay.
    preferencesHelper.remove(preferencesTitles);
}

private void clearCache()
{
    // Both results are combined only for the log line. A failed clear does not stop the switch.
    boolean filesCacheRes = DYFilePaths.resetDYFiles();
    boolean userDataCacheRes = DYJSStorageUtils.clearData();

    clearDefaultSharedPreferences();

    DYLogger.d("Switch sections, clearCache result: ", filesCacheRes && userDataCacheRes);
}

/**
 * Real impressions use the "PRIMP" event type with the whole product list.
 */
public boolean trackRcomRealImpression(final String widgetId, final String[] products)
{
    return sendRcomEvent("PRIMP",widgetId,products);
}


public boolean trackRcomClick(final String widgetId, final String productId)
{
    // Clicks use "PCLICK". The single product is wrapped in a one-element array so both events
    // share sendRcomEvent.
    return sendRcomEvent("PCLICK", widgetId, new String[]{productId});
}

/**
 * Returns false when the user opted out or when the state holds no recommendation widget for
 * widgetId. The holder's context and recommendations are read when the task runs.
 */
private boolean sendRcomEvent(final String eventType ,final String widgetId, final String[] products)
{
    DYStateItf state = DYStateHandler.getState();

    if (state != null)
        if (state.getOptConsent() == DYOptConsent.OPT_OUT)
            return false;

    final DYRecommendationHolder holder = DYStateHandler.getState() == null ? null : DYStateHandler.getState().getRecommendationWidget(widgetId);
    if (holder != null)
    {
        runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask")
        {
            @Override
            public void onRun()
            {
                sDispatcher.onEvent(new DYEventMsgHolder(DY_TRACK_RCOM_EVENT, new DYTrackRcomEvent(holder.getContext(), widgetId, holder.getRecommendations(), eventType, products)));
            }
        });
        return true;
    }
    return false;
}

/**
 * Track an event for a specific Smart Object.
 * @param objectId Smart Object ID
 * @param eventName name of the event
 */
public void trackSmartObject(final String objectId, final String eventName)
{
    // No opt-out check, and the smart object handler is called directly on the API executor
    // instead of through the dispatcher.
    runOnDYAPIExecutor(new DYRunnable("DYEngine:trackSmartObject"){
        @Override
        public void onRun(){
            sSmartObjectHandler.trackSmartObject(objectId, eventName);
        }
    });
}

/**
 * Every task scheduled here shares the single DYAPIs thread, so they run one at a time in order.
 */
public void runOnDYAPIExecutor(DYRunnable runnable)
{
    sDYAPIExecutor.schedule(runnable);
}

/**
 * Pauses and clears the dispatcher, shuts down the old handlers and clears cached files, data and
 * preferences. It then registers new handlers with the new secret and the previous user id.
 */
public void switchSections(final String secretKey, DYSetSecretResult setSecretCompletionHandler)
{
    try
    {
        // Done first, and startWorking at the end restarts it on both the success and failure
        // paths.
        sDispatcher.pauseAndClear();

        resetHandlers();
        clearCache();

        // getUserId runs after the reset but before the new handlers are registered, so it reads
        // from the state that existed before the switch.
        registerHandlers(secretKey, getUserId());
        sInitialized = true;

        // Re-applies hosts and the notification channel to the newly created handlers.
        // sInitialized must already be true, or setCustomSettings would only store them.
        setCustomSettings(sCustomSettings);
    }
    catch (Throwable e)
    {
        // As in build, the failure becomes an INIT_FAILED state event followed by DY_INIT_CALLED,
        // rather than an exception to the caller.
        DYLogger.sendErrorLogMsg(e, "Engine switch section failed");

        // Send DY initialized failed
        DYState state = new DYState();
        state.setInitState(INIT_FAILED);

        sDispatcher.onEvent(new DYEventMsgHolder(DY_STATE_CHANGED, new DYStateChangedMsg(state, DYStateChangedMsg.DYStateEnum.INIT_STATE, new JSONObject())));
    }

    sDispatcher.onEvent(new DYEventMsgHolder(DY_INIT_CALLED, new DYInitEventMsg(setSecretCompletionHandler)));
    sDispatcher.startWorking();
}

private void resetHandlers()
{
    // Runs only after a successful init. The flag is cleared first, so setCustomSettings only
    // stores values until switchSections sets it again. sSettingsHandler is not shut down here.
    if(sInitialized)
    {
        sInitialized = false;

        sMsgQueueHandler.shutDownNow();
        sListenerHandler.shutDownNow();
        sStateHandler.shutDownNow();
        sUserDataHandler.shutDownNow();
        sMobileBridgeHandler.shutDownNow();
        sJSHandler.shutDownNow();
        sSmartObjectHandler.shutDownNow();
        sSmartActionHandler.shutDownNow();
        // Gesture listeners are unregistered before the gesture handler itself is shut down.
        sGestureHandler.unRegisterListeners();
        sGestureHandler.shutDownNow();
    }
}

public static DYEventsDispatcher getDispatcher()
{
    return sDispatcher;
}

public static Context getContext()
{
    // Returns null once the weakly held Context has been collected. It throws if called before the
    // constructor has stored a context.
    return sContext.get();
}

@Override
public void onEvent(DYEventMsgHolder holder)
{
    // Only DY_ON_EXPERIMENTS_READY is acted on, and every other event is ignored. It resumes both
    // executors so queued API tasks can run.
    if (holder.getEventType() == DY_ON_EXPERIMENTS_READY)
    {
        sDYEngineExecutor.resume();
        sDYAPIExecutor.resume();
     }
}
}
