/*
 * A static registry of TemperatureUnitListener. A listener is added only once and kept until it is
 * unregistered. notifyChanged calls onTemperatureUnitChanged on each listener, walking a copy so
 * callbacks may unregister during the loop.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.notifier;

import com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.temperature.TemperatureUnitListener;

import java.util.ArrayList;
import java.util.List;

public class TemperatureUnitNotifier {

    private static final List<TemperatureUnitListener> listeners = new ArrayList<>();

    public static void register(TemperatureUnitListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(TemperatureUnitListener listener) {
        listeners.remove(listener);
    }

    public static void notifyChanged() {
        for (TemperatureUnitListener listener : new ArrayList<>(listeners)) {
            listener.onTemperatureUnitChanged();
        }
    }
}
