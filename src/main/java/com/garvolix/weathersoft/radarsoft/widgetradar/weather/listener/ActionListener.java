/*
 * Callbacks by which the lock screen reports unlock start, dismissal and other touches.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener;

/**
 * What the user does on the lock screen.
 */
public interface ActionListener {
    void onUnlockStart();

    void onLockDismissed();

    void onInteraction();
}
