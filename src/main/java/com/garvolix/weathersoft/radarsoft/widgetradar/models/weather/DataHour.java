/*
 * A read-only forecast data point whose fields are filled by reflection. Currently reuses this
 * same shape for the present conditions. Being Serializable, a point can be passed whole with Java
 * serialization.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.models.weather;

import java.io.Serializable;

/**
 * One forecast data point (Dark Sky form): °F, mph, hPa, inches per hour, fractions 0..1.
 */
public class DataHour implements Serializable {
    private long time;
    private String summary;
    private String icon;
    private double precipIntensity;
    /**
     * Stored as text, so it must be parsed to a number before it is scaled to a percent; for
     * example, "0.4" becomes 40 %.
     */
    private String precipProbability;
    private String precipType;
    private double temperature;
    /**
     * The felt temperature, in the same °F as temperature, so the same unit conversion applies to
     * both.
     */
    private double apparentTemperature;
    private double dewPoint;
    /**
     * A fraction, so it is multiplied by 100 for display; for example, 0.65 is shown as 65 %.
     */
    private double humidity;
    /**
     * In hPa, so other pressure units need conversion; for example, 1013.25 hPa is about 29.92
     * inHg or 760 mmHg.
     */
    private double pressure;
    private double windSpeed;
    /**
     * Kept as text, so it must be parsed before it can be turned into a compass direction.
     */
    private String windBearing;
    /**
     * A fraction from 0 to 1; for example, 0.3 means 30 % of the sky is covered.
     */
    private double cloudCover;
    private double uvIndex;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public String getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getUvIndex() {
        return uvIndex;
    }
}
