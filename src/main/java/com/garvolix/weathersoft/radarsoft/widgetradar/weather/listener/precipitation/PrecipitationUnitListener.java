/*
 * Registered with PrecipitationUnitNotifier and called by its notifyChanged.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.precipitation;

public interface PrecipitationUnitListener {
    void onPrecipitationUnitChanged();
}
