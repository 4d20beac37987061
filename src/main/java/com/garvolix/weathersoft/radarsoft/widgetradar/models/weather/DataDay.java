/*
 * A read-only record of one forecast day. Being Serializable, it can be written with Java
 * serialization, for example as an Intent extra. No setters exist, so its values come only from
 * reflection-based filling.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.models.weather;

import java.io.Serializable;

/**
 * One day of the forecast (Dark Sky form): °F, mph, times in epoch seconds.
 */
public class DataDay implements Serializable {
    private long time;
    private String summary;
    private String icon;
    /**
     * Epoch seconds like time, so they must be multiplied by 1000 for millisecond APIs; for
     * example, 1500000000 becomes 1500000000000 ms.
     */
    private long sunriseTime;
    private long sunsetTime;
    /**
     * Kept as text rather than a number, so it must be parsed before any comparison or arithmetic.
     */
    private String moonPhase;
    private double precipIntensity;
    /**
     * A string, unlike the other measures, so it must be parsed before any arithmetic.
     */
    private String precipProbability;
    private double temperatureMin;
    private double temperatureMax;
    private double windSpeed;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public String getMoonPhase() {
        return moonPhase;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getWindSpeed() {
        return windSpeed;
    }
}
