/*
 * Robolectric tests of the lists opened from a place's page. Each test starts a TestBackend and
 * saves London and Tokyo, then starts the app and clicks a page button to open a list. Rows are
 * read by asking the ListView's adapter for fresh views, so no scrolling or layout is needed.
 * forecast looks up the stored WeatherEntity by place name. at formats epoch seconds in a given
 * zone, so the expected strings are built the same way the app should build them. The second test
 * compares backend request counts to tell a network load from a cache hit.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar;

import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.DataDay;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.DataHour;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import static com.garvolix.weathersoft.radarsoft.widgetradar.AppStart.currentPage;
import static com.garvolix.weathersoft.radarsoft.widgetradar.AppStart.startApp;
import static com.garvolix.weathersoft.radarsoft.widgetradar.AppStart.text;
import static com.garvolix.weathersoft.radarsoft.widgetradar.AppStart.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hourly and daily lists opened from a place's page, and a day's hours opened from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private TestBackend backend;

    @Before
    public void setUp() throws Exception {
        // The backend runs before the places are saved and before any activity starts, and
        // tearDown stops it after every test.
        backend = new TestBackend().start();
        AppStart.saveTwoPlaces();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    static void idle() {
        // One second of simulated main-looper time lets a fragment transaction started by a click
        // commit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static WeatherEntity forecast(Context app, String name) {
        // A linear search by formatted name. It returns null when no saved place matches, and the
        // caller then fails on the first dereference.
        for (Address address : ApplicationModules.getAddressList(app)) {
            if (address.getFormatted_address().equals(name)) {
                return ApplicationModules.getInstance().getWeatherData(app, ApplicationModules.getAddressId(address));
            }
        }
        return null;
    }

    static ListView openList(MainActivity activity, int button, int list) {
        // The click only schedules the fragment change, so idle() must run before the list can be
        // found.
        currentPage(activity).findViewById(button).performClick();
        idle();
        return (ListView) activity.findViewById(list);
    }

    static String row(ListView list, int position, int id) {
        // A null convertView makes the adapter build a new row each call, and its text is read
        // without the row being laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    static String at(long seconds, String zone, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        // Seconds times an int 1000 is computed in long, because seconds is long.
        return format.format(new Date(seconds * 1000));
    }

    @Test
    public void hourlyListShowsTheHoursAtThePlaceTimeThenTheDays() {
        MainActivity activity = startApp();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        // Waits until both the title and the page's forecast belong to Tokyo before the list is
        // opened.
        TestBackend.waitFor(() -> "Tokyo,Japan".equals(title(activity))
                && !"--".equals(text(currentPage(activity), R.id.tv_page_temperature)));
        WeatherEntity tokyo = forecast(app, "Tokyo,Japan");
        ListView list = openList(activity, R.id.btn_page_hourly, R.id.lvHour);

        assertSame(activity.hourlyListFragment, activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertEquals("Tokyo,Japan", ((TextView) activity.findViewById(R.id.tv_address_name)).getText().toString());
        // moon heading, 48 hours, "Next days" heading, 8 days; in °C, km/h, mbar and mm unless chosen
        assertEquals(1 + 48 + 1 + 8, list.getAdapter().getCount());
        // Row 0 is the moon heading, so the first hour is row 1. The hours take rows 1–48, "Next
        // days" is row 49 and the days start at row 50.
        DataHour hour = tokyo.getHourly().getData().get(0);
        // The hour is expected in Tokyo's own offset, not in the device zone.
        assertEquals(at(hour.getTime(), "GMT+09:00", "HH:mm"), row(list, 1, R.id.tv_hour_time));
        // The stored temperature is converted to Celsius and rounded, for the default unit.
        assertEquals(Math.round(AppUtils.toCelsius(hour.getTemperature())) + "°C", row(list, 1, R.id.tv_hour_temperature));
        assertTrue(row(list, 1, R.id.tv_hour_wind).endsWith(" km/h"));
        assertTrue(row(list, 1, R.id.tv_hour_pressure).endsWith(" mbar"));
        assertTrue(row(list, 1, R.id.tv_hour_precipitation).endsWith(" mm"));
        assertEquals("Next days", row(list, 49, R.id.tv_list_header));
        // Row 50 is the first day, under the heading at 49.
        assertEquals(at(tokyo.getDaily().getData().get(0).getTime(), "GMT+09:00", "EEE, MMM dd"),
                row(list, 50, R.id.tv_day_date));
    }

    @Test
    public void aDayOfTheDailyListOpensItsHoursOnceFromTheBackendThenFromTheCacheAndBackReturnsHome() {
        MainActivity activity = startApp();
        // Paris is the current place, which the app adds at the start.
        WeatherEntity paris = forecast(app, "Paris,France");
        // The daily list has no heading row, so day index 2 is also row 2.
        DataDay day = paris.getDaily().getData().get(2);
        // Counted after the start, so only the day's hourly request is measured.
        int requests = backend.server.getRequestCount();
        // Runs twice. Both rounds expect requests + 1, so the second opening must be served from
        // the cache with no new request.
        for (int i = 0; i < 2; i++) {
            ListView days = openList(activity, R.id.btn_page_daily, R.id.lvDay);
            assertSame(activity.dailyFragment, activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
            // Eight rows, one for each day of the forecast.
            assertEquals(8, days.getAdapter().getCount());
            assertEquals(at(day.getTime(), "GMT", "EEE, MMM dd"), row(days, 2, R.id.tv_day_date));

            // Clicking the freshly built row view fires the listener the adapter attached to it.
            days.getAdapter().getView(2, null, days).performClick();
            // The adapter is only set once the day's hours have loaded, so the test waits for the
            // fragment, its view and the adapter in turn.
            TestBackend.waitFor(() -> activity.hourlyFragment != null && activity.hourlyFragment.getView() != null
                    && ((ListView) activity.hourlyFragment.getView().findViewById(R.id.lvHour)).getAdapter() != null);
            ListView hours = (ListView) activity.hourlyFragment.getView().findViewById(R.id.lvHour);
            assertEquals(requests + 1, backend.server.getRequestCount());
            // One moon heading plus the day's 48 hours.
            assertEquals(1 + 48, hours.getAdapter().getCount());
            // The first hour listed starts at the day's own time.
            assertEquals(day.getTime(), ((DataHour) hours.getAdapter().getItem(1)).getTime());
            // The moon phase is stored as a string and parsed before being turned into text.
            assertEquals("Moon: " + AppUtils.getMoonPhaseText(Double.parseDouble(day.getMoonPhase()), app),
                    row(hours, 0, R.id.tv_list_header));
            // The current place's hours are kept under its own name.
            assertNotNull(ApplicationModules.getInstance().getHourlyWeatherData(app, day.getTime(), "CURRENT_ADDRESS"));

            // The toolbar's up arrow, then the back key.
            ViewGroup toolbar = (ViewGroup) activity.hourlyFragment.getView().findViewById(R.id.toolbar_hourly);
            // The toolbar's up arrow is an ImageButton child, so every ImageButton of the toolbar
            // is clicked.
            for (int j = 0; j < toolbar.getChildCount(); j++) {
                if (toolbar.getChildAt(j) instanceof ImageButton) {
                    toolbar.getChildAt(j).performClick();
                }
            }
            idle();
            // The back key after the up arrow must leave the home screen with an empty back stack
            // and all three list fragments cleared. The second round of the loop depends on that.
            activity.onBackPressed();
            idle();
            assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
            assertNull(activity.hourlyListFragment);
            assertNull(activity.dailyFragment);
            assertNull(activity.hourlyFragment);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        }
    }
}
