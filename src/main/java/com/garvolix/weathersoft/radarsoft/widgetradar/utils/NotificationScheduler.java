package com.garvolix.weathersoft.radarsoft.widgetradar.utils;

import android.content.Context;

// staging skeleton: issue 6 fills it
public class NotificationScheduler {
    public static void schedule(Context context) {
    }

    public static void cancel(Context context) {
    }
}
