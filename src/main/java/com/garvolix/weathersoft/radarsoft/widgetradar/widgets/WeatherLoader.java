/*
 * Picks the place a given widget shows and reads that place's cached forecast through
 * ApplicationModules. getAddress fits the widget's stored index into the current list of places
 * and records both the index and the place id in WidgetAddressStore. The next and previous steps
 * move that stored index around the list. They then create the widget's provider and run onUpdate
 * for that one widget only.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

/**
 * The place a widget shows, out of ApplicationModules.getAddressList, and its cached weather.
 */
public class WeatherLoader {

    /**
     * Null when there is no place; an index past the end of the list (places removed) starts
     * over at the first place. The shown place is stored for the widget.
     */
    public Address getAddress(Context context, int addressIndex, int appWidgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses.isEmpty()) {
            return null;
        }
        // Example: with 2 places, a stored index of 3 or -1 shows place 0, and 0 is what gets
        // saved back.
        int index = addressIndex < 0 || addressIndex >= addresses.size() ? 0 : addressIndex;
        Address address = addresses.get(index);
        WidgetAddressStore.setAddress(context, appWidgetId, index, ApplicationModules.getAddressId(address));
        return address;
    }

    /**
     * The cached forecast, however old; null when none is stored.
     */
    public WeatherEntity getWeather(Context context, Address address) {
        return ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
    }

    public void showNextAddress(Context context, int appWidgetId, Class providerClass) {
        moveAddress(context, appWidgetId, providerClass, 1);
    }

    public void showPreviousAddress(Context context, int appWidgetId, Class providerClass) {
        moveAddress(context, appWidgetId, providerClass, -1);
    }

    /**
     * Steps through the places in a circle, then has the widget's provider redraw it.
     */
    private void moveAddress(Context context, int appWidgetId, Class providerClass, int step) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses.isEmpty()) {
            return;
        }
        int count = addresses.size();
        // Adding count before the second modulo keeps the result non-negative. With 3 places,
        // stepping back from 0 gives ((0 - 1) % 3 + 3) % 3 = 2, and stepping on from 2 gives 0.
        int index = ((WidgetAddressStore.getAddressIndex(context, appWidgetId) + step) % count + count) % count;
        WidgetAddressStore.setAddress(context, appWidgetId, index, ApplicationModules.getAddressId(addresses.get(index)));
        try {
            // The provider is built by reflection, so providerClass needs a public no-argument
            // constructor. A class that is not an AppWidgetProvider, or an update that throws, is
            // only logged.
            AppWidgetProvider provider = (AppWidgetProvider) providerClass.newInstance();
            provider.onUpdate(context, AppWidgetManager.getInstance(context), new int[]{appWidgetId});
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
