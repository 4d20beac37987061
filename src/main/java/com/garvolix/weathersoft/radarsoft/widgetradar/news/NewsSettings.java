/*
 * Reads and writes one boolean preference under KEY_NEWS_ENABLED. It defaults to true, so the
 * overlay counts as wanted until the user turns it off.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.news;

import android.content.Context;

import com.utility.SharedPreference;

/**
 * Whether the "today weather news" overlay is wanted; it needs the overlay permission.
 */
public class NewsSettings {

    public static boolean isEnabled(Context context) {
        return SharedPreference.getBoolean(context, "KEY_NEWS_ENABLED", true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        SharedPreference.setBoolean(context, "KEY_NEWS_ENABLED", enabled);
    }
}
