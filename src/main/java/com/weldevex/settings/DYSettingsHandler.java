/*
 * Holds one settings object for the whole process, filled from a properties file on the class path
 * when the class initializes, with defaults for the scheme and the connector port. getSettings
 * returns that same object, and the update methods overwrite its hosts and port in place, so every
 * holder of it sees the new values. The fields are volatile, so a write on one thread is visible
 * to readers on other threads. The handler ignores every event.
 */
package com.weldevex.settings;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;

import java.io.InputStream;
import java.util.Properties;

/**
 * The hosts the SDK talks to. Defaults come from the settings file on the class path; the server
 * type of the custom settings replaces them.
 */
public class DYSettingsHandler extends DYAbstractEventsDispatcher
{
    private static final String SETTINGS_FILE = "com/weldevex/settings/dy_settings.properties";
    private static final Settings sSettings = new Settings();

    private static class Settings implements DYSettingsGetterItf
    {
        private volatile String mBackendScheme;
        private volatile String mRestHost;
        private volatile String mMobileConnectorHost;
        private volatile int mMobileConnectorPort;

        Settings()
        {
            Properties properties = new Properties();
            // Without the resource, load is handed null and throws; the catch logs it and the
            // defaults below still apply, leaving both hosts null.
            try (InputStream in = DYSettingsHandler.class.getClassLoader().getResourceAsStream(SETTINGS_FILE))
            {
                properties.load(in);
            }
            catch (Throwable t)
            {
                DYLogger.e(t, "Failed to read ", SETTINGS_FILE);
            }
            mBackendScheme = properties.getProperty("backendScheme", "https://");
            mRestHost = properties.getProperty("restHost");
            mMobileConnectorHost = properties.getProperty("mobileConnectorHost");
            // Parsed outside the try, so a non-numeric value throws out of the constructor.
            mMobileConnectorPort = Integer.parseInt(properties.getProperty("mobileConnectorPort", "54040"));
        }

        @Override
        public String getBackendScheme()
        {
            return mBackendScheme;
        }

        @Override
        public String getRcomHost()
        {
            return mRestHost;
        }

        @Override
        public String getMobileConnectorHost()
        {
            return mMobileConnectorHost;
        }

        @Override
        public int getMobileConnectorPort()
        {
            return mMobileConnectorPort;
        }
    }

    public static DYSettingsGetterItf getSettings()
    {
        return sSettings;
    }

    public void updateRestHost(String host)
    {
        // Only URLs built after this call use the new host.
        sSettings.mRestHost = host;
    }

    public void updateMobileConnectorHost(String host, int port)
    {
        // Two separate volatile writes, so a reader between them sees the new host with the old
        // port.
        sSettings.mMobileConnectorHost = host;
        sSettings.mMobileConnectorPort = port;
    }

    @Override
    public String getName()
    {
        return "DYSettingsHandler";
    }

    @Override
    public void onEvent(DYEventMsgHolder holder)
    {
    }
}
