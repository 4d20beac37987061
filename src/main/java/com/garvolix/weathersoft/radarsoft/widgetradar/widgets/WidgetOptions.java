/*
 * Reads the widget settings from SharedPreference on every call, so a changed setting shows on the
 * next read. Each toggle defaults to true when never stored, and the background alpha defaults to
 * 60 percent. hasWidgets asks AppWidgetManager whether any provider of this package has at least
 * one placed widget. All methods are static and hold no state.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import com.utility.SharedPreference;

/**
 * The widget settings chosen in AppWidgetSettingActivity, for all widgets.
 */
public class WidgetOptions {

    /**
     * True when a widget of one of this app's providers is on a home screen.
     */
    public static boolean hasWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A null manager counts as no widgets, so callers get false rather than an exception.
        if (manager == null) {
            return false;
        }
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            // getInstalledProviders lists the providers of every app, so only this package's
            // providers are counted, and only when they have at least one placed id.
            if (info.provider.getPackageName().equals(context.getPackageName())
                    && manager.getAppWidgetIds(info.provider).length > 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSettingsIconVisible(Context context) {
        // Defaults to true, so the icon shows until the user turns it off.
        return SharedPreference.getBoolean(context, "WIDGET_SETTINGS_ICON", true);
    }

    /**
     * Tapping the date opens the calendar; off, it opens the widget's settings.
     */
    public static boolean isCalendarClickEnabled(Context context) {
        return SharedPreference.getBoolean(context, "WIDGET_CLICK_CALENDAR", true);
    }

    /**
     * Tapping the time opens the alarms; off, it opens the widget's settings.
     */
    public static boolean isAlarmClickEnabled(Context context) {
        return SharedPreference.getBoolean(context, "WIDGET_CLICK_ALARM", true);
    }

    /**
     * 0 (clear) to 1 (the full dark background), stored as a percentage.
     */
    public static float getBackgroundAlpha(Context context) {
        // The stored int is a percentage, and dividing by 100f gives a float: the default 60
        // becomes 0.6 and 25 becomes 0.25. Integer division would give 0 for every value under
        // 100.
        return SharedPreference.getInt(context, "WIDGET_BACKGROUND_ALPHA", 60) / 100f;
    }

    /**
     * Off, the current place is shown as "Current location" instead of its name.
     */
    public static boolean isShowAddressName(Context context) {
        return SharedPreference.getBoolean(context, "WIDGET_SHOW_ADDRESS_NAME", true);
    }
}
