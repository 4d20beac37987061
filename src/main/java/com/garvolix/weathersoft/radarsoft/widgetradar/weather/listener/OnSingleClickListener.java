/*
 * Filters fast repeat clicks: onClick is final and passes a click on to onSingleClick only if a
 * second has passed since the last click that went through. The time comes from elapsedRealtime,
 * which clock changes do not move.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a second click within a second of the first.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {

    private long lastClickTime;

    public abstract void onSingleClick(View v);

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < 1000) {
            return;
        }
        lastClickTime = now;
        onSingleClick(v);
    }
}
