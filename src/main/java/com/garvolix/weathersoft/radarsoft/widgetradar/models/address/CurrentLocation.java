/*
 * The top-level wrapper of a geocoding answer's result list.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.models.address;

import java.util.ArrayList;
import java.util.List;

/**
 * A geocoding answer (Google geocoding JSON).
 */
public class CurrentLocation {
    private List<AddressLocation> results;

    /**
     * Never returns null: a missing list becomes a fresh empty list, so callers can iterate it,
     * but anything they add to it is not kept.
     */
    public List<AddressLocation> getResults() {
        return results == null ? new ArrayList<>() : results;
    }
}
