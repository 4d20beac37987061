/*
 * A plain holder with public fields; unlike the other location models, its coordinates are
 * strings, and the empty constructor lets it be created before its fields are filled.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.models;

/**
 * Address names found for a pair of coordinates, cached by GeoPlaceCache.
 */
public class GeoPlace {
    public String latitude;
    public String longitude;
    public String full_address_name;
    public String short_address_name;

    public GeoPlace() {
    }
}
