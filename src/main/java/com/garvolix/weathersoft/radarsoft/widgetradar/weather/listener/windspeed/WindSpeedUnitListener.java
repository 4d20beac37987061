/*
 * Registered with WindSpeedUnitNotifier and called by its notifyChanged.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.windspeed;

public interface WindSpeedUnitListener {
    void onWindSpeedUnitChanged();
}
