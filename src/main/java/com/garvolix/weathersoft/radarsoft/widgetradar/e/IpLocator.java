/*
 * Sends one request to the IP-location endpoint and turns the answer into a country-specific
 * policy URL for the Callback. The lambda passed in execute() ignores the success flag, so the
 * answer data alone decides the URL.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.e;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Finds the privacy policy for the country of the device's IP address. The callback gets "" when
 * the country is not known, and the default policy is opened then.
 */
public class IpLocator {

    public interface Callback {
        void onUrl(String url);
    }

    private final Context context;
    private final Callback callback;

    public IpLocator(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void execute() {
        new HttpRequester().requestWithCallback(ApiUrls.currentLocationIpUrl(), "IP_LOCATOR", true,
                (success, data) -> callback.onUrl(policyUrl(data)));
    }

    private static String policyUrl(Object data) {
        try {
            JsonObject json = new Gson().fromJson((String) data, JsonObject.class);
            // The country_code field is lower-cased with Locale.US, so "PL" gives "pl". Data that
            // is not a String, not JSON, or lacks the field lands in the catch and gives "".
            return "https://privacy.example/policy?country="
                    + json.get("country_code").getAsString().toLowerCase(Locale.US);
        } catch (Exception e) {
            return "";
        }
    }
}
