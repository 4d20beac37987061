/*
 * A closed set of signals posted on the event bus, each constant naming one reaction MainActivity
 * performs.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.models;

/**
 * EventBus payloads posted to MainActivity.
 */
public enum Event {
    CHECK_AUTO_START_MANAGER,
    CURRENT_ADDRESS_CHANGED,
    DARK_BACKGROUND_ENABLE,
    RECREATE_APP,
    OPEN_NAV_MENU
}
