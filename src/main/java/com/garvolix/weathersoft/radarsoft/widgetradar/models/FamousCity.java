/*
 * A plain holder with public fields and no behaviour; latitude and longitude are stored as
 * doubles.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.models;

/**
 * One entry of the Famous_Cities asset.
 */
public class FamousCity {
    public String name;
    public String country;
    public String country_code;
    public double latitude;
    public double longitude;
}
