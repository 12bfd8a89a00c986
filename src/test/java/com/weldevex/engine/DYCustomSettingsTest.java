/*
 * Checks DYEngine.setCustomSettings. The notification channel's name and description follow the
 * text values, and the recommendation and mobile-connector hosts follow the first value. The SDK
 * must first be ready and connected to the StandInServer; the recommendation host in use at that
 * point is kept for comparison.
 */
package com.weldevex.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.testutil.TestWait;
import com.weldevex.ui.DYNotificationHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DYCustomSettingsTest {

    private NotificationChannel channel() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSystemService(NotificationManager.class).getNotificationChannel(DYNotificationHandler.CHANNEL_ID);
    }

    @Test
    public void customSettingsRenameTheChannelAndSwitchHosts() throws Exception {
        // The hosts switch only once the SDK is done talking to the stand-in (engine fetched,
        // mobile connector connected), so nothing reaches the hosts it switches to.
        StandInServer server = StandInServer.start();
        List<DYExperimentsState> ready = new CopyOnWriteArrayList<>();
        DYApi.setContextAndSecret(RuntimeEnvironment.getApplication(), "settings-section", new DYSetSecretResult() {
            public void onEnd(DYExperimentsState state) { ready.add(state); }
        });
        // Before any custom settings, the channel has its default name.
        assertEquals("Personalized Notification", channel().getName());
        TestWait.until(() -> !ready.isEmpty() && server.connector().devices() == 1);
        String testHost = DYSettingsHandler.getSettings().getRcomHost();

        // With 7 the channel is renamed and described, and the recommendation host stays the one
        // used with the StandInServer.
        DYEngine.setCustomSettings(new DYCustomSettings(7, "Deals", "Daily deals"));
        assertEquals("Deals", channel().getName());
        assertEquals("Daily deals", channel().getDescription());
        assertEquals(testHost, DYSettingsHandler.getSettings().getRcomHost());

        // Null name and description leave the channel as the previous call set it. Code 0 gives a
        // recommendation host that begins with rest-eu.
        DYEngine.setCustomSettings(new DYCustomSettings(0, null, null));
        String euHost = DYSettingsHandler.getSettings().getRcomHost();
        assertTrue(euHost.startsWith("rest-eu."));
        assertEquals("Deals", channel().getName());

        // Code 1 gives a different recommendation host and a mobile-connector host that begins
        // with mobile-connector.
        DYEngine.setCustomSettings(new DYCustomSettings(1, null, null));
        assertNotEquals(euHost, DYSettingsHandler.getSettings().getRcomHost());
        assertTrue(DYSettingsHandler.getSettings().getMobileConnectorHost().startsWith("mobile-connector."));
    }
}
