/*
 * Fetches weather for two places from the local backend through WeatherFetcher and HttpRequester,
 * whose callbacks run on the main looper, so each test waits with TestBackend.waitFor. Response
 * bodies are collected per address id, then parsed with AppUtils and cached through
 * ApplicationModules. The second test stops the server before sending so the request can only
 * fail.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.e;

import android.content.Context;

import com.garvolix.weathersoft.radarsoft.widgetradar.TestBackend;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class WeatherFetcherTest {

    /**
     * Created with the test, started in setUp and stopped in tearDown; the failure test also stops
     * it first.
     */
    private final TestBackend backend = new TestBackend();
    /**
     * Response bodies keyed by address id, filled from callbacks on the main thread.
     */
    private final Map<String, String> bodies = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }


    @Test
    public void forecastsOfTwoPlacesAreFetchedParsedAndCachedPerAddress() {
        Context context = RuntimeEnvironment.getApplication();
        Address london = TestBackend.place("London, United Kingdom", 51.5074, -0.1278);
        Address tokyo = TestBackend.place("Tokyo, Japan", 35.6762, 139.6503);
        for (Address address : new Address[]{london, tokyo}) {
            // Computed outside the callback so each callback stores under its own place's key.
            String id = ApplicationModules.getAddressId(address);
            new WeatherFetcher(new RequestCallback() {
                @Override
                public void onSuccess(RequestType type, String response, String extra) {
                    assertEquals(RequestType.WEATHER_REQUEST, type);
                    bodies.put(id, response);
                }

                @Override
                public void onFailure(RequestType type, int code, String message) {
                    // A failure still fills an entry, so the wait ends and the parse check below
                    // fails instead of the wait timing out.
                    bodies.put(id, "failed " + code);
                }
            }).fetchWeather(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), 0);
        }
        // Both requests are in flight at once; the wait ends only when both have answered.
        TestBackend.waitFor(() -> bodies.size() == 2);

        for (Address address : new Address[]{london, tokyo}) {
            String id = ApplicationModules.getAddressId(address);
            // Empty before the save, so fetching alone writes nothing to the cache.
            assertNull(ApplicationModules.getInstance().getWeatherData(context, id));
            WeatherEntity entity = AppUtils.parseWeatherEntity(bodies.get(id));
            assertNotNull(entity.getCurrently());
            ApplicationModules.getInstance().saveWeatherData(context, id, entity);
        }
        // The offsets follow each place's time zone and are stored as strings: "0" for London, "9"
        // for Tokyo.
        assertEquals("0", ApplicationModules.getInstance().getWeatherData(context,
                ApplicationModules.getAddressId(london)).getOffset());
        assertEquals("9", ApplicationModules.getInstance().getWeatherData(context,
                ApplicationModules.getAddressId(tokyo)).getOffset());
        assertEquals(48, ApplicationModules.getInstance().getWeatherData(context,
                ApplicationModules.getAddressId(tokyo)).getHourly().getData().size());
    }

    @Test
    public void aFailedRequestIsReportedAsAFailure() {
        backend.stop();
        // The slot stays null until the callback runs, which tells "not answered yet" apart from a
        // false result.
        Boolean[] success = new Boolean[1];
        new HttpRequester().requestWithCallback(ApiUrls.currentLocationIpUrl(), "IP_LOCATOR", true,
                (ok, data) -> success[0] = ok);
        TestBackend.waitFor(() -> success[0] != null);
        assertEquals(false, success[0]);
    }
}
