/*
 * Callbacks through which a web socket client reports its connection state and incoming text.
 */
package com.weldevex.wsclient;

public interface DYWebSocketListener
{
    void webSocketOnConnectError();

    void webSocketOnConnected();

    void webSocketOnDisconnected();

    void webSocketOnTextMessage(String message);
}
