/*
 * Checks LocationIpHelper against the local test backend. A first request succeeds and delivers
 * the backend's place as JSON. After the backend is stopped, a second request through the same
 * helper fails. The callback appends one line per answer to results, either the request type and
 * the response body or the type and "failed", so the test waits on the list's size and reads the
 * answers in order.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.network;

import com.garvolix.weathersoft.radarsoft.widgetradar.TestBackend;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestCallback;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestType;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.LocationNetwork;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocationIpHelperTest {

    private final List<String> results = new ArrayList<>();

    /**
     * Both paths write into the shared results list, and onSuccess ignores extra.
     */
    private final RequestCallback callback = new RequestCallback() {
        @Override
        public void onSuccess(RequestType type, String response, String extra) {
            results.add(type + " " + response);
        }

        @Override
        public void onFailure(RequestType type, int code, String message) {
            results.add(type + " failed");
        }
    };

    @Test
    public void theIpPlaceComesFromTheBackendAndAStoppedBackendIsAFailure() throws Exception {
        TestBackend backend = new TestBackend().start();
        LocationIpHelper helper = new LocationIpHelper(callback);
        helper.requestLocation(RuntimeEnvironment.getApplication());
        // isRequesting is true right after the call and false once the callback has run, so the
        // flag spans the whole round trip.
        assertTrue(helper.isRequesting());
        TestBackend.waitFor(() -> results.size() == 1);
        assertFalse(helper.isRequesting());
        // Strips the "CURRENT_LOCATION_IP " prefix that the callback adds, leaving the raw JSON
        // body for Gson.
        String body = results.get(0).substring("CURRENT_LOCATION_IP ".length());
        assertTrue(body.contains("country_code"));
        LocationNetwork place = new Gson().fromJson(body, LocationNetwork.class);
        assertEquals("Paris", place.getCity());
        assertEquals("France", place.getCountry());
        assertEquals(48.8566, place.getLatitude(), 1e-4);

        backend.stop();
        // The same helper is reused, which shows that a finished request lets a new one start and
        // that a failure also clears isRequesting.
        helper.requestLocation(RuntimeEnvironment.getApplication());
        TestBackend.waitFor(() -> results.size() == 2);
        assertEquals("CURRENT_LOCATION_IP failed", results.get(1));
        assertFalse(helper.isRequesting());
    }
}
