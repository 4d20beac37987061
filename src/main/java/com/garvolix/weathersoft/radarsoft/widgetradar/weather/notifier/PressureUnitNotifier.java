/*
 * A static registry of PressureUnitListener. A listener is added only once and kept until it is
 * unregistered. notifyChanged calls each listener over a copy, so callbacks may unregister safely
 * mid-loop.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.notifier;

import com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.pressure.PressureUnitListener;

import java.util.ArrayList;
import java.util.List;

public class PressureUnitNotifier {

    private static final List<PressureUnitListener> listeners = new ArrayList<>();

    public static void register(PressureUnitListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(PressureUnitListener listener) {
        listeners.remove(listener);
    }

    public static void notifyChanged() {
        for (PressureUnitListener listener : new ArrayList<>(listeners)) {
            listener.onPressureUnitChanged();
        }
    }
}
