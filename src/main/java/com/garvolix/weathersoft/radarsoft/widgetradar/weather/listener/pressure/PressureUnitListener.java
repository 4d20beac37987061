/*
 * Registered with PressureUnitNotifier and called by its notifyChanged.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.pressure;

public interface PressureUnitListener {
    void onPressureUnitChanged();
}
