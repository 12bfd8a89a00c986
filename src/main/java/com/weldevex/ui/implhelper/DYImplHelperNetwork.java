/*
 * Sends the helper's requests through one Volley queue shared by all instances and created on
 * first construction from the application context. getData builds the URL from the current
 * settings as scheme, rcom host and path, then posts args as a UTF-8 JSON body. A response body
 * goes to the handler, and a failure is only logged.
 */
package com.weldevex.ui.implhelper;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.settings.DYSettingsGetterItf;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import static com.weldevex.settings.DYSettingsHandler.getSettings;

/**
 * The implementation helper's requests: posts the user's JSON to the validate-events or the
 * audiences endpoint and hands the answer's body on.
 */
public class DYImplHelperNetwork {
    /**
     * Static, so every helper shares one queue; the constructor creates it under the class lock.
     */
    private static RequestQueue sRequestQueue;

    DYImplHelperNetwork(Context context) {
        // The lock makes two helpers constructed at the same time create a single queue.
        synchronized (DYImplHelperNetwork.class) {
            if (sRequestQueue == null)
                sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
    }

    /**
     * handler gets the body; on a failed request it gets nothing and a warning is logged.
     */
    void getData(final JSONObject args, final DYImplBaseAdapter.DY_CALL_TYPE callType, final DYStringParamHandler handler) {
        DYSettingsGetterItf settings = getSettings();
        String path = callType == DYImplBaseAdapter.DY_CALL_TYPE.AUDIENCE_CALL ? "/audiences" : "/validateEvents";
        String url = settings.getBackendScheme() + settings.getRcomHost() + path;

        sRequestQueue.add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                // Volley delivers this on the main thread by default.
                handler.sendResult(body);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // handler is not called on failure, so a caller waiting on it gets nothing.
                DYLogger.w("implementation helper request failed ", callType, ": ", error);
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // Overriding getBody sends the JSON text as the body instead of form parameters.
                return args.toString().getBytes(StandardCharsets.UTF_8);
            }
        });
    }
}
