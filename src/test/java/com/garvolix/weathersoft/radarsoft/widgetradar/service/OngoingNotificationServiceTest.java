/*
 * Tests the ongoing weather notification. The toggle stores KEY_ONGOING_NOTIFICATION and calls
 * NotificationHelper.updateNotification, which queues job 121, and runJob then runs
 * OngoingNotificationService's work as the system would. The notification, id 1122, is read back
 * by applying its RemoteViews content into real views. Setup stores Paris as the current place.
 * Each test caches a 68 °F reading of a chosen age, and the refresh test starts the local backend
 * to see whether stale data is fetched.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.TestBackend;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.PreferenceHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Geometry;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Location;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.garvolix.weathersoft.radarsoft.widgetradar.utils.NotificationHelper;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OngoingNotificationServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final Address paris = new Address();
    /**
     * Started only by the refresh test, hence the null check in tearDown.
     */
    private TestBackend backend;

    @Before
    public void setUp() throws Exception {
        // Clears jobs left over from earlier tests, so the pending check for 121 sees this test's
        // job.
        TestBackend.clearJobQueues();
        paris.setFormatted_address("Paris, France");
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        PreferenceHelper.saveObjectSPR(paris, "KEY_OBJECT_ADDRESS", context);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
    }

    @After
    public void tearDown() {
        if (backend != null) backend.stop();
    }

    /** Caches 68 °F "Clear" for Paris, stored the given minutes ago. */
    private void cacheWeather(int minutesAgo) {
        WeatherEntity weather = AppUtils.parseWeatherEntity(
                "{\"offset\":\"1\",\"currently\":{\"temperature\":68.0,\"summary\":\"Clear\",\"icon\":\"clear-day\"}}");
        // The age decides freshness: 1 minute is reused, while 20 minutes is past the 15-minute
        // limit that the refresh test relies on.
        weather.setUpdatedTime(System.currentTimeMillis() - minutesAgo * 60 * 1000L);
        ApplicationModules.getInstance().saveWeatherData(context, ApplicationModules.getAddressId(paris), weather);
    }

    /** The drawer's ongoing toggle. */
    private void toggle(boolean on) throws Exception {
        SharedPreference.setBoolean(context, "KEY_ONGOING_NOTIFICATION", on);
        NotificationHelper.updateNotification(context);
        // Turning the toggle off also goes through the job, which then removes the notification.
        runJob();
    }

    /** Runs the job the app queued (id 121) as the system would. */
    private void runJob() throws Exception {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(scheduler.getPendingJob(121));
        // Cancelled so only the direct call below does the work.
        scheduler.cancel(121);
        OngoingNotificationService service = Robolectric.buildService(OngoingNotificationService.class).create().get();
        // Runs off the test thread, which stays free to advance the main looper while the work is
        // in progress.
        Thread worker = new Thread(() -> service.onHandleWork(new Intent()));
        worker.start();
        // The service's handler runs on the main looper: its 1.5 s delay and Volley's answer
        for (int i = 0; i < 500 && worker.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            worker.join(20);
        }
        assertFalse("job still running", worker.isAlive());
    }

    private Notification ongoing() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1122);
    }

    private String text(int id) {
        // Applies the notification's RemoteViews into a throwaway parent so the drawn text can be
        // read.
        View view = ongoing().contentView.apply(context, new FrameLayout(context));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void onShowsFirstPlaceTemperatureSummaryAndTime() throws Exception {
        cacheWeather(1);
        // Times are taken on either side of the toggle, so a minute rolling over during the job
        // still matches one of them.
        String before = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
        toggle(true);
        String after = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");

        assertEquals("Paris, France", text(R.id.tv_address_name));
        // 68 °F in Celsius is 20, followed by the cached summary in brackets.
        assertEquals("20°C (Clear)", text(R.id.tv_temperature));
        String time = text(R.id.tv_time_system);
        assertTrue(time, time.equals(before) || time.equals(after));
        assertEquals("weather_forecast_ongoing_notification", ongoing().getChannelId());
    }

    @Test
    public void fahrenheitChosenShowsFahrenheit() throws Exception {
        cacheWeather(1);
        // A string preference; with it unset, the other tests show Celsius.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        toggle(true);
        assertEquals("68°F (Clear)", text(R.id.tv_temperature));
    }

    @Test
    public void refreshTapWithDataOlderThan15MinutesFetchesAndRedraws() throws Exception {
        backend = new TestBackend().start();
        cacheWeather(1);
        toggle(true);
        // One minute old counts as fresh, so no request is made.
        assertEquals(0, backend.server.getRequestCount());

        cacheWeather(20);
        View view = ongoing().contentView.apply(context, new FrameLayout(context));
        // Clicking the refresh button in the applied view must queue job 121 again, which runJob
        // asserts and then runs.
        view.findViewById(R.id.iv_refresh_notification).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runJob();

        // Exactly one fetch, stored with a new update time, and the line redrawn from the fetched
        // reading converted to Celsius and rounded.
        assertEquals(1, backend.server.getRequestCount());
        WeatherEntity fetched = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(paris));
        assertTrue(System.currentTimeMillis() - fetched.getUpdatedTime() < 60 * 1000L);
        assertEquals(Math.round(AppUtils.toCelsius(fetched.getCurrently().getTemperature())) + "°C ("
                + fetched.getCurrently().getSummary() + ")", text(R.id.tv_temperature));
    }

    @Test
    public void offRemovesTheNotification() throws Exception {
        cacheWeather(1);
        toggle(true);
        assertNotNull(ongoing());
        toggle(false);
        // With the toggle off, the job removes notification 1122.
        assertNull(ongoing());
    }
}
