package com.garvolix.weathersoft.radarsoft.widgetradar.helper;

import android.app.Activity;

// staging skeleton: issue 6 fills it
public class AppOpenHelper {
    public static void onAppOpened(Activity activity) {
    }
}
