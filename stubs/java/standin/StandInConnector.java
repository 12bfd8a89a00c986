/*
 * Stand-in for the mobile connector, the dev-mode server that devices connect to over WebSocket
 * and that pushes them variations to preview. For tests and the example only: it listens on
 * loopback on the settings' mobileConnectorPort.
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public class StandInConnector extends WebSocketServer {

    private final CountDownLatch mStarted = new CountDownLatch(1);

    private StandInConnector(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Listens on the server's connector port (returns once it does). */
    static StandInConnector start(StandInServer server) throws IOException {
        StandInConnector connector = new StandInConnector(server.connectorPort());
        connector.start();
        try {
            if (!connector.mStarted.await(10, TimeUnit.SECONDS))
                throw new IOException("connector port not bound");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return connector;
    }

    public int devices() {
        return getConnections().size();
    }

    /** Pushes a variation to preview to every connected device, framed as the connector frames messages. */
    public int preview(JSONObject varToPreview) throws Exception {
        broadcast("<DY_MSG_START>" + new JSONObject().put("varToPreview", varToPreview) + "<DY_MSG_END>");
        return devices();
    }

    public int dropDevices() {
        int count = devices();
        for (WebSocket device : getConnections())
            device.close();
        return count;
    }

    void shutDown() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        mStarted.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}
