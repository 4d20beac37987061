/*
 * Keeps a static list of DateTimeFormatListener and tells each one of a time-format or date-format
 * change. A listener is added only once however often it registers, and it stays until it is
 * unregistered. Each notify walks a copy of the list, so a listener may unregister during its own
 * call.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.notifier;

import com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.datetime.DateTimeFormatListener;

import java.util.ArrayList;
import java.util.List;

public class DateTimeFormatNotifier {

    private static final List<DateTimeFormatListener> listeners = new ArrayList<>();

    public static void register(DateTimeFormatListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(DateTimeFormatListener listener) {
        listeners.remove(listener);
    }

    public static void notifyTimeFormatChanged() {
        for (DateTimeFormatListener listener : new ArrayList<>(listeners)) {
            listener.onTimeFormatChanged();
        }
    }

    public static void notifyDateFormatChanged() {
        for (DateTimeFormatListener listener : new ArrayList<>(listeners)) {
            listener.onDateFormatChanged();
        }
    }
}
