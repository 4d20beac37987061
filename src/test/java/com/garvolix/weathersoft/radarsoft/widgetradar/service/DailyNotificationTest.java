/*
 * Tests the daily weather notification. The toggle stores its preference and either schedules an
 * alarm aimed at ClockReceiver, carrying the hour it fires for, or cancels that alarm. Firing the
 * alarm makes ClockReceiver queue job 131, which the test cancels and replaces by calling
 * DailyNotificationService.onHandleWork itself with the same hour. clockAt shifts the JVM's
 * default time zones so the wall clock reads a chosen minute in that hour. This shows that only
 * deliveries in the first minutes of the hour post notification 1100.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.service;

import com.garvolix.weathersoft.radarsoft.widgetradar.TestBackend;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.PreferenceHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Geometry;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Location;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.garvolix.weathersoft.radarsoft.widgetradar.receiver.ClockReceiver;
import com.garvolix.weathersoft.radarsoft.widgetradar.utils.NotificationScheduler;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DailyNotificationTest {

    /**
     * One day in milliseconds, used to fold zone offsets into a single day.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application context = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private final DateTimeZone jodaZone = DateTimeZone.getDefault();
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Empties job queues left over from earlier tests, so the pending job 131 checked in
        // deliver() comes from this test.
        TestBackend.clearJobQueues();

        Address paris = new Address();
        paris.setFormatted_address("Paris, France");
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        PreferenceHelper.saveObjectSPR(paris, "KEY_OBJECT_ADDRESS", context);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        WeatherEntity weather = AppUtils.parseWeatherEntity(
                "{\"offset\":\"1\",\"currently\":{\"temperature\":68.0,\"summary\":\"Clear\",\"icon\":\"clear-day\"}}");
        weather.setUpdatedTime(System.currentTimeMillis());
        // A fresh update time lets delivery use the cache; the cached 68 °F is shown as 20°C.
        ApplicationModules.getInstance().saveWeatherData(context, ApplicationModules.getAddressId(paris), weather);
    }

    @After
    public void restoreZone() {
        // clockAt changes both the java.util and the Joda default zones; restoring both stops
        // later tests from seeing a shifted clock.
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(jodaZone);
    }

    /** The drawer's daily toggle. */
    private void toggle(boolean on) {
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", String.valueOf(on), context);
        if (on) NotificationScheduler.schedule(context);
        else NotificationScheduler.cancel(context);
    }

    /** The services read the wall clock in the default zone: pick the zone where it now reads hour:minute:30. */
    private void clockAt(int hour, int minute) {
        // The target time of day minus now, folded into one day; the extra 30 seconds keep a
        // test's few seconds of run time inside the chosen minute. For hour 9, minute 2 at 20:00
        // UTC, 32,550,000 − 72,000,000 folds to 46,950,000. That is over half a day, so it becomes
        // −39,450,000, a zone 10 h 57.5 min behind UTC.
        long offset = Math.floorMod(((hour * 60 + minute) * 60 + 30) * 1000L - System.currentTimeMillis(), DAY);
        // Keeps the offset within half a day on either side of UTC.
        if (offset > DAY / 2) offset -= DAY;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
        DateTimeZone.setDefault(DateTimeZone.forOffsetMillis((int) offset));
    }

    /** Fires the alarm; ClockReceiver queues job 131, which then runs as the system would run it. */
    private Notification deliver() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        int hour = shadowOf(alarm.operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", -1);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Confirms that ClockReceiver queued the job, then cancels it so only the direct call
        // below does the work.
        assertNotNull(scheduler.getPendingJob(131));
        scheduler.cancel(131);
        Robolectric.buildService(DailyNotificationService.class).create().get()
                .onHandleWork(new Intent().putExtra("HOUR_OF_DAY", hour));
        // Null when the service posted nothing.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1100);
    }

    @Test
    public void onSetsTheDailyAlarmForItsHour() {
        toggle(true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ClockReceiver.class.getName(), intent.getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The trigger falls exactly on the hour named in the alarm's extra, in the default zone.
        assertEquals(intent.getIntExtra("HOUR_OF_DAY", -1), at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        long wait = alarm.triggerAtTime - System.currentTimeMillis();
        // The next occurrence of that hour, so it is strictly in the future and at most one day
        // away.
        assertTrue(wait > 0 && wait <= DAY);
    }

    @Test
    public void deliveryInMinutes00To05PostsOnceAnHour() {
        toggle(true);
        int hour = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", -1);
        // Two minutes into the alarm's hour, which is inside the posting window.
        clockAt(hour, 2);

        Notification notification = deliver();
        assertEquals("Paris, France", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("20°C (Clear)", notification.extras.getString(Notification.EXTRA_TEXT));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1100);
        // After the notification is cleared, a second delivery in the same hour posts nothing, so
        // it appears at most once per hour.
        assertNull(deliver());
    }

    @Test
    public void deliveryAtMinute06PostsNothing() {
        toggle(true);
        int hour = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", -1);
        // Minute 6 is past the window, so nothing is posted.
        clockAt(hour, 6);
        assertNull(deliver());
    }

    @Test
    public void offCancelsTheAlarm() {
        toggle(true);
        toggle(false);
        // Turning the toggle off leaves no alarm scheduled at all.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
