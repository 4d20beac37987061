/*
 * Drives the lock-screen service end to end under Robolectric. Each test seeds preferences and a
 * cached forecast for one saved place. It then starts CheckScreenStateService from the intent the
 * app itself issued, broadcasts screen-off, and inspects the ViewPager overlay that the service
 * adds to the window manager. Helpers drain the shadow application's service queues, find the
 * overlay, read its text and lists, and replay a finger's slide on the unlock knob. Meanwhile the
 * local backend counts any network fetches, so a test can tell whether cached data was used.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.service;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garvolix.weathersoft.radarsoft.widgetradar.BaseApplication;
import com.garvolix.weathersoft.radarsoft.widgetradar.MainActivity;
import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.TestBackend;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.Preference;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.PreferenceHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.lockscreen.LockScreenPagerAdapter;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Geometry;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Location;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.WeatherConstants;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.customview.UnlockBar;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.events.update.WeatherUpdateListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckScreenStateServiceTest {

    /**
     * Started before every test and stopped after it, so any fetch goes here and its request count
     * shows whether the cache was used.
     */
    private final TestBackend backend = new TestBackend();
    private Application app;
    /**
     * The only saved place; its address id keys the cached forecast that the overlay reads.
     */
    private Address place;

    // 50 °F now (10 °C), today 41..68 °F (5..20 °C), three hours, two days
    private static final String FORECAST = "{\"timezone\":\"Etc/GMT-1\",\"offset\":\"1\","
            + "\"currently\":{\"time\":1700000000,\"summary\":\"Cloudy\",\"icon\":\"cloudy\",\"temperature\":50,"
            + "\"apparentTemperature\":48,\"dewPoint\":41,\"humidity\":0.6,\"pressure\":1013,\"windSpeed\":5,"
            + "\"windBearing\":\"NW\",\"cloudCover\":0.42,\"uvIndex\":2,\"precipIntensity\":0,\"precipProbability\":\"0.1\"},"
            + "\"hourly\":{\"data\":[" + hour(1700000000L, 50) + "," + hour(1700003600L, 59) + "," + hour(1700007200L, 32) + "]},"
            + "\"daily\":{\"data\":[" + day(1699999200L, 41, 68) + "," + day(1700085600L, 32, 50) + "]}}";

    /**
     * One hourly entry; the 59 °F of the second entry is shown as 15° in Celsius.
     */
    private static String hour(long time, int temperature) {
        return "{\"time\":" + time + ",\"summary\":\"Cloudy\",\"icon\":\"cloudy\",\"temperature\":" + temperature + "}";
    }

    /**
     * One daily entry with sunrise and sunset at fixed offsets after the day's time; the second
     * day's 32 °F minimum is shown as 0°.
     */
    private static String day(long time, int min, int max) {
        return "{\"time\":" + time + ",\"summary\":\"Cloudy\",\"icon\":\"cloudy\",\"sunriseTime\":" + (time + 25000)
                + ",\"sunsetTime\":" + (time + 60000) + ",\"moonPhase\":\"0.5\",\"temperatureMin\":" + min
                + ",\"temperatureMax\":" + max + "}";
    }

    @Before
    public void setUp() throws Exception {
        backend.start();
        app = RuntimeEnvironment.getApplication();
        // Lets the service add its overlay window; without it overlay() would find nothing.
        ShadowSettings.setCanDrawOverlays(true);
        place = new Address();
        place.setFormatted_address("Lyon, France");
        place.setGeometry(new Geometry(new Location(45.76, 4.84)));
        // With current location off, the saved address list is used, so Lyon is the first place
        // shown.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        Preference.saveAddressList(app, Collections.singletonList(place));
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", app);
        // A fresh cache, so by default no test needs the network before the overlay can draw.
        cacheForecast(System.currentTimeMillis());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * updatedTime decides freshness. The current time keeps the cache in use, while
     * oldDataIsFetchedAgainStoredAndShown stores it 16 minutes back to force a fetch.
     */
    private void cacheForecast(long updatedTime) {
        WeatherEntity weather = AppUtils.parseWeatherEntity(FORECAST);
        weather.setUpdatedTime(updatedTime);
        ApplicationModules.getInstance().saveWeatherData(app, ApplicationModules.getAddressId(place), weather);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The main screen past its splash.
     */
    private MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ten seconds of main-looper time let the splash's delayed work finish before the test
        // clicks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return activity;
    }

    /**
     * The next start (or stop) of the lock-screen service; null when none.
     */
    private Intent nextLockService(boolean started) {
        Intent intent;
        // Each call pops entries from the shadow queue and skips other services. A call made only
        // for its side effect therefore empties earlier starts or stops, so the next call sees
        // just what the next action caused.
        while ((intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null) {
            if (CheckScreenStateService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The service as the system runs it, then the screen goes off.
     */
    private CheckScreenStateService startAndTurnScreenOff(Intent started) {
        assertNotNull(started);
        // Creates the service with the app's own intent and delivers one start command with start
        // id 1.
        CheckScreenStateService service = Robolectric.buildService(CheckScreenStateService.class, started)
                .create().startCommand(0, 1).get();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Runs the screen-off receiver on the main looper so the overlay exists when this returns.
        idle();
        return service;
    }

    private CheckScreenStateService startAndTurnScreenOff() {
        BaseApplication.startLockScreenService(app);
        return startAndTurnScreenOff(nextLockService(true));
    }

    private ViewPager overlay() {
        // Checks every view added through the window manager; null means no lock screen is
        // showing.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            if (view instanceof ViewPager) {
                return (ViewPager) view;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(View root, int id) {
        return root.findViewById(id);
    }

    /**
     * A finger's slide on the knob, dispatched to the overlay's root as the window does.
     */
    private static void slide(View root, UnlockBar bar, float toX) {
        int[] at = new int[2], rootAt = new int[2];
        bar.getLocationInWindow(at);
        root.getLocationInWindow(rootAt);
        // The touch starts 5 px in from the knob's left edge at its vertical middle, in root
        // coordinates, because the events go to the root.
        float x = at[0] - rootAt[0] + 5, y = at[1] - rootAt[1] + bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            // Five moves 20 ms apart, evenly spaced, ending at the knob's left edge plus toX. For
            // a 300 px knob the finger reaches left+64, +123, +182, +241 and +300.
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, MotionEvent.ACTION_MOVE, x + (toX - 5) * step / 5, y, 0));
        }
        // Lifted at 120 ms on the last move's spot, then idled so the unlock handling and window
        // removal finish.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + toX - 5, y, 0));
        idle();
    }

    /**
     * The lock screen's minute tick receiver.
     */
    private boolean timeReceiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // Matches the adapter class and its nested or anonymous classes, whose names start
            // with the adapter's name followed by '$'.
            if (wrapper.getBroadcastReceiver().getClass().getName().startsWith(LockScreenPagerAdapter.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void turnedOnFromTheMainScreenScreenOffShowsTheFirstPlacesWeatherAndSlidingToTheEndUnlocks() {
        // The lock screen starts off here so that the click below turns it on.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, app);
        MainActivity activity = startMain();
        // Discards services started during launch, so the next call sees only the start caused by
        // the click.
        nextLockService(true);
        activity.findViewById(R.id.ll_lock_home).performClick();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        // Recorded before the service runs, so the later equality shows the overlay drew from the
        // fresh cache without fetching.
        int requests = backend.server.getRequestCount();
        startAndTurnScreenOff(nextLockService(true));

        ViewPager pager = overlay();
        assertNotNull(pager);
        assertTrue(text(pager, R.id.tv_time_hour_lock).matches("\\d\\d:\\d\\d"));
        assertEquals("Lyon, France", text(pager, R.id.tv_address_lock));
        // The cached 50 °F is shown as 10, because setUp chose Celsius.
        assertEquals("10", text(pager, R.id.tv_temperature_lock));
        assertEquals("c", text(pager, R.id.tv_type_temperate_lock));
        RecyclerView hours = list(pager, R.id.rv_hour_weather);
        assertEquals(3, hours.getAdapter().getItemCount());
        // first hour at the place's offset (+1 h), in °C
        assertEquals("23:13", text(hours.getChildAt(0), R.id.tv_lock_hour_time));
        assertEquals("15°", text(hours.getChildAt(1), R.id.tv_lock_hour_temperature));

        // Page 1 is the details page, where humidity 0.6 and cloud cover 0.42 appear as
        // percentages.
        pager.setCurrentItem(1);
        idle();
        assertEquals("10", text(pager, R.id.tv_temperature_lock_details));
        assertEquals("60 %", text(pager, R.id.tvHumidity));
        assertEquals("42 %", text(pager, R.id.tvCloudCover));
        RecyclerView days = list(pager, R.id.rv_day_lock_details);
        assertEquals(2, days.getAdapter().getItemCount());
        // The first day's 68 °F maximum and the second day's 32 °F minimum, both in Celsius.
        assertEquals("20°", text(days.getChildAt(0), R.id.tv_lock_day_max));
        assertEquals("0°", text(days.getChildAt(1), R.id.tv_lock_day_min));
        assertEquals(3, list(pager, R.id.rv_hour_lock_details).getAdapter().getItemCount());
        // fresh data is not fetched again
        assertEquals(requests, backend.server.getRequestCount());

        pager.setCurrentItem(0);
        idle();
        UnlockBar bar = pager.findViewById(R.id.iv_unlock);
        // Sliding the knob's full width unlocks: the overlay is removed and the minute tick
        // receiver is unregistered.
        slide(pager, bar, bar.getWidth());
        assertNull(overlay());
        assertFalse(timeReceiverRegistered());
    }

    @Test
    public void aShortSlideSpringsBackAndKeepsTheLockScreen() {
        startAndTurnScreenOff();
        UnlockBar bar = overlay().findViewById(R.id.iv_unlock);
        // A zero width would mean no layout ran, and the half-width slide below would test
        // nothing.
        assertTrue(bar.getWidth() > 0);

        // Half the width falls short of unlocking, so both the overlay and the tick receiver
        // remain.
        slide(overlay(), bar, bar.getWidth() / 2f);

        assertNotNull(overlay());
        assertTrue(timeReceiverRegistered());
    }

    @Test
    public void untickingTheLockScreenInItsSettingsStoresFalseStopsTheServiceAndDismisses() {
        startAndTurnScreenOff();
        overlay().findViewById(R.id.iv_setting_lock).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ToggleButton lockToggle = dialog.findViewById(R.id.tg_lock_screen_menu);
        // Checked because setUp stored the lock screen as on.
        assertTrue(lockToggle.isChecked());

        lockToggle.performClick();
        // The preference change, service stop and dismissal happen only after Done, not on the
        // toggle tap itself.
        dialog.findViewById(R.id.tvDoneLock).performClick();
        idle();

        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(CheckScreenStateService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(dialog.isShowing());
        assertNull(overlay());
    }

    @Test
    public void oldDataIsFetchedAgainStoredAndShown() {
        // Sixteen minutes old, which is past freshness, so showing the lock screen triggers one
        // fetch.
        cacheForecast(System.currentTimeMillis() - 16 * 60 * 1000);
        boolean[] notified = {false};
        WeatherUpdateListener listener = () -> notified[0] = true;
        // The registry is static; unregistering in finally keeps this listener out of later tests
        // even if the wait fails.
        WeatherConstants.WeatherRegistry.register(listener);
        try {
            startAndTurnScreenOff();
            // The fetched answer arrives off the main thread. The listener fires once it is
            // stored, and idle then lets the overlay redraw.
            TestBackend.waitFor(() -> notified[0]);
            idle();
        } finally {
            WeatherConstants.WeatherRegistry.unregister(listener);
        }

        WeatherEntity stored = ApplicationModules.getInstance().getWeatherData(app, ApplicationModules.getAddressId(place));
        assertEquals(1, backend.server.getRequestCount());
        assertTrue(System.currentTimeMillis() - stored.getUpdatedTime() < 60 * 1000);
        assertEquals(stored.getHourly().getData().size(),
                list(overlay(), R.id.rv_hour_weather).getAdapter().getItemCount());
        // More than the three cached hours shows that the list came from the backend's answer, not
        // from the old cache.
        assertTrue(stored.getHourly().getData().size() > 3);
    }

    @Test
    public void rateOpensThePlayStoreAndClosesTheLockScreen() {
        startAndTurnScreenOff();
        ViewPager pager = overlay();
        // The rate button sits on the details page.
        pager.setCurrentItem(1);
        idle();

        pager.findViewById(R.id.iv_rate_details_lock).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // A view intent whose data names the app's package id; the overlay is dismissed as it
        // opens.
        assertTrue(started.getDataString().contains("id=com.garvolix.weathersoft.radarsoft.widgetradar"));
        assertNull(overlay());
    }

    @Test
    public void turningTheLockScreenOffFromTheMainScreenStopsTheServiceOnlyAfterConfirming() {
        MainActivity activity = startMain();
        // Drops stops from launch, so only a stop caused through the dialog is seen.
        nextLockService(false);
        activity.findViewById(R.id.ll_lock_home).performClick();
        // The lock screen is on from setUp, so the click asks for confirmation instead of turning
        // it off.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        // Until the user confirms, the preference stays true and no stop is issued.
        assertNull(nextLockService(false));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertNotNull(nextLockService(false));
    }
}
