/*
 * A mutable place model holding the place's text and coordinates, plus two flags that tell the
 * pager which kind of page the entry is.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.models.location;

/**
 * A place: a geocoding result (formatted_address, geometry.location), the current place, or the ad
 * placeholder that keeps the pager's last page.
 */
public class Address {
    /**
     * A public field set directly by callers; it marks the entry as the device's own place.
     */
    public boolean isCurrentAddress;
    private boolean isAdView;
    private String formatted_address;
    private Geometry geometry;

    public Address() {
    }

    /**
     * Leaves geometry unset. An entry built here, such as the ad placeholder with isAdView true,
     * returns null from getGeometry until setGeometry is called.
     */
    public Address(String formattedAddress, boolean isAdView) {
        this.formatted_address = formattedAddress;
        this.isAdView = isAdView;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formattedAddress) {
        this.formatted_address = formattedAddress;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
