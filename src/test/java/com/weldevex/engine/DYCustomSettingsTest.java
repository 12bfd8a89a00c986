package com.weldevex.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.weldevex.dyapi.DYApi;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.ui.DYNotificationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DYCustomSettingsTest {

    private NotificationChannel channel() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSystemService(NotificationManager.class).getNotificationChannel(DYNotificationHandler.CHANNEL_ID);
    }

    @Test
    public void customSettingsRenameTheChannelAndSwitchHosts() {
        DYApi.setContextAndSecret(RuntimeEnvironment.getApplication(), "settings-section", null);
        assertEquals("Personalized Notification", channel().getName());
        String testHost = DYSettingsHandler.getSettings().getRcomHost();

        DYEngine.setCustomSettings(new DYCustomSettings(7, "Deals", "Daily deals"));
        assertEquals("Deals", channel().getName());
        assertEquals("Daily deals", channel().getDescription());
        assertEquals(testHost, DYSettingsHandler.getSettings().getRcomHost());

        DYEngine.setCustomSettings(new DYCustomSettings(0, null, null));
        String euHost = DYSettingsHandler.getSettings().getRcomHost();
        assertTrue(euHost.startsWith("rest-eu."));
        assertEquals("Deals", channel().getName());

        DYEngine.setCustomSettings(new DYCustomSettings(1, null, null));
        assertNotEquals(euHost, DYSettingsHandler.getSettings().getRcomHost());
        assertTrue(DYSettingsHandler.getSettings().getMobileConnectorHost().startsWith("mobile-connector."));
    }
}
