package com.garvolix.weathersoft.radarsoft.widgetradar.widgets;

import android.content.Context;

import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;

// staging skeleton: issue 8 fills it
public class WeatherLoader {
    public Address getAddress(Context context, int addressIndex, int appWidgetId) {
        return null;
    }

    public WeatherEntity getWeather(Context context, Address address) {
        return null;
    }

    public void showNextAddress(Context context, int appWidgetId, Class providerClass) {
    }

    public void showPreviousAddress(Context context, int appWidgetId, Class providerClass) {
    }
}
