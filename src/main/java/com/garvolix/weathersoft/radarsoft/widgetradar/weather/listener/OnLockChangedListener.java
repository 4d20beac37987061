/*
 * Reports a lock setting's new checked state, along with a sender string.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener;

public interface OnLockChangedListener {
    void onLockChanged(boolean isChecked, String sender);
}
