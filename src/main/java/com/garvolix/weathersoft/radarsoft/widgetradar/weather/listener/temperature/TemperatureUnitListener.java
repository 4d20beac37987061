/*
 * Registered with TemperatureUnitNotifier, whose notifyChanged calls only
 * onTemperatureUnitChanged.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.temperature;

public interface TemperatureUnitListener {
    void onTemperatureUnitChanged();

    /**
     * Any unit or format changed.
     */
    void onSettingsChanged();
}
