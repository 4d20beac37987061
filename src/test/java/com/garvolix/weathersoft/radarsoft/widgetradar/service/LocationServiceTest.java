package com.garvolix.weathersoft.radarsoft.widgetradar.service;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;

import com.garvolix.weathersoft.radarsoft.widgetradar.TestBackend;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.GeoPlaceCache;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.GeoPlace;
import com.utility.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fix handed to LocationService as Play services would, the lookup job run as the system would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LocationServiceTest.KeptWork.class, LocationServiceTest.AnsweringGeocoder.class})
public class LocationServiceTest {

    /** Keeps the work JobIntentService enqueues (Robolectric's scheduler drops it). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class KeptWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    /** The device's Geocoder: answers with `answer` (none by default). */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        static List<Address> answer = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private LocationService service;
    private TestBackend backend;

    @Before
    public void setUp() throws Exception {
        KeptWork.work.clear();
        AnsweringGeocoder.answer = Collections.emptyList();
        backend = new TestBackend().start();
        service = Robolectric.buildService(LocationService.class).create().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void handFix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        service.onLocationChanged(location);
        assertEquals(1, KeptWork.work.size());
        Robolectric.buildService(FetchAddressIntentService.class).create().get()
                .onHandleWork(KeptWork.work.remove(0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String currentName() {
        com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address current =
                ApplicationModules.getCurrentAddress(app);
        return current == null ? null : current.getFormatted_address();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void aGeocoderAnswerIsSavedShortOrFullAsTheSettingSays() {
        Address answer = new Address(Locale.US);
        answer.setAddressLine(0, "10 Rue de Rivoli");
        answer.setAddressLine(1, "75004 Paris");
        answer.setAddressLine(2, "Ile-de-France");
        answer.setAddressLine(3, "France");
        AnsweringGeocoder.answer = Collections.singletonList(answer);

        handFix(48.8566, 2.3522);
        assertEquals("Ile-de-France, France", currentName());
        assertEquals(48.8566, ApplicationModules.getCurrentAddress(app).getGeometry().getLocation().getLat(), 1e-6);
        assertEquals("com.garvolix.weathersoft.radarsoft.widgetradarBROADCAST_LOCATION_SERVICE_ACTION",
                lastBroadcast().getAction());
        assertNull(lastBroadcast().getExtras());
        assertEquals("75004 Paris, Ile-de-France, France",
                GeoPlaceCache.getGeoPlace(app, "48.8566", "2.3522").full_address_name);

        SharedPreference.setBoolean(app, "KEY_FULL_ADDRESS_NAME", true);
        handFix(48.8566, 2.3522);
        assertEquals("75004 Paris, Ile-de-France, France", currentName());
        assertEquals(0, backend.server.getRequestCount());
    }

    @Test
    public void withoutAGeocoderAnswerTheCachedPlaceNameIsUsed() {
        GeoPlace place = new GeoPlace();
        place.latitude = "51.5074";
        place.longitude = "-0.1278";
        place.short_address_name = "England, United Kingdom";
        place.full_address_name = "Westminster, London, England, United Kingdom";
        GeoPlaceCache.saveGeoPlace(app, place);

        handFix(51.50741, -0.12781);
        assertEquals("England, United Kingdom", currentName());
        assertEquals(0, backend.server.getRequestCount());
    }

    @Test
    public void withNeitherTheBackendNamesTheAreaAndAFailedLookupAsksForTheIpLookup() {
        handFix(48.85, 2.35);
        // the answer is cached for the next fix at these coordinates, after the address is saved
        TestBackend.waitFor(() -> GeoPlaceCache.getGeoPlace(app, "48.85", "2.35") != null);
        assertEquals("Paris, France", GeoPlaceCache.getGeoPlace(app, "48.85", "2.35").short_address_name);
        assertEquals("Paris, France", currentName());
        assertNull(lastBroadcast().getExtras());

        backend.stop();
        handFix(40.0, -74.0);
        TestBackend.waitFor(() -> lastBroadcast().hasExtra("DETECT_LOCATION"));
        assertFalse(lastBroadcast().getBooleanExtra("DETECT_LOCATION", true));
        assertEquals("Paris, France", currentName());
    }
}
