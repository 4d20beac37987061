/*
 * Registered with WeatherConstants.ScreenStateRegistry and called by its notifyScreenOff.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener;

/**
 * Told when the screen goes off.
 */
public interface LockScreenListener {
    void onScreenOff();
}
