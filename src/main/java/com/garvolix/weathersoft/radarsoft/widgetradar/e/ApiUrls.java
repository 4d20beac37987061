/*
 * Builds GET URLs for one proxy endpoint, except ipFindUrl, which returns a direct service URL.
 * Each proxy method writes a small query with a version, a numeric type, the app id and the
 * upstream service URL as `request`. It passes that whole query through AppUtils.encodeParams and
 * appends the result as the single `param` value of AppConfig.apiHost + "/api.php". The type codes
 * are 1 for IP location, 4 for geocoding in both directions, 2 for the forecast and 5 for the
 * forecast with a time. Each method logs the plain query before it is encoded.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.e;

import com.garvolix.weathersoft.radarsoft.widgetradar.AppConfig;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.utility.DebugLog;

import java.text.DecimalFormat;

public class ApiUrls {

    /**
     * Does not use the proxy or encodeParams; authKey is appended exactly as given.
     */
    public static String ipFindUrl(String authKey) {
        return "https://ipfind.co/me?auth=" + authKey;
    }

    public static String currentLocationIpUrl() {
        String url = "version=1"
                + "&" + "type=1"
                + "&app_id=" + "com.garvolix.weathersoft.radarsoft.widgetradar"
                + "&request=" + "https://ipfind.co/me?auth=TOH_KEY";
        // The nested request URL carries its own '?' and '&key=', so the whole string goes out as
        // one encoded value rather than as separate outer parameters.
        String service_params = AppUtils.encodeParams(url);
        DebugLog.logd("URL: " + url);
        // trim strips whitespace at either end of the joined host, path and encoded value.
        return (AppConfig.apiHost + "/api.php?" + "param=" + service_params).trim();
    }

    public static String reverseGeocodeUrl(double oLatitude, double oLongitude) {
        DecimalFormat df = new DecimalFormat("#.####");
        // The formatted values are not used; the raw coordinates go into the request
        df.format(oLatitude).replaceAll("\\,", ".");
        df.format(oLongitude).replaceAll("\\,", ".");

        String url = "version=1"
                + "&" + "type=4"
                + "&app_id=" + "com.garvolix.weathersoft.radarsoft.widgetradar"
                + "&request=" + "https://maps.googleapis.com/maps/api/geocode/json?" + "latlng=" + oLatitude + "," + oLongitude + "&key=TOH_KEY";
        String service_params = AppUtils.encodeParams(url);
        DebugLog.logd("URL: " + url);
        return (AppConfig.apiHost + "/api.php?" + "param=" + service_params).trim();
    }

    public static String geocodeAddressUrl(String address) {
        String url = "version=1"
                + "&" + "type=4"
                + "&app_id=" + "com.garvolix.weathersoft.radarsoft.widgetradar"
                + "&request=" + "https://maps.googleapis.com/maps/api/geocode/json?" + "address=" + AppUtils.encodeUrl(address) + "&key=TOH_KEY";
        String service_params = AppUtils.encodeParams(url);
        DebugLog.logd("URL: " + url);
        return (AppConfig.apiHost + "/api.php?" + "param=" + service_params).trim();
    }

    public static String forecastUrl(double oLatitude, double oLongitude) {

        DecimalFormat df = new DecimalFormat("#.00");
        // The formatted values are not used; the raw coordinates go into the request
        df.format(oLatitude).replaceAll("\\,", ".");
        df.format(oLongitude).replaceAll("\\,", ".");


        String url = "version=1"
                + "&" + "type=2"
                + "&app_id=" + "com.garvolix.weathersoft.radarsoft.widgetradar"
                + "&request=" + "https://api.forecast.io/forecast/" + "TOH_KEY" + "/" + oLatitude + "," + oLongitude;
        String service_params = AppUtils.encodeParams(url);
        DebugLog.logd("URL: " + url);
        return (AppConfig.apiHost + "/api.php?" + "param=" + service_params).trim();
    }


    /**
     * Same as forecastUrl, but uses type 5 and adds oTime as a third comma-separated value after
     * the coordinates.
     */
    public static String hourlyForecastUrl(double oLatitude, double oLongitude, long oTime) {

        String url = "version=1"
                + "&" + "type=5"
                + "&app_id=" + "com.garvolix.weathersoft.radarsoft.widgetradar"
                + "&request=" + "https://api.forecast.io/forecast/" + "TOH_KEY" + "/" + oLatitude + "," + oLongitude + "," + oTime;
        String service_params = AppUtils.encodeParams(url);
        DebugLog.logd("URL: " + url);
        return (AppConfig.apiHost + "/api.php?" + "param=" + service_params).trim();
    }
}
