/*
 * One geocoding result: the components list is read directly as a public field, while the
 * formatted text is readable only through its getter.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.models.address;

import java.util.ArrayList;

/**
 * One result of a geocoding answer.
 */
public class AddressLocation {
    public ArrayList<Components> address_components;
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
