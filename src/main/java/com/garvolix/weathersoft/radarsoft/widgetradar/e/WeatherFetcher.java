/*
 * Builds forecast URLs from coordinates and passes them to one HttpRequester, along with a tag and
 * a RequestType, so the shared RequestCallback can tell the answers apart. fetchWeather uses the
 * fetcher's own type, while requestHourlyWeather always uses WEATHER_REQUEST_HOURLY and marks the
 * fetcher as requesting.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.e;

/**
 * Forecast requests to the backend; the answer reaches the callback with the fetcher's type.
 */
public class WeatherFetcher {

    private final RequestType type;
    private final RequestCallback callback;
    private final HttpRequester requester = new HttpRequester();
    /**
     * Becomes part of the request tag; while it is unset the tag reads type + "__" + index.
     */
    private String addressName = "";
    private boolean requesting;

    public WeatherFetcher(RequestCallback callback) {
        this(RequestType.WEATHER_REQUEST, callback);
    }

    public WeatherFetcher(RequestType type, RequestCallback callback) {
        this.type = type;
        this.callback = callback;
    }

    public void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    public void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    /**
     * The index only marks the request's tag.
     */
    public void fetchWeather(double latitude, double longitude, int index) {
        // With addressName "Paris" and index 2, the tag is the type's string form followed by
        // "_Paris_2".
        requester.requestWithType(ApiUrls.forecastUrl(latitude, longitude),
                type + "_" + addressName + "_" + index, false, callback, type);
    }

    /**
     * The hours of the day of timeSec; the answer carries String.valueOf(timeSec) as its extra.
     */
    public void requestHourlyWeather(double latitude, double longitude, long timeSec) {
        // The flag stays true until a caller clears it through setRequesting; nothing in this
        // class reads it.
        requesting = true;
        requester.requestWithTypeAndExtra(ApiUrls.hourlyForecastUrl(latitude, longitude, timeSec),
                RequestType.WEATHER_REQUEST_HOURLY + "_" + timeSec, false, callback,
                RequestType.WEATHER_REQUEST_HOURLY, String.valueOf(timeSec));
    }
}
