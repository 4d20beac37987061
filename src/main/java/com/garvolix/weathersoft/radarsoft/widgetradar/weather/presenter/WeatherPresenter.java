/*
 * Holds the WeatherFragment it presents for, which is set once in the constructor.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.presenter;

import com.garvolix.weathersoft.radarsoft.widgetradar.fragments.WeatherFragment;

/**
 * The presenter of a weather screen.
 */
public class WeatherPresenter {

    private final WeatherFragment view;

    public WeatherPresenter(WeatherFragment view) {
        this.view = view;
    }
}
