package com.weldevex.engine;

/**
 * Settings the app gives the SDK: the server type (0 EU, 1 other, any other value keeps the hosts)
 * and the name and description of the SDK's notification channel.
 */
public class DYCustomSettings
{
    private final int mServerType;
    private final String mNotifChannelName;
    private final String mNotifChannelDescription;

    public DYCustomSettings(int serverType, String notifChannelName, String notifChannelDescription)
    {
        mServerType = serverType;
        mNotifChannelName = notifChannelName;
        mNotifChannelDescription = notifChannelDescription;
    }

    public int getServerType()
    {
        return mServerType;
    }

    public String getNotifChannelName()
    {
        return mNotifChannelName;
    }

    public String getNotifChannelDescription()
    {
        return mNotifChannelDescription;
    }
}
