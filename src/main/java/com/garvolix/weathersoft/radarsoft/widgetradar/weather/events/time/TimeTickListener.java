/*
 * Implemented by listeners registered with WeatherConstants.TimeRegistry for the minute tick.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.events.time;

/**
 * Told once a minute.
 */
public interface TimeTickListener {
    void updateTime();
}
