/*
 * Read side of the backend scheme, hosts and connector port the SDK connects to.
 */
package com.weldevex.settings;

public interface DYSettingsGetterItf
{
    String getBackendScheme();

    String getRcomHost();

    String getMobileConnectorHost();

    int getMobileConnectorPort();
}
