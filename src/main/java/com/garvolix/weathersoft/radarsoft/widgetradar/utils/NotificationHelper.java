/*
 * Keeps a context for notification checks and provides a static shortcut that restarts the ongoing
 * notification service with an empty intent.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.garvolix.weathersoft.radarsoft.widgetradar.service.OngoingNotificationService;

public class NotificationHelper {
    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Whether the user allows this app's notifications.
     */
    public boolean isEnabled() {
        // Reflects the user's app-level notification switch, read fresh on every call.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Redraws the ongoing notification; the service removes it when the setting is off.
     */
    public static void updateNotification(Context context) {
        // The empty Intent carries no action or extras, unlike the refresh intent ClockReceiver
        // forwards; the service decides what to draw.
        OngoingNotificationService.start(context, new Intent());
    }
}
