/*
 * Registered with DateTimeFormatNotifier, which calls one method per changed format.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.datetime;

public interface DateTimeFormatListener {
    void onTimeFormatChanged();

    void onDateFormatChanged();
}
