/*
 * Maps forecast icon codes to background drawables, grouping day, night, overcast with fog and
 * wind, rain with sleet, and snow.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.f;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;

/**
 * The background for a forecast icon code; unknown or empty codes get the default one.
 */
public class WeatherBackgroundMapper {

    public static int getBackground(String icon) {
        // The null check is needed because a switch on a null String throws NullPointerException.
        // An empty code reaches the default case.
        if (icon == null) {
            return R.drawable.bg1;
        }
        switch (icon) {
            case "clear-day":
            case "partly-cloudy-day":
                return R.drawable.bg_clear_day;
            case "clear-night":
            case "partly-cloudy-night":
                return R.drawable.bg_clear_night;
            case "cloudy":
            case "fog":
            case "wind":
                return R.drawable.bg_cloudy;
            case "rain":
            // Here sleet shares the rain background, while AppUtils.getWeatherIconResource gives
            // sleet the snow icon.
            case "sleet":
                return R.drawable.bg_rain;
            case "snow":
                return R.drawable.bg_snow;
            default:
                return R.drawable.bg1;
        }
    }
}
