// Stand-in for the app's backend (api.php), used by tests and the README start.
// It answers the app's requests with computed data; it rebuilds no weather service.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ApiServer {
    private static final Gson GSON = new Gson();
    private static final long NEW_MOON_2000 = 947182440L; // 2000-01-06 18:14 UTC
    private static final double LUNATION_DAYS = 29.530588;

    /** One entry of the Famous_Cities asset (field names follow its JSON). */
    private static final class City {
        String name, country, country_code;
        double latitude, longitude;
    }

    private final JsonObject home = new JsonObject();
    private final List<City> cities;
    private final AtomicInteger requestCount = new AtomicInteger();
    private HttpServer server;
    private ExecutorService executor;

    public ApiServer(String city, String country, String countryCode, double latitude, double longitude,
                     File famousCitiesFile) {
        home.addProperty("city", city);
        home.addProperty("country", country);
        home.addProperty("country_code", countryCode);
        home.addProperty("latitude", latitude);
        home.addProperty("longitude", longitude);
        try {
            String json = new String(Files.readAllBytes(famousCitiesFile.toPath()), StandardCharsets.UTF_8);
            cities = Arrays.asList(GSON.fromJson(json, City[].class));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int getRequestCount() {
        return requestCount.get();
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!"/api.php".equals(ex.getRequestURI().getPath())) {
            send(ex, 404, "not found");
            return;
        }
        requestCount.incrementAndGet();
        String body;
        try {
            body = Base64.getUrlEncoder().encodeToString(answer(ex.getRequestURI().getRawQuery()).toString()
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | IndexOutOfBoundsException | UnsupportedEncodingException e) {
            send(ex, 400, "bad request: " + e.getMessage());
            return;
        }
        send(ex, 200, body);
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Decodes param=<url-safe Base64 of "version=1&type=N&app_id=..&request=<inner url>"> and dispatches on type. */
    private JsonObject answer(String rawQuery) throws UnsupportedEncodingException {
        String param = queryValues(rawQuery, false).get("param");
        if (param == null) throw new IllegalArgumentException("missing param");
        String query = new String(Base64.getUrlDecoder().decode(param), StandardCharsets.UTF_8);
        int requestAt = query.indexOf("request=");
        if (requestAt < 0) throw new IllegalArgumentException("missing request");
        String inner = query.substring(requestAt + "request=".length());
        String type = queryValues(query.substring(0, requestAt), false).get("type");
        if ("1".equals(type)) return home;
        if ("4".equals(type)) return geocode(inner);
        if ("2".equals(type) || "5".equals(type)) return forecast(inner, System.currentTimeMillis() / 1000);
        throw new IllegalArgumentException("unknown type " + type);
    }

    private static Map<String, String> queryValues(String query, boolean decode) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<String, String>();
        if (query == null) return values;
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq <= 0) continue;
            String v = kv.substring(eq + 1);
            values.put(kv.substring(0, eq), decode ? URLDecoder.decode(v, "UTF-8") : v);
        }
        return values;
    }

    // ---- type 4: geocoding over the famous cities ----

    private JsonObject geocode(String url) throws UnsupportedEncodingException {
        int qm = url.indexOf('?');
        Map<String, String> q = queryValues(qm < 0 ? "" : url.substring(qm + 1), true);
        JsonArray results = new JsonArray();
        // Only a case-insensitive substring of a famous city's name matches, so any other address
        // gives an empty results array; the Google Geocoding API, whose response shape this
        // follows, resolves arbitrary addresses.
        if (q.containsKey("address")) {
            String needle = q.get("address").trim().toLowerCase(Locale.ROOT);
            for (City c : cities) {
                if (!needle.isEmpty() && c.name.toLowerCase(Locale.ROOT).contains(needle)) results.add(place(c));
            }
        } else if (q.containsKey("latlng")) {
            String[] p = q.get("latlng").split(",");
            double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
            // The reverse lookup always answers with the single nearest famous city, however far
            // away it is, where the Google Geocoding API returns the address found at the given
            // point.
            if (!cities.isEmpty()) results.add(place(Collections.min(cities,
                    Comparator.comparingDouble(c -> distanceKm(lat, lng, c.latitude, c.longitude)))));
        } else {
            throw new IllegalArgumentException("geocode needs address or latlng");
        }
        JsonObject out = new JsonObject();
        out.add("results", results);
        return out;
    }

    private static JsonObject place(City c) {
        JsonArray components = new JsonArray();
        components.add(component(c.name, "locality"));
        components.add(component(c.name, "administrative_area_level_1"));
        components.add(component(c.country, "country"));
        JsonObject location = new JsonObject();
        location.addProperty("lat", c.latitude);
        location.addProperty("lng", c.longitude);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject result = new JsonObject();
        result.add("address_components", components);
        result.addProperty("formatted_address", c.name + ", " + c.country);
        result.add("geometry", geometry);
        return result;
    }

    private static JsonObject component(String longName, String type) {
        JsonObject o = new JsonObject();
        o.addProperty("long_name", longName);
        o.add("types", GSON.toJsonTree(new String[] {type, "political"}));
        return o;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = sq(Math.sin(dLat / 2))
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sq(Math.sin(dLng / 2));
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // ---- types 2 and 5: Dark Sky-shaped forecast from a deterministic climate formula ----

    /** url ends in /forecast/KEY/lat,lng or /forecast/KEY/lat,lng,unixSeconds. */
    static JsonObject forecast(String url, long now) {
        if (!url.contains("/forecast/")) throw new IllegalArgumentException("not a forecast request");
        String tail = url.substring(url.lastIndexOf('/') + 1).split("\\?")[0];
        String[] p = tail.split(",");
        double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
        if (Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new IllegalArgumentException("bad coordinates");
        // With a time in the path, Dark Sky's time-machine request returned the hours of that one
        // day and a single daily entry; here the 48 hours and 8 days are built forward from that
        // instant, exactly as for a plain forecast.
        long t = p.length > 2 ? Long.parseLong(p[2].trim()) : now;
        long offset = Math.round(lng / 15);

        JsonArray hours = new JsonArray();
        long firstHour = t - Math.floorMod(t, 3600L);
        for (int i = 0; i < 48; i++) hours.add(point(lat, lng, firstHour + i * 3600L));
        JsonArray days = new JsonArray();
        long midnight = t - Math.floorMod(t + offset * 3600, 86400L);
        for (int i = 0; i < 8; i++) days.add(day(lat, lng, midnight + i * 86400L, offset));

        JsonObject out = new JsonObject();
        out.addProperty("timezone", "Etc/GMT" + (offset > 0 ? "-" + offset : offset < 0 ? "+" + (-offset) : ""));
        out.addProperty("offset", String.valueOf(offset));
        out.add("currently", point(lat, lng, t));
        out.add("hourly", block(hours));
        out.add("daily", block(days));
        return out;
    }

    /** Weather at one instant: seasonal mean + daily cycle + smooth "weather systems" in lat, lng and time. */
    private static JsonObject point(double lat, double lng, long t) {
        double hours = t / 3600.0, absLat = Math.abs(lat), doy = dayOfYear(t);
        double summer = -Math.cos(2 * Math.PI * (doy - 15) / 365.2425) * (lat < 0 ? -1 : 1); // +1 mid-summer
        double solarHour = ((hours + lng / 15) % 24 + 24) % 24;
        double cycle = solarHour >= 5 && solarHour < 15 ? -Math.cos(Math.PI * (solarHour - 5) / 10)
                : Math.cos(Math.PI * (((solarHour - 15) % 24 + 24) % 24) / 14); // -1 at 5am, +1 at 3pm
        double w = 0.55 * Math.sin(lat * 0.37 + lng * 0.21 + hours / 37) + 0.45 * Math.sin(lat * 0.13 - lng * 0.29 + hours / 23 + 1.3);
        double desert = Math.exp(-sq((absLat - 25) / 8)); // dry, warm subtropical belt
        double cloud = clamp(0.45 + 0.65 * w - 0.3 * desert);
        double tempC = 36 * Math.cos(Math.toRadians(lat)) - 11 + 4 * desert + 0.18 * absLat * summer
                + 4.5 * (1 - 0.5 * cloud) * cycle + 2.5 * Math.sin(lng * 0.3 + hours / 53);
        double tempF = tempC * 9 / 5 + 32;
        double prob = clamp((cloud - 0.75) / 0.2), intensity = 0.15 * prob * prob;
        double humidity = clamp(0.45 + 0.3 * cloud - 0.12 * cycle + 0.08 * Math.sin(lng * 0.2 + hours / 31));
        double wind = 3 + 9 * (1 + Math.sin(lat * 0.5 + lng * 0.7 + hours / 17)) * (0.6 + 0.4 * cloud) + 4 * cloud;
        double sinElev = sinSunElevation(lat, doy, solarHour);

        JsonObject d = new JsonObject();
        d.addProperty("time", t);
        describe(d, cloud, prob, intensity, tempF, humidity, wind, sinElev > -0.0145);
        d.addProperty("precipIntensity", round(intensity, 4));
        d.addProperty("precipProbability", round(prob, 2));
        if (prob > 0) d.addProperty("precipType", tempF <= 34 ? "snow" : "rain");
        d.addProperty("temperature", round(tempF, 2));
        d.addProperty("apparentTemperature", round(apparent(tempF, wind, humidity), 2));
        d.addProperty("dewPoint", round(dewPointF(tempC, humidity), 2));
        d.addProperty("humidity", round(humidity, 2));
        d.addProperty("pressure", round(1013 + 14 * (0.5 - cloud) + 3 * Math.sin(hours / 11), 1));
        d.addProperty("windSpeed", round(wind, 2));
        d.addProperty("windBearing", Math.round(((200 + 120 * Math.sin(lng * 0.4 + hours / 29)) % 360 + 360) % 360));
        d.addProperty("cloudCover", round(cloud, 2));
        d.addProperty("uvIndex", Math.round(12 * Math.pow(Math.max(0, sinElev), 1.2) * (1 - 0.6 * cloud)));
        return d;
    }

    /** One local day (from local midnight), aggregated from its 24 hourly points. */
    private static JsonObject day(double lat, double lng, long midnight, long offset) {
        List<JsonObject> h = new ArrayList<JsonObject>();
        for (int i = 0; i < 24; i++) h.add(point(lat, lng, midnight + i * 3600L));
        double tMin = stat(h, "temperature", -1), tMax = stat(h, "temperature", 1), prob = stat(h, "precipProbability", 1);
        double intensity = stat(h, "precipIntensity", 0), tempAvg = stat(h, "temperature", 0);
        // Sunrise/sunset: hour angle at which the sun is 0.833 degrees below the horizon (clamped for polar day/night).
        double phi = Math.toRadians(lat), decl = declination(dayOfYear(midnight + 43200));
        double cosH0 = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(decl)) / Math.max(1e-9, Math.cos(phi) * Math.cos(decl));
        double h0Hours = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH0)))) / 15;
        double noon = midnight + offset * 3600 + (12 - lng / 15) * 3600;
        double lunations = (midnight - NEW_MOON_2000) / 86400.0 / LUNATION_DAYS;

        JsonObject d = new JsonObject();
        d.addProperty("time", midnight);
        describe(d, stat(h, "cloudCover", 0), prob, intensity, tempAvg, stat(h, "humidity", 0), stat(h, "windSpeed", 0), true);
        d.addProperty("sunriseTime", Math.round(noon - h0Hours * 3600));
        d.addProperty("sunsetTime", Math.round(noon + h0Hours * 3600));
        d.addProperty("moonPhase", round(lunations - Math.floor(lunations), 2));
        d.addProperty("precipIntensity", round(intensity, 4));
        d.addProperty("precipProbability", prob);
        d.addProperty("temperatureMin", tMin);
        d.addProperty("temperatureMax", tMax);
        d.addProperty("windSpeed", round(stat(h, "windSpeed", 0), 2));
        return d;
    }

    /** Minimum (mode -1), mean (0) or maximum (1) of one field over the points. */
    private static double stat(List<JsonObject> points, String key, int mode) {
        double acc = mode == 0 ? 0 : points.get(0).get(key).getAsDouble();
        for (JsonObject p : points) {
            double v = p.get(key).getAsDouble();
            acc = mode == 0 ? acc + v / points.size() : mode < 0 ? Math.min(acc, v) : Math.max(acc, v);
        }
        return acc;
    }

    /** Day of year from unix seconds (mean Gregorian year counted from 1970-01-01; off by under a day). */
    private static double dayOfYear(long t) {
        return Math.floorMod(t, 31556952L) / 86400.0;
    }

    private static double declination(double doy) {
        return Math.toRadians(23.44 * Math.sin(2 * Math.PI * (doy - 80) / 365.2425));
    }

    /** Sine of the sun's elevation for a latitude, day of year and local solar hour. */
    private static double sinSunElevation(double lat, double doy, double solarHour) {
        double decl = declination(doy), phi = Math.toRadians(lat);
        return Math.sin(phi) * Math.sin(decl) + Math.cos(phi) * Math.cos(decl) * Math.cos(Math.toRadians(15 * (solarHour - 12)));
    }

    /** Adds summary and icon: precipitation first, then humidity, then cloud cover; strong wind overrides the icon. */
    private static void describe(JsonObject d, double cloud, double prob, double intensity, double tempF,
                                 double humidity, double wind, boolean day) {
        boolean wet = prob >= 0.5;
        String partly = day ? "partly-cloudy-day" : "partly-cloudy-night";
        String summary = wet ? (tempF <= 34 ? "Snow" : intensity >= 0.08 ? "Rain" : "Light Rain")
                : humidity > 0.8 ? "Humid and Partly Cloudy"
                : cloud < 0.2 ? "Clear" : cloud < 0.5 ? "Partly Cloudy" : cloud < 0.75 ? "Mostly Cloudy" : "Overcast";
        String icon = wet ? (tempF <= 34 ? "snow" : "rain") : wind >= 20 ? "wind"
                : cloud < 0.2 && humidity <= 0.8 ? (day ? "clear-day" : "clear-night")
                : summary.equals("Overcast") ? "cloudy" : partly;
        d.addProperty("summary", summary);
        d.addProperty("icon", icon);
    }

    private static JsonObject block(JsonArray data) {
        JsonObject b = new JsonObject();
        b.add("data", data);
        return b;
    }

    /** Wind chill below 50°F, a simple heat index above 80°F, else the air temperature. */
    private static double apparent(double tempF, double windMph, double humidity) {
        if (tempF <= 50 && windMph > 3) {
            double v = Math.pow(windMph, 0.16);
            return 35.74 + 0.6215 * tempF - 35.75 * v + 0.4275 * tempF * v;
        }
        if (tempF >= 80) return 0.5 * (tempF + 61 + (tempF - 68) * 1.2 + humidity * 100 * 0.094);
        return tempF;
    }

    /** Magnus formula, result in °F. */
    private static double dewPointF(double tempC, double humidity) {
        double g = Math.log(Math.max(humidity, 0.01)) + 17.62 * tempC / (243.12 + tempC);
        return 243.12 * g / (17.62 - g) * 9 / 5 + 32;
    }

    private static double clamp(double x) {
        return Math.max(0, Math.min(1, x));
    }

    private static double sq(double x) {
        return x * x;
    }

    private static double round(double x, int decimals) {
        double f = Math.pow(10, decimals);
        return Math.round(x * f) / f;
    }
}
