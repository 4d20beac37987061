/*
 * Lets pager pages be told of pause and resume, with no arguments.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.events.lifecycle;

public interface PagerLifecycleListener {
    void onPause();

    void onResumed();
}
