/*
 * Tags each request, so one shared RequestCallback can tell which reply it received.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.e;

public enum RequestType {

    ADDRESS_DETAILS,
    WEATHER_REQUEST,
    WEATHER_REQUEST_HOURLY,
    LOCATION_REQUEST,
    CURRENT_LOCATION_IP,
    LOCK_WEATHER,
    NOTIFI_WEATHER,
    WIDGET_WEATHER,
    NOTIFI_TEMP_WEATHER,

}
