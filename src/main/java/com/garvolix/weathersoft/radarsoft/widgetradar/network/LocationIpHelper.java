/*
 * Wraps a single backend request for the device's IP-based place and tracks whether it is still
 * pending. requestLocation raises the flag and hands this object to HttpRequester as its callback.
 * Either outcome clears the flag first and then forwards the type, payload and error data to the
 * caller's callback unchanged.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.network;

import android.content.Context;

import com.garvolix.weathersoft.radarsoft.widgetradar.e.ApiUrls;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.HttpRequester;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestCallback;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestType;

/**
 * The place of the device's IP address, from the backend; the answer reaches the callback as
 * CURRENT_LOCATION_IP.
 */
public class LocationIpHelper implements RequestCallback {

    private final RequestCallback callback;
    /**
     * True from requestLocation until a success or failure arrives; it is read through
     * isRequesting.
     */
    private boolean requesting;

    public LocationIpHelper(RequestCallback callback) {
        this.callback = callback;
    }

    public boolean isRequesting() {
        return requesting;
    }

    public void requestLocation(Context context) {
        // Set before the request starts, so a reply that arrives at once still leaves the flag
        // cleared.
        requesting = true;
        new HttpRequester().requestWithType(ApiUrls.currentLocationIpUrl(), "CURRENT_LOCATION_IP", true,
                this, RequestType.CURRENT_LOCATION_IP);
    }

    @Override
    public void onSuccess(RequestType type, String response, String extra) {
        // Cleared before forwarding, so a callback that starts a new request sees the helper as
        // idle.
        requesting = false;
        callback.onSuccess(type, response, extra);
    }

    @Override
    public void onFailure(RequestType type, int errorCode, String errorMessage) {
        requesting = false;
        callback.onFailure(type, errorCode, errorMessage);
    }
}
