/*
 * Gives the context back unchanged and reads the configuration's primary locale.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.f;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * The app's language. It follows the device's, so a context needs no change.
 */
public class ContextUtils {

    public static Context wrap(Context context) {
        return context;
    }

    public static Locale getLocale(Resources resources) {
        // From Android 7.0 the configuration holds a locale list whose first entry is the primary
        // one; older versions have the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return resources.getConfiguration().getLocales().get(0);
        }
        return resources.getConfiguration().locale;
    }
}
