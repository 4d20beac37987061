/*
 * Keeps small values in a private "geo_places" SharedPreferences file, separate from the default
 * one. It stores each GeoPlace as Gson JSON under a key built from its coordinates, plus the raw
 * COUNTRY and FAMOUS_CITIES strings. Writes use apply(), so reads see them at once.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.f;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvolix.weathersoft.radarsoft.widgetradar.models.GeoPlace;
import com.google.gson.Gson;

/**
 * Address names found for coordinates (keyed by "#.####" latitude and longitude), the country of
 * the last IP lookup and the famous cities list.
 */
public class GeoPlaceCache {

    public static final String PREFS = "geo_places";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveGeoPlace(Context context, GeoPlace place) {
        // The key is the concatenated text of the place's latitude and longitude, such as
        // "GEO_52.2297,21.0122". getGeoPlace finds it only when its two strings equal that text
        // exactly.
        prefs(context).edit().putString("GEO_" + place.latitude + "," + place.longitude,
                new Gson().toJson(place)).apply();
    }

    public static GeoPlace getGeoPlace(Context context, String latitude, String longitude) {
        String json = prefs(context).getString("GEO_" + latitude + "," + longitude, null);
        // A missing key returns null without calling Gson.
        return json == null ? null : new Gson().fromJson(json, GeoPlace.class);
    }

    public static void saveCountry(Context context, String country) {
        prefs(context).edit().putString("COUNTRY", country).apply();
    }

    public static void saveFamousCities(Context context, String json) {
        prefs(context).edit().putString("FAMOUS_CITIES", json).apply();
    }
}
