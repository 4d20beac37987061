/*
 * Stores and finds places and their weather. getAddressList merges the current place from
 * PreferenceHelper with the saved list from Preference, and getAddressById searches that list by
 * the id getAddressId derives. Weather is kept as Gson JSON in two SharedPreferences files: one
 * entry per address id for the main data, and one per name and request time for hourly data,
 * pruned after a day. Every read that fails to parse is logged and returns null, so callers need
 * only a null check.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvolix.weathersoft.radarsoft.widgetradar.f.GeoPlaceCache;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.FamousCity;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Location;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The address book (current place first, then the saved places) and the weather cache, kept per
 * address id in SharedPreferences files of their own.
 */
public class ApplicationModules {

    private static final String WEATHER_PREFS = "weather_data";
    private static final String HOURLY_PREFS = "hourly_weather_data";
    /**
     * Created lazily under the class lock; it holds only the Gson instance, while the place
     * methods are static.
     */
    private static ApplicationModules instance;
    private final Gson gson = new Gson();

    public static synchronized ApplicationModules getInstance() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /**
     * Name and coordinates, so a place that moved gets a new id; "" for no address.
     */
    public static String getAddressId(Address address) {
        if (address == null) {
            return "";
        }
        // String.valueOf turns a null name into "null" instead of failing.
        String id = String.valueOf(address.getFormatted_address());
        if (address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            Location location = address.getGeometry().getLocation();
            // Locale.US keeps the decimal separator a dot on every device, so ids stay the same
            // across languages; e.g. "Paris" at 48.85661, 2.35222 gives "Paris_48.8566_2.3522".
            id += String.format(Locale.US, "_%.4f_%.4f", location.getLat(), location.getLng());
        }
        return id;
    }

    public static Address getCurrentAddress(Context context) {
        Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                new TypeToken<Address>() {
                }.getType(), context);
        if (address != null) {
            // Marked on every read so callers can tell this place from the saved ones in the
            // merged list.
            address.isCurrentAddress = true;
        }
        return address;
    }

    /**
     * The current place (when current location is on and known) followed by the saved places.
     */
    public static List<Address> getAddressList(Context context) {
        List<Address> list = new ArrayList<>();
        // With current location off, the stored place is skipped but not deleted.
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = getCurrentAddress(context);
            if (current != null) {
                list.add(current);
            }
        }
        List<Address> saved = Preference.getAddressList(context);
        if (saved != null) {
            list.addAll(saved);
        }
        return list;
    }

    /**
     * Finds a place of the address list by its getAddressId value.
     */
    public static Address getAddressById(Context context, String addressId) {
        // Rebuilds the list on every call, reading and parsing preferences each time; the first
        // match wins, so the current place is found ahead of a saved place with the same id.
        for (Address address : getAddressList(context)) {
            // A null addressId matches nothing, since equals(null) is false.
            if (getAddressId(address).equals(addressId)) {
                return address;
            }
        }
        return null;
    }

    public WeatherEntity getWeatherData(Context context, String addressId) {
        return read(context.getSharedPreferences(WEATHER_PREFS, Context.MODE_PRIVATE), addressId);
    }

    public void saveWeatherData(Context context, String addressId, WeatherEntity entity) {
        context.getSharedPreferences(WEATHER_PREFS, Context.MODE_PRIVATE).edit()
                .putString(addressId, gson.toJson(entity)).apply();
    }

    public WeatherEntity getHourlyWeatherData(Context context, long time, String name) {
        // Must use the same name and time the entry was saved with, e.g. name "Paris" and time
        // 3600 give the key "Paris_3600".
        return read(context.getSharedPreferences(HOURLY_PREFS, Context.MODE_PRIVATE), name + "_" + time);
    }

    /**
     * The key is the request's time in seconds, as WeatherFetcher.requestHourlyWeather sends it.
     */
    public void saveHourlyWeatherData(Context context, String key, String name, WeatherEntity entity) {
        // This timestamp, in milliseconds, is what clearOldDataOfHourlyWeather measures age from;
        // it is also set on the caller's object.
        entity.setUpdatedTime(System.currentTimeMillis());
        context.getSharedPreferences(HOURLY_PREFS, Context.MODE_PRIVATE).edit()
                .putString(name + "_" + key, gson.toJson(entity)).apply();
    }

    /**
     * Drops the hourly forecasts stored more than a day ago.
     */
    public void clearOldDataOfHourlyWeather(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(HOURLY_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removals are collected in one editor and applied after the loop, so getAll's map is not
        // disturbed while iterating.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            WeatherEntity entity = read(prefs, entry.getKey());
            // Entries that no longer parse are removed too; the limit is 86,400,000 ms, so an
            // entry saved 25 hours ago goes and one saved 23 hours ago stays.
            if (entity == null || System.currentTimeMillis() - entity.getUpdatedTime() > 24 * 60 * 60 * 1000L) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    /**
     * The cities stored by GeoPlaceCache.saveFamousCities; null when none are stored.
     */
    public List<FamousCity> getFamousCities(Context context) {
        // Reads the file named by GeoPlaceCache.PREFS, so both classes must agree on the
        // FAMOUS_CITIES key.
        String json = context.getSharedPreferences(GeoPlaceCache.PREFS, Context.MODE_PRIVATE).getString("FAMOUS_CITIES", null);
        try {
            return json == null ? null : gson.fromJson(json, new TypeToken<List<FamousCity>>() {
            }.getType());
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    /**
     * Shared by both weather files; a missing key and bad JSON both give null.
     */
    private WeatherEntity read(SharedPreferences prefs, String key) {
        String json = prefs.getString(key, null);
        try {
            return json == null ? null : gson.fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }
}
