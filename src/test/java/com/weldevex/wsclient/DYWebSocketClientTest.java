/*
 * Checks that calling connectAsynchronously again while a socket is connected reports a second
 * "connected" and no disconnect or error from the socket it replaces. The listener appends every
 * callback to a copy-on-write list that the test polls. The client is disconnected and the server
 * stopped in finally, even when an assertion fails.
 */
package com.weldevex.wsclient;

import static org.junit.Assert.assertEquals;

import com.weldevex.testutil.TestWait;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DYWebSocketClientTest {

    @Test
    public void connectingAgainReportsNothingOfTheReplacedSocket() throws Exception {
        StandInServer server = StandInServer.start();
        final List<String> events = new CopyOnWriteArrayList<>();
        DYWebSocketClient client = new DYWebSocketClient(new DYWebSocketListener() {
            public void webSocketOnConnectError() { events.add("connect error"); }
            public void webSocketOnConnected() { events.add("connected"); }
            public void webSocketOnDisconnected() { events.add("disconnected"); }
            public void webSocketOnTextMessage(String message) { events.add(message); }
        });
        try {
            String url = "ws://127.0.0.1:" + server.connectorPort();
            client.connectAsynchronously(url);
            TestWait.until(() -> events.size() == 1);
            client.connectAsynchronously(url);
            // lastIndexOf greater than 0 means a second "connected" arrived after the first.
            TestWait.until(() -> events.lastIndexOf("connected") > 0);
            // Half a second more gives a late event from the replaced socket time to appear before
            // the exact list is compared.
            TestWait.forMillis(500);
            assertEquals(List.of("connected", "connected"), events);
        } finally {
            client.disconnect();
            server.stop();
        }
    }
}
