/*
 * A component's name plus the type tags that classify it; one component can carry several types.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.models.address;

import java.util.List;

/**
 * One address component of a geocoding result, e.g. a locality or a country.
 */
public class Components {
    public String long_name;
    public List<String> types;
}
