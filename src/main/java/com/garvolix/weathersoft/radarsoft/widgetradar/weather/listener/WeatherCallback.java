/*
 * Implemented by the host; one method covers both press and release, told apart by the flag.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener;

import android.view.View;

/**
 * A lock-screen control was pressed (selected) or let go; the host acts on the view's id.
 */
public interface WeatherCallback {
    void setViewSelected(View view, boolean selected);
}
