/*
 * Wraps a neovisionaries WebSocket so callers can connect by URL, send text, and receive
 * connection and message events through a DYWebSocketListener. connectAsynchronously replaces any
 * current socket, attaches an adapter, then starts the connection. Each library callback is
 * forwarded by queuing a task on one static single-thread executor, so listener calls run one at a
 * time, in submission order, on that worker thread. Text messages have the start and end marker
 * strings stripped before delivery. sendMessage and disconnect act on whichever socket is current,
 * and do nothing before the first connect.
 */
package com.weldevex.wsclient;

import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.dyutils.threads.DYThreadFactory;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This wrapper class is a simple web socket client implementation that relies on an
 * external web socket library called: neovisionaries.
 */
public class DYWebSocketClient {

    /**
     * Static, so every client instance shares this one worker thread, and callbacks from all
     * clients are serialized together.
     */
    private static ExecutorService sSerialExecutor = Executors.newSingleThreadExecutor(new DYThreadFactory("DYWebSocketClient"));

    //Members
    private WebSocket mWS;
    /**
     * May be null; every forwarded event checks it first, so a null listener simply drops events.
     */
    private DYWebSocketListener mListener;

    public DYWebSocketClient(DYWebSocketListener listener) {
        mListener = listener;
    }

    /**
     * Closes any current socket before replacing it, so an old connection stops delivering events
     * to the same listener. Anything thrown while creating or starting the socket is caught here
     * and reported as a connect error.
     */
    private void createAndConnect(String url) {
        try {

            //Disconnect current socket (if exists), no longer listening to it
            if (mWS != null) {
                // Removing the adapter before disconnecting keeps the replaced socket's close from
                // reaching the listener as a disconnect of the new connection.
                mWS.clearListeners();
            }
            disconnect();

            //Create socket and attach listeners
            mWS = new WebSocketFactory().createSocket(url);
            // Listeners must be attached before connectAsynchronously, or an early connect result
            // could fire with no adapter present.
            createListeners();

            //Connect
            mWS.connectAsynchronously();

        } catch (Throwable throwable) {
            // Failures while creating or starting the socket, such as a URL the factory rejects,
            // go through the same executor as library events, so they keep their order with other
            // callbacks.
            runOnExecutor(new DYRunnable("DYWebSocketClient") {
                @Override
                public void onRun() {
                    if (mListener != null) {
                        mListener.webSocketOnConnectError();
                    }
                }
            });
        }
    }

    private void createListeners() {

        // Uses a local copy so the adapter is attached to the socket just created, even if the
        // field is reassigned meanwhile.
        WebSocket ws = mWS;
        if (ws != null) {

            ws.addListener(new WebSocketAdapter() {

                @Override
                public void onConnectError(WebSocket websocket, final WebSocketException exception) throws Exception {
                    super.onConnectError(websocket, exception);
                    runOnExecutor(new DYRunnable("DYWebSocketClient") {
                        @Override
                        public void onRun() {
                            if (mListener != null) {
                                mListener.webSocketOnConnectError();
                            }
                        }
                    });
                }

                @Override
                public void onConnected(WebSocket websocket, final Map<String, List<String>> headers) throws Exception {
                    super.onConnected(websocket, headers);
                    runOnExecutor(new DYRunnable("DYWebSocketClient") {
                        @Override
                        public void onRun() {
                            if (mListener != null) {
                                mListener.webSocketOnConnected();
                            }
                        }
                    });
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                    super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                    runOnExecutor(new DYRunnable("DYWebSocketClient") {
                        @Override
                        public void onRun() {
                            if (mListener != null) {
                                mListener.webSocketOnDisconnected();
                            }
                        }
                    });
                }

                @Override
                public void onTextMessage(WebSocket websocket, final String message) {
                    runOnExecutor(new DYRunnable("DYWebSocketClient") {
                        @Override
                        public void onRun() {
                            if (mListener != null) {
                                // String.replace removes every occurrence of each marker, wherever
                                // it appears. For example, "<DY_MSG_START>hi<DY_MSG_END>" becomes
                                // "hi", and text with no markers passes through unchanged.
                                String payload = message.replace("<DY_MSG_START>", "").replace("<DY_MSG_END>", "");
                                mListener.webSocketOnTextMessage(payload);
                            }
                        }
                    });
                }

            });

        }

    }

    private void runOnExecutor(DYRunnable runnable) {
        sSerialExecutor.execute(runnable);
    }

    public void connectAsynchronously(String url) {
        createAndConnect(url);
    }

    /**
     * Leaves mWS set, so a later connect can still clear this socket's listeners before replacing
     * it.
     */
    public void disconnect() {
        WebSocket ws = mWS;
        if (ws != null) {
            ws.disconnect();
        }
    }

    /**
     * Before any connect, mWS is null and the message is silently dropped.
     */
    public void sendMessage(String message) {
        WebSocket ws = mWS;
        if (ws != null) {
            ws.sendText(message);
        }
    }

}
