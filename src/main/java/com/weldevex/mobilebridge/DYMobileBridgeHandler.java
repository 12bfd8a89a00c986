/*
 * Opens a WebSocket to the mobile connector on each init call and turns what the connector sends
 * into DY_STATE_CHANGED events for the dispatcher. A text message with a varToPreview key becomes
 * DEV_MODE_UPDATED carrying the whole JSON object, and a lost connection becomes
 * DEV_MODE_DISCONNECTED with empty data. The client calls back through the listener methods below.
 * shutDownNow raises a flag before disconnecting so that callbacks from the closing connection
 * dispatch nothing.
 */
package com.weldevex.mobilebridge;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;
import com.weldevex.settings.DYSettingsGetterItf;
import com.weldevex.state.DYStateHandler;
import com.weldevex.wsclient.DYWebSocketClient;
import com.weldevex.wsclient.DYWebSocketListener;

import org.json.JSONObject;

import static com.weldevex.settings.DYSettingsHandler.getSettings;

/**
 * Dev mode: on init the SDK connects to the mobile connector, which pushes variations to preview
 * as {"varToPreview": {...}}. Each reaches the handlers as DEV_MODE_UPDATED; a lost connection as
 * DEV_MODE_DISCONNECTED.
 */
public class DYMobileBridgeHandler extends DYAbstractEventsDispatcher implements DYWebSocketListener
{
    private final DYWebSocketClient mClient = new DYWebSocketClient(this);
    /**
     * Set by shutDownNow: the closed connection of a replaced handler reports nothing.
     */
    private volatile boolean mShutDown;

    @Override
    public String getName()
    {
        return "DYMobileBridgeHandler";
    }

    @Override
    public void onEvent(DYEventMsgHolder holder)
    {
        if (holder.getEventType() == DYEvents.DY_INIT_CALLED)
        {
            DYSettingsGetterItf settings = getSettings();
            mClient.connectAsynchronously("ws://" + settings.getMobileConnectorHost() + ":" + settings.getMobileConnectorPort());
        }
    }

    @Override
    public void shutDownNow()
    {
        // Set before disconnect, so a disconnect callback arriving after this point sends no
        // event.
        mShutDown = true;
        mClient.disconnect();
        super.shutDownNow();
    }

    @Override
    public void webSocketOnConnectError()
    {
        DYLogger.d("mobile connector not reachable");
    }

    @Override
    public void webSocketOnConnected()
    {
        DYLogger.d("mobile connector connected");
    }

    @Override
    public void webSocketOnDisconnected()
    {
        stateChanged(DYStateChangedMsg.DYStateEnum.DEV_MODE_DISCONNECTED, new JSONObject());
    }

    @Override
    public void webSocketOnTextMessage(String message)
    {
        try
        {
            JSONObject json = new JSONObject(message);
            // Messages without varToPreview are dropped without a log; a matching one is passed on
            // whole, not just that key's value.
            if (json.has("varToPreview"))
                stateChanged(DYStateChangedMsg.DYStateEnum.DEV_MODE_UPDATED, json);
        }
        catch (Throwable t)
        {
            // Unparsable text is logged and dropped; the connection stays open.
            DYLogger.e(t, "mobile connector message is not JSON");
        }
    }

    private void stateChanged(DYStateChangedMsg.DYStateEnum stateEnum, JSONObject changeData)
    {
        // Each event carries the state DYStateHandler currently holds, which is null until a
        // DYStateHandler has been constructed.
        if (!mShutDown)
            mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_STATE_CHANGED, new DYStateChangedMsg(DYStateHandler.getState(), stateEnum, changeData)));
    }
}
