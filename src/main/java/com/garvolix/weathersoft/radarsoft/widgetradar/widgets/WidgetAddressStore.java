package com.garvolix.weathersoft.radarsoft.widgetradar.widgets;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;

// staging skeleton: issue 8 fills it
public class WidgetAddressStore {
    public static Collection<String> hourlyNextIds = new ArrayList<>();
    public static Collection<String> dailyNextIds = new ArrayList<>();

    public static void setWidgetTall(Context context, boolean tall) {
    }

    public static int getAddressIndex(Context context, int appWidgetId) {
        return 0;
    }

    public static String getAddressId(Context context, int appWidgetId) {
        return null;
    }

    public static boolean canRefresh(String addressId) {
        return false;
    }

    public static boolean canRequestUpdate(String addressId) {
        return false;
    }

    public static void resetAddress(String addressId) {
    }

    public static void markRefreshing(int appWidgetId, String addressId) {
    }

    public static boolean isRefreshing(int appWidgetId) {
        return false;
    }

    public static void finishRefreshing(String addressId) {
    }

    public static void setRefreshSucceeded(String addressId) {
    }

    public static void setRefreshFailed(String addressId) {
    }
}
