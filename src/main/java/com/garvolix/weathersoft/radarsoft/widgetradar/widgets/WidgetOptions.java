package com.garvolix.weathersoft.radarsoft.widgetradar.widgets;

import android.content.Context;

// staging skeleton: issue 8 fills it
public class WidgetOptions {
    public static boolean hasWidgets(Context context) {
        return false;
    }

    public static boolean isSettingsIconVisible(Context context) {
        return true;
    }

    public static boolean isCalendarClickEnabled(Context context) {
        return false;
    }

    public static boolean isAlarmClickEnabled(Context context) {
        return false;
    }

    public static float getBackgroundAlpha(Context context) {
        return 1f;
    }

    public static boolean isShowAddressName(Context context) {
        return true;
    }
}
