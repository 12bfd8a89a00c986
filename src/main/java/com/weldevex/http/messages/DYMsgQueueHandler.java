/*
 * Turns dispatcher events into HTTP POSTs through one Volley queue built from the engine's
 * context. Tracking events go through send, while recommendation and product activity events go
 * through request, which returns at once. DYHttpBaseMsg wraps every body and picks the URL from
 * the message type. A failure within one event is logged and ends only that event.
 */
package com.weldevex.http.messages;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.weldevex.dyapi.DYApiResults.DYTrackResult;
import com.weldevex.dyapi.enums.DYRcomFilter;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.msgs.DYGetRecommendationMsg;
import com.weldevex.eventsdispatcher.msgs.DYPageViewEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYProductActivityDataMsg;
import com.weldevex.eventsdispatcher.msgs.DYPushNotifDataMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackCustomEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackRcomEvent;
import com.weldevex.eventsdispatcher.msgs.DYTrackSmartTypeMsg;
import com.weldevex.http.messages.DYHttpBaseMsg.DYHttpMsgType;
import com.weldevex.state.DYRecommendationHolder;
import com.weldevex.state.DYStateHandler;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.weldevex.http.messages.DYHttpBaseMsg.DYHttpMsgType.*;

/**
 * Sends the server what it must get. Tracking messages go out one at a time on this handler's
 * executor, each waiting for its answer, so the server gets them in the order they happened.
 * Recommendations and product activity are requested without waiting; their listeners get the
 * server's JSON (null on failure) on the main thread, where Volley delivers.
 */
public class DYMsgQueueHandler extends DYAbstractEventsDispatcher
{
    /**
     * Serves as both Volley's request timeout and send's wait. One unanswered message holds the
     * executor for up to about 10 s, so five in a row can delay the next one by about 50 s.
     */
    private static final int SEND_TIMEOUT_MS = 10000;

    /**
     * Created when the handler is constructed, so DYEngine.getContext must already return a
     * context by then.
     */
    private final RequestQueue mRequestQueue = Volley.newRequestQueue(DYEngine.getContext());

    @Override
    public String getName()
    {
        return "DYMsgQueueHandler";
    }

    @Override
    public void onEvent(DYEventMsgHolder holder)
    {
        try
        {
            // Each case reads the holder through the getter that matches its event type; events
            // not listed are ignored.
            switch (holder.getEventType())
            {
                case DY_PAGE_VIEW_CALLED:
                    DYPageViewEventMsg pageView = holder.getDYPageViewEventMsg();
                    // putOpt leaves context out when it is null.
                    send(MSG_PAGE_VIEW, new JSONObject().put("pageType", pageView.getUniqueID()).putOpt("context", pageView.getContext()));
                    // Runs once send returns. Because send catches its own failures, the handler
                    // is called whether or not the post got through.
                    sendResult(pageView.getCompletionHandler(), pageView.getUniqueID());
                    break;
                case DY_TRACK_EVENT_CALLED:
                    DYTrackCustomEventMsg event = holder.getDYTrackCustomEventMsg();
                    send(MSG_TRACK_EVENT, new JSONObject().put("name", event.getName()).putOpt("properties", event.getData()));
                    sendResult(event.getCompletionHandler(), event.getName());
                    break;
                // Both smart kinds share one case; the message's own type picks the endpoint and
                // the type name in the body.
                case DY_TRACK_SMART_OBJECT:
                case DY_TRACK_SMART_ACTION:
                    DYTrackSmartTypeMsg smart = holder.getDYTrackSmartTypeMsg();
                    // The engine's log data ({campaignId, varId, type, uid, sec}) is what the
                    // server counts; a smart object list's impression comes without it and
                    // sends nothing.
                    if (smart.getSmartTypeData() != null)
                        send(smart.getMsgType(), smart.getSmartTypeData());
                    break;
                case DY_TRACK_RCOM_EVENT:
                    DYTrackRcomEvent rcom = holder.getDYTrackRcomEvent();
                    // A null products array throws here, so that event goes to the catch and
                    // nothing is sent.
                    send(MSG_TRACK_RCOM, new JSONObject().put("widgetId", rcom.getWidgetId()).put("eventType", rcom.getEventType())
                            .put("products", new JSONArray(Arrays.asList(rcom.getProducts()))).putOpt("context", rcom.getContext()));
                    break;
                case DY_PUSH_NOTIFICATION_ID:
                    DYPushNotifDataMsg push = holder.getDYPushNotifDataMsg();
                    send(MSG_PUSH_NOTIFICATION_ID, new JSONObject().put("id", push.getId()).put("notify", push.getNotify()));
                    break;
                case DY_PUSH_NOTIFICATION_SUBSCRIPTION:
                    // Only active is sent, since the subscription form carries no id.
                    send(MSG_PUSH_SUBSCRIPTION, new JSONObject().put("active", holder.getDYPushNotifDataMsg().getActive()));
                    break;
                case DY_SET_AFFINITIES:
                    send(MSG_SET_AFFINITIES, holder.getDYSetAffinitiesMsg().getData());
                    break;
                case DY_SET_USER_DATA:
                    send(MSG_SET_USER_DATA, holder.getDYSetUserDataEventMsg().getUserData());
                    break;
                case DY_ON_EXCEPTION_HAPPENED:
                    Throwable throwable = holder.getDYErrorLogMsg().getThrowable();
                    // String.valueOf turns a null throwable into the text null instead of
                    // throwing.
                    send(MSG_ERROR_LOG, new JSONObject().put("message", String.valueOf(throwable)).put("stackTrace", DYLogger.getStackTrace(throwable)));
                    break;
                case DY_GET_RECOMMENDATION:
                    // Returns once the request is queued; the answer comes later on the main
                    // thread.
                    getRecommendations(holder.getDYGetRecommendationMsg());
                    break;
                case DY_PRODUCT_ACTIVITY_DATA:
                    getProductActivityData(holder.getDYProductActivityDataMsg());
                    break;
                default:
                    break;
            }
        }
        catch (Throwable t)
        {
            // Not sendErrorLogMsg: a report that fails here would report itself again.
            DYLogger.e(t, "DYMsgQueueHandler failed on ", holder.getEventType());
        }
    }

    @Override
    public void shutDownNow()
    {
        // Stops Volley's dispatching before the executor is shut down, so queued requests go no
        // further.
        mRequestQueue.stop();
        super.shutDownNow();
    }

    private static void sendResult(DYTrackResult completionHandler, String name)
    {
        if (completionHandler != null)
            completionHandler.sendResult(name);
    }

    /**
     * Posts the message and waits for the answer, which keeps the messages in order. A failure
     * is logged and the next message goes on.
     */
    private void send(DYHttpMsgType type, JSONObject data)
    {
        try
        {
            DYHttpBaseMsg msg = new DYHttpBaseMsg(type, data);
            // The future serves as both the success and the error listener, so get returns the
            // answer or throws with the error.
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, msg.getUrl(), msg.toJson(), future, future);
            // One try only: a repeated POST would be counted twice.
            request.setRetryPolicy(new DefaultRetryPolicy(SEND_TIMEOUT_MS, 0, 1f));
            // Must be queued before waiting, or get could only time out.
            mRequestQueue.add(request);
            // Blocks this executor thread. A timeout, error or interruption throws into the catch,
            // and the answer itself is not used.
            future.get(SEND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        catch (Throwable t)
        {
            // The failed message is only logged and is not queued again.
            DYLogger.w("failed to send ", type, ": ", t);
        }
    }

    /** Posts the message; listener gets the answer, or null when the request failed. */
    private void request(final DYHttpMsgType type, JSONObject data, final Response.Listener<JSONObject> listener) throws JSONException
    {
        DYHttpBaseMsg msg = new DYHttpBaseMsg(type, data);
        // Not waited on: Volley runs the request and calls back on the main thread.
        mRequestQueue.add(new JsonObjectRequest(Request.Method.POST, msg.getUrl(), msg.toJson(), listener, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                DYLogger.w("request failed ", type, ": ", error);
                // A failure reaches the listener as a null answer, so every listener must handle
                // null.
                listener.onResponse(null);
            }
        }));
    }

    private void getRecommendations(final DYGetRecommendationMsg msg) throws JSONException
    {
        // A null filter list becomes an empty array, so filters is always in the body.
        JSONArray filters = new JSONArray();
        if (msg.getFilters() != null)
            for (DYRcomFilter filter : msg.getFilters())
                filters.put(filter.toJson());

        // Example: zone z, amount 5, offset 0 and no context give {zoneId: z, filters: [], amount:
        // 5, offset: 0}. context and productIds appear only when they are not null.
        JSONObject data = new JSONObject().put("zoneId", msg.getZoneId()).putOpt("context", msg.getContext()).put("filters", filters)
                .put("amount", msg.getAmount()).put("offset", msg.getOffset()).putOpt("productIds", msg.getProductIdList());

        request(MSG_GET_RECOMMENDATIONS, data, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // Cached before the app hears of it, so the app can track the widget at once.
                if (response != null && msg.getShouldCacheForTrack())
                    DYStateHandler.getState().setRecommendationWidget(response.optString("widgetId"), new DYRecommendationHolder(msg.getContext(), response));
                // The listener gets the zone id back with the answer, which is null on failure.
                // With a null listener, only the cache step runs.
                if (msg.getListener() != null)
                    msg.getListener().onRecommendationResult(response, msg.getZoneId());
            }
        });
    }

    private void getProductActivityData(final DYProductActivityDataMsg msg) throws JSONException
    {
        // Null skus, fields or orderId are left out, while groupByUser is always sent.
        JSONObject data = new JSONObject().putOpt("skus", msg.getSkus()).putOpt("fields", msg.getFields()).putOpt("orderId", msg.getOrderId())
                .put("groupByUser", msg.getGroupByUser());

        request(MSG_PRODUCT_ACTIVITY, data, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // With no listener, the answer is dropped.
                if (msg.getListener() != null)
                    msg.getListener().onProductActivityData(response);
            }
        });
    }
}
