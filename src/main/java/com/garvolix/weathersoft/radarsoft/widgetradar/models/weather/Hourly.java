/*
 * Wraps a list of hourly data points; getData returns the list itself, not a copy.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.models.weather;

import java.util.ArrayList;

public class Hourly {
    private ArrayList<DataHour> data;

    public ArrayList<DataHour> getData() {
        return data;
    }
}
