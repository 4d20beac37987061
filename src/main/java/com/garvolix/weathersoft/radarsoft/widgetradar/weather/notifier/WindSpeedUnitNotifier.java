/*
 * A static registry of WindSpeedUnitListener. A listener is added only once and kept until it is
 * unregistered. notifyChanged calls each listener over a copy of the list, so a callback may
 * unregister during the loop.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.notifier;

import com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.windspeed.WindSpeedUnitListener;

import java.util.ArrayList;
import java.util.List;

public class WindSpeedUnitNotifier {

    private static final List<WindSpeedUnitListener> listeners = new ArrayList<>();

    public static void register(WindSpeedUnitListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(WindSpeedUnitListener listener) {
        listeners.remove(listener);
    }

    public static void notifyChanged() {
        for (WindSpeedUnitListener listener : new ArrayList<>(listeners)) {
            listener.onWindSpeedUnitChanged();
        }
    }
}
