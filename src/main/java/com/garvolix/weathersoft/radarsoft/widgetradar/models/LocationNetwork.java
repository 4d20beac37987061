/*
 * A read-only holder of an IP lookup answer: the fields are private and have getters only, and no
 * constructor or setter assigns them, so they can only be filled by reflection.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.models;

/**
 * The place of the device's IP address, as the backend's IP lookup returns it.
 */
public class LocationNetwork {
    private String city;
    private String country;
    private String country_code;
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
