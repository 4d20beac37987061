/*
 * A wrapper for the daily list, one DataDay per day; getData returns the stored list itself, not a
 * copy.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.models.weather;

import java.util.ArrayList;

public class Daily {
    private ArrayList<DataDay> data;

    public ArrayList<DataDay> getData() {
        return data;
    }
}
