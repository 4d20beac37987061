package com.garvolix.weathersoft.radarsoft.widgetradar.utils;

import android.content.Context;

// staging skeleton: issue 6 fills it
public class NotificationHelper {
    public NotificationHelper(Context context) {
    }

    public boolean isEnabled() {
        return true;
    }

    public static void updateNotification(Context context) {
    }
}
