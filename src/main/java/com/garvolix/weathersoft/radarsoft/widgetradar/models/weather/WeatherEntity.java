/*
 * Holds one forecast answer: its current, hourly and daily parts, plus two values the app sets
 * itself. CheckScreenStateService parses an answer, then stamps updatedTime and addressFormatted
 * before saving it.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.models.weather;

/**
 * A forecast answer (Dark Sky form) plus the time the app stored it and the place's name.
 */
public class WeatherEntity {
    private String timezone;
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    /**
     * Epoch milliseconds of the last save. It is compared with the current time to decide whether
     * the data is more than 15 minutes old.
     */
    private long updatedTime;
    private String addressFormatted;

    public String getTimezone() {
        return timezone;
    }

    /**
     * Hours from UTC, possibly fractional ("5.5").
     */
    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    /**
     * Must be set after parsing, since it records when the app stored the data.
     * CheckScreenStateService passes System.currentTimeMillis() here.
     */
    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
