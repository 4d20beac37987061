/*
 * A static registry of PrecipitationUnitListener. register adds a listener only once, and
 * unregister drops it. notifyChanged calls each listener over a copy of the list, so a listener
 * may unregister while it is being told.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.notifier;

import com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.precipitation.PrecipitationUnitListener;

import java.util.ArrayList;
import java.util.List;

public class PrecipitationUnitNotifier {

    private static final List<PrecipitationUnitListener> listeners = new ArrayList<>();

    public static void register(PrecipitationUnitListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(PrecipitationUnitListener listener) {
        listeners.remove(listener);
    }

    public static void notifyChanged() {
        for (PrecipitationUnitListener listener : new ArrayList<>(listeners)) {
            listener.onPrecipitationUnitChanged();
        }
    }
}
