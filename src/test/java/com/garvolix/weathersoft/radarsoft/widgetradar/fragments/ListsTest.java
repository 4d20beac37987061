package com.garvolix.weathersoft.radarsoft.widgetradar.fragments;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.TestBackend;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestCallback;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestType;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.WeatherFetcher;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.DataDay;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.DataHour;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hourly and daily lists and a day's hours, shown as the page hands them over.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private final TestBackend backend = new TestBackend();
    private AppCompatActivity activity;
    private WeatherEntity tokyo;

    @Before
    public void setUp() throws Exception {
        backend.start();
        tokyo = forecast(35.6762, 139.6503);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.fragment_container);
        activity.setContentView(container);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    static WeatherEntity forecast(double lat, double lng) {
        String[] body = new String[1];
        new WeatherFetcher(new RequestCallback() {
            public void onSuccess(RequestType type, String response, String extra) {
                body[0] = response;
            }

            public void onFailure(RequestType type, int code, String message) {
                body[0] = "";
            }
        }).fetchWeather(lat, lng, 0);
        TestBackend.waitFor(() -> body[0] != null);
        return AppUtils.parseWeatherEntity(body[0]);
    }

    static Bundle pageBundle(WeatherEntity entity, String name, boolean withHours) {
        Bundle args = new Bundle();
        if (withHours) {
            args.putSerializable("KEY_HOURLY", entity.getHourly().getData());
        }
        args.putSerializable("KEY_DAY", entity.getDaily().getData());
        args.putInt("KEY_OFFSET", (int) (Float.parseFloat(entity.getOffset()) * 3600000));
        args.putString("KEY_TIMEZONE", entity.getTimezone());
        args.putString("KEY_ADDRESS_NAME", name);
        return args;
    }

    private ListView show(Fragment fragment, Bundle args, int listId) {
        if (args != null) {
            fragment.setArguments(args);
        }
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                .addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(listId);
    }

    static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    static String at(long seconds, String zone, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date(seconds * 1000));
    }

    @Test
    public void hourlyListShowsTheHoursAtThePlaceTimeThenTheDays() {
        ListView list = show(new HourlyListFragment(), pageBundle(tokyo, "Tokyo, Japan", true), R.id.lvHour);

        // moon heading, 48 hours, "Next days" heading, 8 days; default units °C, km/h, mbar, mm
        assertEquals(1 + 48 + 1 + 8, list.getAdapter().getCount());
        DataHour hour = tokyo.getHourly().getData().get(0);
        assertEquals(at(hour.getTime(), "GMT+09:00", "HH:mm"), text(list, 1, R.id.tv_hour_time));
        assertEquals(Math.round(AppUtils.toCelsius(hour.getTemperature())) + "°C", text(list, 1, R.id.tv_hour_temperature));
        assertTrue(text(list, 1, R.id.tv_hour_wind).endsWith(" km/h"));
        assertTrue(text(list, 1, R.id.tv_hour_pressure).endsWith(" mbar"));
        assertTrue(text(list, 1, R.id.tv_hour_precipitation).endsWith(" mm"));
        assertEquals("Next days", text(list, 49, R.id.tv_list_header));
        assertEquals(at(tokyo.getDaily().getData().get(0).getTime(), "GMT+09:00", "EEE, MMM dd"),
                text(list, 50, R.id.tv_day_date));
        assertEquals("Tokyo, Japan", ((TextView) activity.findViewById(R.id.tv_address_name)).getText().toString());
    }

    @Test
    public void dailyListShowsTheDays() {
        ListView list = show(new DailyFragment(), pageBundle(tokyo, "Tokyo, Japan", false), R.id.lvDay);

        assertEquals(8, list.getAdapter().getCount());
        DataDay day = tokyo.getDaily().getData().get(7);
        assertEquals(at(day.getTime(), "GMT+09:00", "EEE, MMM dd"), text(list, 7, R.id.tv_day_date));
        assertEquals(Math.round(AppUtils.toCelsius(day.getTemperatureMax())) + "°C / "
                + Math.round(AppUtils.toCelsius(day.getTemperatureMin())) + "°C", text(list, 7, R.id.tv_day_temperature));
    }

    @Test
    public void aDayOpensItsHoursFromTheBackendThenFromTheCache() {
        DataDay day = tokyo.getDaily().getData().get(2);
        for (int i = 0; i < 2; i++) {
            int requests = backend.server.getRequestCount();
            HourlyFragment fragment = HourlyFragment.newInstance("Tokyo, Japan", tokyo.getTimezone(), 35.6762, 139.6503, day.getTime());
            fragment.setDayData(day);
            ListView list = show(fragment, null, R.id.lvHour);
            TestBackend.waitFor(() -> list.getAdapter() != null);

            assertEquals(i == 0 ? requests + 1 : requests, backend.server.getRequestCount());
            assertEquals(1 + 48, list.getAdapter().getCount());
            assertEquals("00:00", text(list, 1, R.id.tv_hour_time));
            assertEquals(day.getTime(), ((DataHour) list.getAdapter().getItem(1)).getTime());
            assertEquals("Moon: " + AppUtils.getMoonPhaseText(Double.parseDouble(day.getMoonPhase()), activity),
                    text(list, 0, R.id.tv_list_header));
            activity.onBackPressed();
        }
    }
}
