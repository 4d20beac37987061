/*
 * Tests the path from a location fix to the named current place on MainActivity's page one.
 * LocationService receives a fix and enqueues a lookup for FetchAddressIntentService. The KeptWork
 * shadow records that work so handFix can run it directly, while AnsweringGeocoder decides what
 * the device geocoder returns. The name comes from the geocoder's answer, otherwise from a
 * GeoPlace cached for those coordinates, otherwise from the backend; when the backend finds
 * nothing, the app falls back to the IP lookup. Each check waits for page one's title, then
 * compares the pager position and the stored current address.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.service;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.garvolix.weathersoft.radarsoft.widgetradar.AppConfig;
import com.garvolix.weathersoft.radarsoft.widgetradar.MainActivity;
import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.TestBackend;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.Preference;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.PreferenceHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.GeoPlaceCache;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.GeoPlace;
import com.utility.SharedPreference;

import backend.ApiServer;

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

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
        /**
         * Static so the service side and the test share one list; setUp clears it because it
         * outlives each test.
         */
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // The intent is recorded before the normal enqueue, so scheduling otherwise proceeds
            // as usual.
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    /** The device's Geocoder: answers with `answer` (none by default). */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * Static and replaced per test; setUp resets it to an empty list so one test's answer
         * never reaches another.
         */
        static List<Address> answer = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and maxResults, so every lookup gets the same list.
            return answer;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private TestBackend backend;
    private MainActivity activity;
    private LocationService service;

    @Before
    public void setUp() throws Exception {
        KeptWork.work.clear();
        AnsweringGeocoder.answer = Collections.emptyList();
        backend = new TestBackend().start();
        Preference.saveAddressList(app, Collections.singletonList(TestBackend.place("Tokyo,Japan", 35.6762, 139.6503)));
        // a current place known from before, so the start makes no IP lookup of its own
        PreferenceHelper.saveObjectSPR(TestBackend.place("Rome,Italy", 41.9028, 12.4964), "KEY_OBJECT_ADDRESS", app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }


    /** MainActivity with location allowed starts LocationService after the splash. */
    private void startApp() {
        // Both permissions and the KEY_FIRT_SETTINGS flag are set before setup, so the activity
        // takes the path that starts the service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second of main-looper time covers the splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started;
        // Skips other services started during launch until LocationService's start intent is
        // found.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(LocationService.class.getName()));
        // Runs the service with that intent so it is ready to receive onLocationChanged.
        service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1).get();
    }

    /** Play services hands a fix; the system runs the lookup job LocationService enqueued. */
    private void handFix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The service must enqueue exactly one lookup per fix.
        service.onLocationChanged(location);
        assertEquals(1, KeptWork.work.size());
        // remove(0) empties the list again, so the next handFix's size check counts only its own
        // fix.
        Robolectric.buildService(FetchAddressIntentService.class).create().get()
                .onHandleWork(KeptWork.work.remove(0));
        // Delivers the lookup's result to the activity on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String currentName() {
        com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address current =
                ApplicationModules.getCurrentAddress(app);
        // Null when no current place is stored.
        return current == null ? null : current.getFormatted_address();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString();
    }

    private void assertPageOne(String name) {
        // Waits because backend answers arrive asynchronously; after that, page index 1 must be
        // showing and the stored place must carry the same name.
        TestBackend.waitFor(() -> name.equals(title()));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(name, currentName());
    }

    @Test
    public void aGeocoderAnswerIsSavedShortOrFullAsTheSettingSaysAndShownOnPageOne() {
        startApp();
        Address answer = new Address(Locale.US);
        // Four lines: the short name keeps the last two ("Ile-de-France, France"), and the full
        // name joins all four with ", ".
        answer.setAddressLine(0, "10 Rue de Rivoli");
        answer.setAddressLine(1, "75004 Paris");
        answer.setAddressLine(2, "Ile-de-France");
        answer.setAddressLine(3, "France");
        AnsweringGeocoder.answer = Collections.singletonList(answer);

        handFix(48.8566, 2.3522);
        assertPageOne("Ile-de-France, France");
        // The stored place carries the fix's latitude.
        assertEquals(48.8566, ApplicationModules.getCurrentAddress(app).getGeometry().getLocation().getLat(), 1e-6);

        // The same fix after switching the setting, so only the naming changes.
        SharedPreference.setBoolean(app, "KEY_FULL_ADDRESS_NAME", true);
        handFix(48.8566, 2.3522);
        assertPageOne("10 Rue de Rivoli, 75004 Paris, Ile-de-France, France");
    }

    @Test
    public void withoutAGeocoderAnswerTheCachedNameThenTheBackendsAreaName() {
        GeoPlace place = new GeoPlace();
        place.latitude = "51.5074";
        place.longitude = "-0.1278";
        place.short_address_name = "England, United Kingdom";
        // Cached under a name unlike the backend's, so the name shown reveals which source
        // answered.
        GeoPlaceCache.saveGeoPlace(app, place);
        startApp();
        // the backend would name it "London, United Kingdom"
        handFix(51.50741, -0.12781);
        assertPageOne("England, United Kingdom");

        // No cache entry exists here, so the backend names the place and the result is stored
        // under the coordinate strings "52.5" and "13.4".
        handFix(52.5, 13.4);
        assertPageOne("Berlin, Germany");
        // cached for the next fix at these coordinates
        TestBackend.waitFor(() -> GeoPlaceCache.getGeoPlace(app, "52.5", "13.4") != null);
    }

    @Test
    public void aFailedLookupSendsDetectLocationFalseAndMainActivityTurnsToTheIpLookup() throws Exception {
        // a backend whose geocoder finds nothing
        backend.stop();
        // An empty city list makes the replacement backend's geocoder find nothing for any fix.
        Path noCities = Files.createTempFile("cities", ".json");
        Files.write(noCities, "[]".getBytes(StandardCharsets.UTF_8));
        ApiServer server = new ApiServer("Paris", "France", "FR", 48.8566, 2.3522, noCities.toFile());
        // Port 0 lets the server pick a free port, which start returns; the app's requests then go
        // to this host.
        AppConfig.apiHost = "http://127.0.0.1:" + server.start(0);
        try {
            startApp();
            handFix(40.0, -74.0);
            // The name comes from the IP lookup, which is built from the city and country passed
            // to the ApiServer constructor.
            assertPageOne("Paris,France");
            // At least one broadcast carried DETECT_LOCATION false, which is what turns
            // MainActivity to the IP lookup.
            assertTrue(shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(i -> !i.getBooleanExtra("DETECT_LOCATION", true)));
        } finally {
            // Stopped and deleted even when an assertion fails.
            server.stop();
            Files.delete(noCities);
        }
    }
}
