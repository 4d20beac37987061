package com.garvolix.weathersoft.radarsoft.widgetradar.models.weather;

/**
 * The current conditions: a data point of the same form as the hourly ones.
 */
public class Currently extends DataHour {
}
