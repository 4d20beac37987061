/*
 * Robolectric tests for the transparent 4x1 and 4x3 home-screen weather widgets. Each test starts
 * from two saved places and a cached Athens forecast, creates widgets through the shadow
 * AppWidgetManager, and reads what the providers drew from the shadow's views. List rows come from
 * the hourly and daily RemoteViewsService factories, loaded the way the launcher loads them. Taps
 * go through performClick and an idle main looper, so the resulting broadcasts are handled before
 * the assertions. Refreshes are checked through the pending JobScheduler job 114, and one test
 * also runs WidgetService against a local TestBackend. The cache holds °F and the Celsius setting
 * makes the widgets show rounded °C.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.widgets;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViewsService;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvolix.weathersoft.radarsoft.widgetradar.MainActivity;
import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.TestBackend;
import com.garvolix.weathersoft.radarsoft.widgetradar.activities.SettingActivity;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.Preference;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.PreferenceHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Location;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.garvolix.weathersoft.radarsoft.widgetradar.service.WidgetService;
import com.garvolix.weathersoft.radarsoft.widgetradar.widget_guide.AppWidgetSettingActivity;
import com.garvolix.weathersoft.radarsoft.widgetradar.widgets.base.BaseWidgetProvider;
import com.garvolix.weathersoft.radarsoft.widgetradar.widgets.items.WidgetDailyService;
import com.garvolix.weathersoft.radarsoft.widgetradar.widgets.items.WidgetHourlyService;
import com.garvolix.weathersoft.radarsoft.widgetradar.widgets.transparent.WidgetTransparentProvider_4x1;
import com.garvolix.weathersoft.radarsoft.widgetradar.widgets.transparent.WidgetTransparentProvider_4x3;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Package prefix that the widget intents put in front of their extra keys and action values,
     * as the broadcasts and job intents built below show.
     */
    private static final String PKG = "com.garvolix.weathersoft.radarsoft.widgetradar";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    private final Address athens = TestBackend.place("Athens, Greece", 37.98, 23.73);
    /**
     * Unix seconds taken by the latest cacheAthens call; the expected row times are derived from
     * it, because the cached hours and days start at that instant.
     */
    private long cachedAt;

    /** Athens (UTC+2) at 68 °F, "Light Rain"; 10 hours from now at 50, 51… °F, 10 days at 40.4, 41.4… °F. */
    private void cacheAthens(long updatedTime) {
        // The forecast times are in seconds, while updatedTime is stored as given (milliseconds,
        // judging by the comparison with currentTimeMillis in the refresh test).
        long now = cachedAt = System.currentTimeMillis() / 1000;
        JsonObject weather = new JsonObject();
        // Etc/GMT-2 is UTC+2, since the sign of POSIX-style zone names is inverted; athensTime
        // formats with GMT+2 to match it.
        weather.addProperty("timezone", "Etc/GMT-2");
        weather.addProperty("offset", "2");
        weather.addProperty("updatedTime", updatedTime);
        JsonObject currently = new JsonObject();
        currently.addProperty("summary", "Light Rain");
        currently.addProperty("temperature", 68);
        weather.add("currently", currently);
        JsonArray hours = new JsonArray();
        JsonArray days = new JsonArray();
        // Ten hourly points (50–59 °F) and ten daily points (40.4–49.4 °F), enough for two full
        // pages of four rows and a third, shorter page.
        for (int i = 0; i < 10; i++) {
            JsonObject hour = new JsonObject();
            hour.addProperty("time", now + i * 3600);
            hour.addProperty("temperature", 50 + i);
            hours.add(hour);
            JsonObject day = new JsonObject();
            day.addProperty("time", now + i * 86400);
            day.addProperty("temperatureMax", 40.4 + i);
            day.addProperty("moonPhase", "0.5");
            days.add(day);
        }
        weather.add("hourly", new JsonObject());
        weather.getAsJsonObject("hourly").add("data", hours);
        weather.add("daily", new JsonObject());
        weather.getAsJsonObject("daily").add("data", days);
        // The entity is keyed by Athens's address id, so only Athens has cached data; Oslo and
        // Bergen get none from here.
        ApplicationModules.getInstance().saveWeatherData(app, ApplicationModules.getAddressId(athens),
                AppUtils.parseWeatherEntity(weather.toString()));
    }

    @Before
    public void setUp() throws Exception {
        // Empties TestBackend's job queues so work left from an earlier test is not seen as
        // scheduled by this one.
        TestBackend.clearJobQueues();
        // Athens comes first, so new widgets show Athens; Oslo is second, so next and previous
        // have a place to move to.
        Preference.saveAddressList(app, Arrays.asList(athens, TestBackend.place("Oslo, Norway", 59.91, 10.75)));
        // Turns off Fahrenheit display: 68 °F is shown as "20" and 50 °F as "10°".
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", app);
        // Cached as updated just now; the refresh test caches again with an older time.
        cacheAthens(System.currentTimeMillis());
        // Registers both transparent providers as installed with the shadow manager before any
        // test creates widgets of them.
        for (Class<?> provider : Arrays.asList(WidgetTransparentProvider_4x1.class, WidgetTransparentProvider_4x3.class)) {
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(app, provider);
            widgets.addInstalledProvider(info);
        }
    }

    private View view(int widgetId, int viewId) {
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    private static String text(View row, int viewId) {
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    private static String athensTime(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("GMT+2"));
        return format.format(new Date(millis));
    }

    /** The widget's list factory, as the system binds it, after a (re)load. */
    private RemoteViewsService.RemoteViewsFactory list(Class<? extends RemoteViewsService> service, int widgetId) {
        // The factory is asked for a specific widget through EXTRA_APPWIDGET_ID, the same way the
        // system binds a widget's collection adapter.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        factory.onCreate();
        // The data is loaded here, so getCount and getViewAt answer right away; tests call
        // onDataSetChanged again after a page change to reload.
        factory.onDataSetChanged();
        return factory;
    }

    private View row(RemoteViewsService.RemoteViewsFactory factory, int position) {
        // Inflates the RemoteViews row into a real view, without a parent, so its TextViews can be
        // read.
        return factory.getViewAt(position).apply(app, null);
    }

    private void tap(int widgetId, int viewId) {
        view(widgetId, viewId).performClick();
        // The click fires the view's PendingIntent; idling the main looper runs the broadcast it
        // posts, so the widget has been redrawn before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addedWidgetsShowThePlaceAndThe4x3ItsHourlyAndDailyRows() {
        long before = System.currentTimeMillis();
        int small = widgets.createWidget(WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1);
        int large = widgets.createWidget(WidgetTransparentProvider_4x3.class, R.layout.view_widget_transparent_4x3);
        for (int id : new int[]{small, large}) {
            assertEquals("Athens, Greece", text(id, R.id.tv_address_name));
            assertEquals("20", text(id, R.id.tv_temp));
            assertEquals("Light Rain", text(id, R.id.tv_summary));
            String hour = text(id, R.id.tv_widget_hour);
            // The shown time may be taken from either side of a minute boundary while the widget
            // is created, so either minute is accepted.
            assertTrue(hour, hour.equals(athensTime("HH:mm", before)) || hour.equals(athensTime("HH:mm", System.currentTimeMillis())));
        }
        // The 4x1 layout has no hourly list, so only the 4x3 widget is checked for rows.
        assertNull(view(small, R.id.widget_hourly_list));

        RemoteViewsService.RemoteViewsFactory hourly = list(WidgetHourlyService.class, large);
        // Pages of four rows, even though ten hours and ten days are cached.
        assertEquals(4, hourly.getCount());
        // The first row is the first cached hour, because cacheAthens starts the hours at
        // cachedAt; 50 °F is 10 °C.
        assertEquals(athensTime("HH:mm", cachedAt * 1000), text(row(hourly, 0), R.id.tv_item_time));
        assertEquals("10°", text(row(hourly, 0), R.id.tv_item_temp));
        RemoteViewsService.RemoteViewsFactory daily = list(WidgetDailyService.class, large);
        assertEquals(4, daily.getCount());
        assertEquals(athensTime("EEE d", cachedAt * 1000), text(row(daily, 0), R.id.tv_item_day));
        // 40.4 °F: 4 °C once rounded to 40 °F, as the header shows it
        assertEquals("4", text(large, R.id.tv_temp_max));
        assertEquals("4°", text(row(daily, 0), R.id.tv_item_temp_max));
    }

    @Test
    public void withoutAPlaceTheWidgetIsEmpty() {
        // With no saved place, the provider draws its not-found layout, which has no tv_temp at
        // all; that is why the lookup gives null rather than an empty text.
        Preference.saveAddressList(app, Collections.<Address>emptyList());
        int id = widgets.createWidget(WidgetTransparentProvider_4x3.class, R.layout.view_widget_transparent_4x3);
        assertEquals("Location not found", text(id, R.id.tv_location_not_found));
        assertNull(view(id, R.id.tv_temp));
    }

    @Test
    public void nextAndPreviousCycleThePlaces() {
        int id = widgets.createWidget(WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1);
        // With two places, next moves from Athens to Oslo and then wraps back to Athens; previous
        // from Athens wraps to Oslo.
        tap(id, R.id.iv_next_widget);
        assertEquals("Oslo, Norway", text(id, R.id.tv_address_name));
        tap(id, R.id.iv_next_widget);
        assertEquals("Athens, Greece", text(id, R.id.tv_address_name));
        tap(id, R.id.iv_previous_widget);
        assertEquals("Oslo, Norway", text(id, R.id.tv_address_name));
        // The choice is stored per widget in WidgetAddressStore, as the id of the place at index 1
        // (Oslo).
        assertEquals(ApplicationModules.getAddressId(ApplicationModules.getAddressList(app).get(1)),
                WidgetAddressStore.getAddressId(app, id));
    }

    @Test
    public void aRowTapShowsTheNextPageOfThatListOnly() {
        int id = widgets.createWidget(WidgetTransparentProvider_4x3.class, R.layout.view_widget_transparent_4x3);
        RemoteViewsService.RemoteViewsFactory hourly = list(WidgetHourlyService.class, id);
        RemoteViewsService.RemoteViewsFactory daily = list(WidgetDailyService.class, id);
        // what the list's click template sends for a tapped row
        app.sendBroadcast(new Intent(app, WidgetTransparentProvider_4x3.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(PKG + "WIDGET_ACTION", PKG + ".WIDGET_HOURLY_NEXT"));
        // Lets the provider handle the row-tap broadcast before both factories reload their data.
        shadowOf(Looper.getMainLooper()).idle();
        hourly.onDataSetChanged();
        daily.onDataSetChanged();
        // Hourly moves to its second page, which starts at index 4 (54 °F = 12.2 °C, shown as
        // 12°), while daily stays on its first page at 4°.
        assertEquals("12°", text(row(hourly, 0), R.id.tv_item_temp)); // 54 °F, the fifth hour
        assertEquals("4°", text(row(daily, 0), R.id.tv_item_temp_max));

        // past the last page (hours 9 and 10) the first comes back
        WidgetAddressStore.hourlyNextIds.addAll(Arrays.asList(String.valueOf(id), String.valueOf(id)));
        hourly.onDataSetChanged();
        assertEquals("10°", text(row(hourly, 0), R.id.tv_item_temp));
    }

    @Test
    public void resizedHeightsPickTheLayoutVariants() {
        int id = widgets.createWidget(WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1);
        BaseWidgetProvider provider = (BaseWidgetProvider) widgets.getAppWidgetProviderFor(id);
        // Each pair gives the maximum height (in dp) written to the widget's options and the 4x1
        // layout variant that getLayoutId must pick for it.
        int[][] heightToLayout = {{60, R.layout.view_widget_transparent_4x1}, {95, R.layout.view_widget_transparent_4x1_hl},
                {110, R.layout.view_widget_transparent_4x1_s8}, {130, R.layout.view_widget_transparent_4x1_note8}};
        for (int[] pair : heightToLayout) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, pair[0]);
            // updateAppWidgetOptions stores the bundle and lets getLayoutId read the new height on
            // the next call.
            AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
            assertEquals(pair[1], provider.getLayoutId(app));
        }
    }

    @Test
    public void refreshRunsWidgetServiceAgainstTheBackendAndRedraws() throws Exception {
        TestBackend backend = new TestBackend().start();
        try {
            // The cache is backdated by two hours before the widget is created, which keeps a
            // stale entry in place while the refresh is waited for.
            cacheAthens(System.currentTimeMillis() - 2 * 60 * 60 * 1000L);
            int id = widgets.createWidget(WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1);
            // Drops jobs scheduled while the widget was created, so job 114 can only come from the
            // refresh tap.
            jobs.cancelAll();
            tap(id, R.id.iv_refresh_widget);
            assertNotNull(jobs.getPendingJob(114));
            // the widget keeps its content meanwhile, also when the home screen redraws it
            widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
            assertEquals("20", text(id, R.id.tv_temp));

            // the job the system runs: onHandleWork waits on a worker thread for the answers
            WidgetService service = Robolectric.buildService(WidgetService.class).create().get();
            Intent work = new Intent().putExtra(PKG + "WIDGET_REFRESH", PKG + "WIDGET_REFRESH")
                    .putExtra("ADDRESS_ID", ApplicationModules.getAddressId(athens));
            // onHandleWork is not public, so it is reached through reflection; calling it on the
            // test thread would block there.
            Method onHandleWork = WidgetService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            Thread worker = new Thread(() -> {
                try {
                    onHandleWork.invoke(service, work);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            worker.start();
            // The main thread keeps idling the looper in 200 ms steps while it waits, so anything
            // the worker posts to the main thread can run; the wait ends once the worker thread
            // has finished.
            TestBackend.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return !worker.isAlive();
            });
            assertTrue(backend.server.getRequestCount() > 0);
            WeatherEntity fresh = ApplicationModules.getInstance().getWeatherData(app, ApplicationModules.getAddressId(athens));
            // The fresh entry must have been stamped within the last minute, which rules out the
            // two-hour-old cache.
            assertTrue(System.currentTimeMillis() - fresh.getUpdatedTime() < 60 * 1000L);
            // The expected text repeats the widget's own rounding: round the °F value, convert it
            // to °C, then round again.
            assertEquals(String.valueOf(Math.round(AppUtils.toCelsius(Math.round(fresh.getCurrently().getTemperature())))),
                    text(id, R.id.tv_temp));
        } finally {
            backend.stop();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void widgetSettingsReachTheNextUpdate() {
        int shown = widgets.createWidget(WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1);
        tap(shown, R.id.iv_widget_setting);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertTrue(open.hasExtra("OPEN_WIDGET_SETTINGS"));
        // MainActivity opens the widget settings once, not again when it is recreated (a rotation)
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, open).setup();
        ComponentName widgetSettings = new ComponentName(app, AppWidgetSettingActivity.class);
        Intent started;
        do { // skips the location permission request of the start
            started = shadowOf(app).getNextStartedActivity();
        } while (!widgetSettings.equals(started.getComponent()));
        // Any further activity start after recreation must be something other than the widget
        // settings; the loop drains them all.
        main.recreate();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(widgetSettings, next.getComponent());
        }

        ActivityController<AppWidgetSettingActivity> settings = Robolectric.buildActivity(AppWidgetSettingActivity.class, started).setup();
        // Each click toggles a checkbox from its default; in this test they hide the settings icon
        // and take the calendar action away from the date.
        settings.get().findViewById(R.id.cb_widget_settings_icon).performClick();
        settings.get().findViewById(R.id.cb_widget_calendar).performClick();
        ((SeekBar) settings.get().findViewById(R.id.sb_widget_background)).setProgress(20);

        // A widget created after the settings changed must pick them up at its first update.
        int id = widgets.createWidget(WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1);
        // The background is drawn as a bitmap, and its centre pixel carries the chosen
        // transparency.
        Bitmap background = ((BitmapDrawable) ((ImageView) view(id, R.id.iv_background_widget)).getDrawable()).getBitmap();
        // the background's colour at the chosen 20 %
        assertEquals(0.2f * Color.alpha(app.getColor(R.color.dark)),
                Color.alpha(background.getPixel(background.getWidth() / 2, background.getHeight() / 2)), 1);
        assertEquals(View.GONE, view(id, R.id.iv_widget_setting).getVisibility());
        // with the calendar tap off, the date opens the widget's settings
        tap(id, R.id.tv_widget_date);
        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedRefreshIsNotRetriedByUpdatesButByATap() {
        // Bergen has no cached weather, so creating its widget must schedule a fetch at once.
        Address bergen = TestBackend.place("Bergen, Norway", 60.39, 5.32); // a place without data, in no other test
        Preference.saveAddressList(app, Collections.singletonList(bergen));
        int id = widgets.createWidget(WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1);
        assertNotNull("no data: fetched", jobs.getPendingJob(114));
        jobs.cancelAll();
        // Marks the address as failed, the same way WidgetService does after a failed refresh.
        WidgetAddressStore.setRefreshFailed(ApplicationModules.getAddressId(bergen)); // as WidgetService on a failure
        // A periodic update after a failure must not schedule job 114 again, or a failing fetch
        // would be retried at every update.
        widgets.getAppWidgetProviderFor(id).onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        assertNull(jobs.getPendingJob(114));
        // An explicit refresh tap still schedules the job, whatever the failure mark says.
        tap(id, R.id.iv_refresh_widget);
        assertNotNull(jobs.getPendingJob(114));
    }
}
