/*
 * Creates the notification channel under the fixed id, only on Android O and later, and looks up
 * app resources by name.
 */
package com.weldevex.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The SDK's one notification channel.
 */
public class DYNotificationHandler
{
    public static final String CHANNEL_ID = "dy_notification_channel";

    public static int getResourceID(String name, String type, Context context)
    {
        // Returns 0 when the app's package has no resource of that name and type.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static void registerNotificationChannel(String name, String description, Context context)
    {
        updateNotificationChannelVars(name, description, context);
    }

    /**
     * Creates the channel, or renames it when it exists.
     */
    public static void updateNotificationChannelVars(String name, String description, Context context)
    {
        // Channels exist only from API 26; below it, or with no context, nothing happens.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        // For an id that already exists, Android updates the name and description instead of
        // adding a second channel.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
