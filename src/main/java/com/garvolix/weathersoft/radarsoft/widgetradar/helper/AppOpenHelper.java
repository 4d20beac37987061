/*
 * Re-arms the daily alarm and refreshes the ongoing notification each time the app opens, but only
 * for the features whose stored flags AppUtils reports as enabled.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.helper;

import android.app.Activity;

import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.utils.NotificationHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.utils.NotificationScheduler;

public class AppOpenHelper {
    /**
     * Re-arms what the user switched on: the daily alarm and the ongoing notification.
     */
    public static void onAppOpened(Activity activity) {
        if (AppUtils.isDailyNotificationEnabled(activity)) {
            NotificationScheduler.schedule(activity);
        }
        // Each feature is checked on its own; with both off, nothing happens.
        if (AppUtils.isOngoingNotificationEnabled(activity)) {
            NotificationHelper.updateNotification(activity);
        }
    }
}
