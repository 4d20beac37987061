/*
 * Registered with WeatherConstants.WeatherRegistry and called by its notifyWeatherUpdated.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.events.update;

/**
 * Told when newer weather has been stored.
 */
public interface WeatherUpdateListener {
    void onWeatherUpdated();
}
