/*
 * Wraps the default SharedPreferences: the typed getters return false or null for a missing key,
 * and objects travel as Gson JSON text. Every save uses apply(), which updates the in-memory
 * values at once and writes to disk in the background, so a get made right after a save already
 * sees the new value.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.utility.DebugLog;

import java.lang.reflect.Type;

/**
 * The app's settings in the default SharedPreferences; objects are stored as Gson JSON.
 */
public class PreferenceHelper {

    /**
     * getDefaultSharedPreferences always names the same file, so these methods and Preference all
     * share one store.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBooleanSPR(String key, Context context) {
        return prefs(context).getBoolean(key, false);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getStringSPR(String key, Context context) {
        return prefs(context).getString(key, null);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Null when nothing is stored under the key or the stored JSON does not fit the type.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = prefs(context).getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            // Every parse failure is logged and turned into null, so a caller cannot tell bad data
            // from a missing key.
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    public static void saveObjectSPR(Object value, String key, Context context) {
        // A null value is saved as the JSON text "null", which getObjectSPR reads back as null.
        prefs(context).edit().putString(key, new Gson().toJson(value)).apply();
    }
}
