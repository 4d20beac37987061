/*
 * Stand-in for the maker's utility library (com.utility), which is not served: connectivity,
 * toasts and date formatting.
 */
package com.utility;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilsLib {

    public static boolean isNetworkConnect(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Formats the time in the device zone; an empty or invalid pattern gives the system date.
     */
    public static String getDateTime(long millis, String pattern) {
        try {
            if (pattern != null && !pattern.isEmpty()) {
                return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
            }
        } catch (IllegalArgumentException e) {
            DebugLog.loge(e);
        }
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(new Date(millis));
    }

    /**
     * Logs uncaught exceptions before handing them to the default handler.
     */
    public static void preventCrashError(Activity activity) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous != null && previous.getClass().getName().startsWith(UtilsLib.class.getName())) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            DebugLog.loge(throwable);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }
}
