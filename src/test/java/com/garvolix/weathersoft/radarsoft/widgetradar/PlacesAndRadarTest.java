/*
 * Drives MainActivity through Robolectric to open the saved-places and radar screens for a result,
 * then hands each screen's result back and checks the pages, title, pager and drawer that follow.
 * setUp starts the local backend and saves two places before each test, so searches reach that
 * server, and tearDown stops it. The opened and returnTo helpers must be used in that order:
 * opened takes the started-for-result intent out of MainActivity's queue and builds the screen
 * from it, and returnTo replays that intent with the screen's result code and result intent.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvolix.weathersoft.radarsoft.widgetradar.activities.MyLocationActivity;
import com.garvolix.weathersoft.radarsoft.widgetradar.activities.radar.RadarActivity;
import com.garvolix.weathersoft.radarsoft.widgetradar.fragments.NavigationDrawerFragment;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.utility.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;

import static com.garvolix.weathersoft.radarsoft.widgetradar.AppStart.pages;
import static com.garvolix.weathersoft.radarsoft.widgetradar.AppStart.startApp;
import static com.garvolix.weathersoft.radarsoft.widgetradar.AppStart.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saved places (MyLocationActivity, request 110) and the radar screen (RadarActivity, request 888)
 * opened from MainActivity as a user opens them, their results handed back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesAndRadarTest {

    /**
     * The shared Robolectric application, used to build intents, write preferences and reach the
     * shadow package manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private TestBackend backend;

    @Before
    public void setUp() throws Exception {
        // Started before anything else so AppConfig.apiHost already points at the local server
        // when MainActivity or a places screen sends its first request.
        backend = new TestBackend().start();
        AppStart.saveTwoPlaces();
    }

    @After
    public void tearDown() {
        // Stops the server after every test; the next setUp starts a new one on a fresh free port.
        backend.stop();
    }

    /** The screen MainActivity started for a result, built from that intent. */
    private static <T extends Activity> T opened(MainActivity main, Class<T> type, int requestCode,
                                                 ShadowActivity.IntentForResult[] started) {
        // Started intents are read in order, and any whose request code differs is discarded; if
        // the queue runs out first, started[0] is null and reading requestCode throws a
        // NullPointerException.
        do { // skips the location permission request of the start
            started[0] = shadowOf(main).getNextStartedActivityForResult();
        } while (started[0].requestCode != requestCode);
        // started is a one-slot out-parameter so the caller keeps the matched intent for returnTo;
        // setup() takes the screen through create, start and resume.
        return Robolectric.buildActivity(type, started[0].intent).setup().get();
    }

    private static void returnTo(MainActivity main, Activity screen, ShadowActivity.IntentForResult started) {
        // Precondition: the screen must already have called finish, otherwise there is no result
        // to hand back.
        assertTrue(screen.isFinishing());
        // receiveResult delivers onActivityResult to MainActivity with the original request
        // intent, so it sees the same request code (110 or 888) it started with.
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // a second (the title ignores a repeated tap within one)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static ListView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * The search request goes to the backend asynchronously; the title switching to the
     * search-results label is the sign the answer has been shown.
     */
    private static void search(MyLocationActivity places, String text) {
        ((TextView) places.findViewById(R.id.et_search_location)).setText(text);
        places.findViewById(R.id.btn_search_location).performClick();
        TestBackend.waitFor(() -> ((TextView) places.findViewById(R.id.tv_places_title)).getText().toString()
                .equals(places.getString(R.string.lbl_search_results)));
    }

    @Test
    public void aSearchedPlaceAddedGetsAPageAndRemovingItTakesThePageAway() {
        MainActivity main = startApp();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Tapping the toolbar title is how the user opens saved places; opened then finds request
        // 110 behind the start-up permission request.
        main.findViewById(R.id.llTitleToolbar).performClick();
        MyLocationActivity places = opened(main, MyLocationActivity.class, 110, started);
        // the famous cities stored by MainActivity.checkFamousCities are the ready picks
        assertEquals(25, list(places, R.id.lv_places).getCount());

        // The backend's answer for this query is a single match, so the list holds one row.
        search(places, "Paris");
        assertEquals(1, list(places, R.id.lv_places).getCount());
        assertEquals("Paris, France", ((Address) list(places, R.id.lv_places).getItemAtPosition(0)).getFormatted_address());
        // Picking a search result finishes the places screen with a result, which returnTo passes
        // to MainActivity.
        shadowOf(list(places, R.id.lv_places)).performItemClick(0);
        returnTo(main, places, started[0]);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, NavigationDrawerFragment.drawerLayout.getDrawerLockMode(GravityCompat.START));
        assertEquals("Paris, France", pages(main).get(3));
        assertEquals("Paris, France", title(main));

        main.findViewById(R.id.llTitleToolbar).performClick();
        places = opened(main, MyLocationActivity.class, 110, started);
        ListView saved = list(places, R.id.lv_saved_places);
        // Paris is third in the saved list, after the two places saveTwoPlaces stored.
        assertEquals("Paris, France", ((Address) saved.getItemAtPosition(2)).getFormatted_address());
        // The row view is built through the adapter instead of read from the list's children, so
        // its remove button is reachable whether or not the list has laid out its rows.
        saved.getAdapter().getView(2, null, saved).findViewById(R.id.btn_remove_place).performClick();
        // The removal reaches MainActivity only through the result this back press sets.
        places.onBackPressed();
        returnTo(main, places, started[0]);
        // Besides Paris dropping out, the page count is checked so no other page was lost with it.
        assertFalse(pages(main).contains("Paris, France"));
        assertEquals(4, pages(main).size());
    }

    @Test
    public void aSearchWithNoMatchShowsAnEmptyList() {
        // Built directly, with no MainActivity behind it, so only its own list state is checked.
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        search(places, "Atlantis");
        assertEquals(0, list(places, R.id.lv_places).getCount());
        assertEquals(View.VISIBLE, places.findViewById(R.id.tv_no_place_found).getVisibility());
    }

    @Test
    public void theRadarShowsThePagesPlaceAndBackSelectsThatPage() {
        MainActivity main = startApp();
        ViewPager pager = main.findViewById(R.id.pager);
        // Page 2 is the London page, and the radar is opened for whichever page is current.
        pager.setCurrentItem(2);
        main.findViewById(R.id.tv_drawer_radar).performClick();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        RadarActivity radar = opened(main, RadarActivity.class, 888, started);
        assertEquals("London,United Kingdom", ((TextView) radar.findViewById(R.id.tv_radar_address)).getText().toString());
        // Coordinates are shown to four decimals, latitude then longitude, joined by a comma and
        // space.
        assertEquals("51.5074, -0.1278", ((TextView) radar.findViewById(R.id.tv_radar_coordinates)).getText().toString());
        // With no HIDE_RATE extra the rate button shows; with the default manufacturer the
        // auto-start row stays hidden.
        assertEquals(View.VISIBLE, radar.findViewById(R.id.btn_rate_radar).getVisibility());
        assertEquals(View.GONE, radar.findViewById(R.id.rl_auto_start_manager).getVisibility());

        // meanwhile the pager went back to the current place
        pager.setCurrentItem(1);
        radar.onBackPressed();
        // Back press puts the radar's place name into the result under ADDRESS_NAME.
        assertEquals("London,United Kingdom", shadowOf(radar).getResultIntent().getStringExtra("ADDRESS_NAME"));
        returnTo(main, radar, started[0]);
        // MainActivity picks the page from the returned name, so the pager goes back to 2 even
        // though it was moved to 1.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void hideRateHidesTheRateButtonAndAnAutoStartPhoneShowsTheDrawerRow() {
        // A manufacturer for which the radar screen shows the auto-start row.
        ShadowBuild.setManufacturer("Xiaomi");
        // HIDE_RATE is read from the starting intent and hides the rate button.
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class,
                new Intent(app, RadarActivity.class).putExtra("HIDE_RATE", true)).setup().get();
        assertEquals(View.GONE, radar.findViewById(R.id.btn_rate_radar).getVisibility());
        assertEquals(View.VISIBLE, radar.findViewById(R.id.rl_auto_start_manager).getVisibility());

        // On the main screen, with a feature that runs in the background: without the maker's
        // auto-start screen the drawer row shows; with it the toolbar warning does.
        SharedPreference.setBoolean(app, "KEY_ONGOING_NOTIFICATION", true);
        MainActivity main = startApp();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_auto_start_manager).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.iv_warning_auto_start_manager).getVisibility());
        // Registers the maker's auto-start activity with the shadow package manager so
        // MainActivity can now resolve it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        // A new MainActivity is started because the check runs at start-up; the earlier instance's
        // views would not change.
        main = startApp();
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_warning_auto_start_manager).getVisibility());
    }
}
