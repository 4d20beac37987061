/*
 * Robolectric tests of MainActivity's home screen. They cover the circular pager of places with
 * the ad page last, the title and background following the page, display units, the IP fallback
 * for the current place, and drawer toggles stored in preferences with the lock icon following.
 * They also cover the back key, the pro prompt count and the hand-off from SettingActivity. setUp
 * gives each test a running TestBackend and two saved places, and tearDown stops the backend. A
 * test that stops it early starts a new one so that tearDown still has one to stop. The helpers
 * move the simulated clock (idle, frames), fake finger drags (swipe), seed the forecast cache
 * (cache) and read drawable resource ids through shadows.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garvolix.weathersoft.radarsoft.widgetradar.activities.SettingActivity;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.PreferenceHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.WeatherBackgroundMapper;
import com.garvolix.weathersoft.radarsoft.widgetradar.fragments.NavigationDrawerFragment;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.Currently;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.garvolix.weathersoft.radarsoft.widgetradar.service.CheckScreenStateService;
import com.utility.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static com.garvolix.weathersoft.radarsoft.widgetradar.AppStart.currentPage;
import static com.garvolix.weathersoft.radarsoft.widgetradar.AppStart.pages;
import static com.garvolix.weathersoft.radarsoft.widgetradar.AppStart.startApp;
import static com.garvolix.weathersoft.radarsoft.widgetradar.AppStart.text;
import static com.garvolix.weathersoft.radarsoft.widgetradar.AppStart.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private TestBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new TestBackend().start();
        AppStart.saveTwoPlaces();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static void idle(int millis) {
        // Advances Robolectric's simulated main-looper clock, running every message due within
        // that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets animations run as on a device, which draws a frame every 16 ms.
     */
    private static void frames(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms give about 960 ms of simulated time. Each frame is drawn because some
        // animations only advance when their view is drawn.
        for (int i = 0; i < 60; i++) {
            idle(16);
            decor.draw(canvas);
        }
    }

    private static ViewPager pager(MainActivity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    private static void swipe(MainActivity activity) {
        ViewPager pager = pager(activity);
        // Six steps of -1/10 of the width drag the content 60 percent leftwards. Past half a page,
        // endFakeDrag settles on the next page, and frames lets the settling animation finish.
        pager.beginFakeDrag();
        for (int i = 0; i < 6; i++) {
            idle(16);
            pager.fakeDragBy(-pager.getWidth() / 10f);
        }
        pager.endFakeDrag();
        frames(activity);
    }

    private void cache(String name, double lat, double lng, String icon) {
        // A forecast holding only the current icon, which is enough for the background. It is
        // saved under the id the app derives from the same place, so that place's page finds it.
        WeatherEntity entity = AppUtils.parseWeatherEntity("{\"currently\":{\"icon\":\"" + icon + "\"}}");
        entity.setUpdatedTime(System.currentTimeMillis());
        ApplicationModules.getInstance().saveWeatherData(app, ApplicationModules.getAddressId(TestBackend.place(name, lat, lng)), entity);
    }

    private static int background(MainActivity activity) {
        // getCreatedFromResId returns the resource the drawable was loaded from, so results
        // compare directly with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.ivHome)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The user allows the overlay on the settings screen the activity opened and comes back; the
     * activity hears of it only when it asked for a result.
     */
    private static void allowOverlay(MainActivity activity) {
        ShadowActivity.IntentForResult started;
        // Skips other activities started for result until the overlay settings screen. If that
        // screen never opened, started becomes null and the test fails.
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (!Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.intent.getAction()));
        ShadowSettings.setCanDrawOverlays(true);
        // A negative request code marks a plain startActivity, for which no result is delivered.
        if (started.requestCode >= 0) {
            // The result is CANCELED with no data, so the activity must check canDrawOverlays
            // itself to learn that the overlay was allowed.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        }
    }

    private static int lockIcon(MainActivity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_lock_home)).getDrawable()).getCreatedFromResId();
    }

    private static SwitchCompat toggle(MainActivity activity, int id) {
        return (SwitchCompat) activity.findViewById(id);
    }

    private List<Dialog> proPrompts() {
        // getShownDialogs keeps every dialog shown during the test, so this counts pro prompts
        // over all opens, not only the latest one.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof MaterialDialog
                && app.getString(R.string.lbl_get_pro_version_title).contentEquals(((MaterialDialog) d).getContentView().getText()))
                .collect(Collectors.toList());
    }

    @Test
    public void startShowsCurrentPlaceSavedPlacesAndAdAndTheTitleFollowsThePage() {
        MainActivity activity = startApp();
        // The found current place comes first, then the saved places, then the ad page.
        assertEquals(Arrays.asList("Paris,France", "London,United Kingdom", "Tokyo,Japan",
                app.getString(R.string.txt_advertisement)), pages(activity));
        // Item 1 is the first place, because position 0 is not a page of its own.
        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals("Paris,France", title(activity));
        // The first run asks for the location permission (the IP lookup serves meanwhile).
        assertEquals(1004, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A finger's swipe to a cached place: the background follows the place.
        cache("London,United Kingdom", 51.5074, -0.1278, "snow");
        // London gets snow and Tokyo rain, so each swipe can be checked by its background.
        cache("Tokyo,Japan", 35.6762, 139.6503, "rain");
        // From Paris to London.
        swipe(activity);
        assertEquals("London,United Kingdom", title(activity));
        assertEquals(R.drawable.bg_snow, background(activity));
        // On to Tokyo.
        swipe(activity);
        assertEquals(R.drawable.bg_rain, background(activity));
        // Left of the first place comes the ad page, the last one.
        pager(activity).setCurrentItem(1);
        frames(activity);
        pager(activity).setCurrentItem(0);
        frames(activity);
        // Moving to 0 lands on 4, the ad page, because there are four real pages at items 1–4.
        assertEquals(4, pager(activity).getCurrentItem());
        assertEquals(app.getString(R.string.txt_advertisement), title(activity));
    }

    @Test
    public void thePagerTitlesTheFirstPlaceAtOnceAndADestroyDuringTheSplashLeavesTheSetupUndone() {
        // Created only, with no start or resume. The title already names the first saved place,
        // since no current place has been found yet.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals("London,United Kingdom", title(controller.get()));
        // Destroyed (a rotation, say) before the splash ends: the dead activity asks for nothing.
        controller.destroy();
        // Eight seconds of simulated time run well past the splash's delayed work.
        idle(8000);
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void thePrivacyPolicyOpensTheCountrysPageInTheBrowser() {
        MainActivity activity = startApp();
        activity.findViewById(R.id.tv_drawer_privacy).performClick();
        Intent[] view = new Intent[1];
        TestBackend.waitFor(() -> {
            // Drains the started activities until an ACTION_VIEW intent is found, ignoring any
            // others. Repeated passes pick up intents started later.
            for (Intent started; view[0] == null && (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(started.getAction())) view[0] = started;
            }
            return view[0] != null;
        });
        // The country code comes from the IP lookup that TestBackend answers with France.
        assertEquals("https://privacy.example/policy?country=fr", view[0].getDataString());
    }

    @Test
    public void thePageShowsTheCachedForecastInTheChosenUnits() {
        // The Fahrenheit setting is a string "true" in PreferenceHelper, while the wind unit lives
        // in SharedPreference.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        SharedPreference.setString(app, "WIND_SPEED_UNIT", "Ms");
        MainActivity activity = startApp();
        WeatherEntity entity = ApplicationModules.getInstance().getWeatherData(app,
                ApplicationModules.getAddressId(ApplicationModules.getCurrentAddress(app)));
        Currently now = entity.getCurrently();
        View page = currentPage(activity);
        // Shown rounded with a °F suffix, as the chosen unit.
        assertEquals(Math.round(now.getTemperature()) + "°F", text(page, R.id.tv_page_temperature));
        assertEquals(now.getSummary(), text(page, R.id.tv_page_summary));
        // Wind arrives in mph and is shown converted to m/s, formatted by AppUtils.
        assertEquals("Wind " + AppUtils.formatDecimal(app, AppUtils.mphToMs(now.getWindSpeed())) + " m/s", text(page, R.id.tv_page_wind));
        // Humidity is a fraction shown as a percentage: 0.63 becomes "63%".
        assertEquals("Humidity " + Math.round(now.getHumidity() * 100) + "%", text(page, R.id.tv_page_humidity));
        assertEquals(WeatherBackgroundMapper.getBackground(now.getIcon()), background(activity));

        // A second start takes the forecast from the cache.
        int requests = backend.server.getRequestCount();
        startApp();
        assertEquals(requests, backend.server.getRequestCount());
    }

    @Test
    public void theLocationButtonFindsThePlaceByIpAndWithoutBackendTheSavedPlacesStay() throws Exception {
        // With no backend, the IP lookup fails and a toast reports it. Only the saved places and
        // the ad page remain, and the title shows London.
        backend.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(Arrays.asList("London,United Kingdom", "Tokyo,Japan", app.getString(R.string.txt_advertisement)),
                pages(activity));
        assertEquals("London,United Kingdom", title(activity));

        // A new backend is started before the location button is clicked, and tearDown stops this
        // one.
        backend = new TestBackend().start();
        activity.findViewById(R.id.ivLocation).performClick();
        assertEquals(1004, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denied location permission makes the app fall back to the IP lookup, which inserts
        // Paris as the first page.
        activity.onRequestPermissionsResult(1004, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        TestBackend.waitFor(() -> "Paris,France".equals(title(activity)));
        assertEquals("Paris,France", pages(activity).get(0));
        // After the insert the pager shows item 1, the new current place.
        assertEquals(1, pager(activity).getCurrentItem());
    }

    @Test
    public void drawerTogglesAreStoredAndReadBackAndTheLockIconFollows() {
        MainActivity activity = startApp();
        // The start's news prompt: granting allows the overlay and leaves the lock screen off.
        MaterialDialog news = (MaterialDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof MaterialDialog
                && app.getString(R.string.lbl_today_weather_news).contentEquals(((MaterialDialog) d).getTitleView().getText()))
                .findFirst().get();
        // Granting the news prompt leads to the overlay request handled by allowOverlay.
        news.getActionButton(DialogAction.POSITIVE).performClick();
        allowOverlay(activity);
        // Allowing the overlay here must not switch the lock screen on.
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        // Drains every service started so far and checks that none is CheckScreenStateService.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertNotEquals(CheckScreenStateService.class.getName(), started.getComponent().getClassName());
        }
        int[] toggles = {R.id.sw_drawer_lock_screen, R.id.sw_drawer_ongoing_notification, R.id.sw_drawer_daily_notification,
                R.id.sw_drawer_dark_background, R.id.sw_drawer_full_address, R.id.sw_drawer_news};
        for (int id : toggles) {
            // Each click flips one toggle from its start state: all are off except news.
            toggle(activity, id).performClick();
        }
        // Lets work posted by the toggle listeners run before the preferences are read.
        idle(100);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(R.drawable.ic_lock_home, lockIcon(activity));
        // The read defaults are the opposite of the expected values, so each assertion proves a
        // stored write. News defaults to true and must now read false.
        assertTrue(SharedPreference.getBoolean(app, "KEY_ONGOING_NOTIFICATION", false));
        // The daily notification is stored as the string "true", not as a boolean.
        assertEquals("true", PreferenceHelper.getStringSPR("KEY_DAILY_NOTIFICATION", app));
        assertTrue(SharedPreference.getBoolean(app, "KEY_DARK_BACKGROUND_ENABLE", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_dark_background).getVisibility());
        assertTrue(SharedPreference.getBoolean(app, "KEY_FULL_ADDRESS_NAME", false));
        assertFalse(SharedPreference.getBoolean(app, "KEY_NEWS_ENABLED", true));

        // A new activity must read every toggle back from preferences: all on except news.
        MainActivity again = startApp();
        for (int id : toggles) {
            assertEquals(id != R.id.sw_drawer_news, toggle(again, id).isChecked());
        }
        assertEquals(R.drawable.ic_lock_home, lockIcon(again));
        // Turning the lock screen off from the drawer swaps the home icon to unlocked.
        toggle(again, R.id.sw_drawer_lock_screen).performClick();
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(R.drawable.ic_unlock_home, lockIcon(again));
        // The home lock icon asks for the overlay, then turns the lock screen on and moves the drawer's toggle.
        ShadowSettings.setCanDrawOverlays(false);
        again.findViewById(R.id.ll_lock_home).performClick();
        allowOverlay(again);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertTrue(toggle(again, R.id.sw_drawer_lock_screen).isChecked());
    }

    @Test
    public void backOnHomeClosesTheDrawerThenAsksAndNeverShowAgainFinishes() {
        MainActivity activity = startApp();
        // The drawer layout and view are static fields of NavigationDrawerFragment. The drawer
        // opens without animation.
        NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView, false);
        // The first back only closes the drawer, and frames lets the close finish.
        activity.onBackPressed();
        frames(activity);
        assertFalse(NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START));

        // The second back shows the exit dialog instead of finishing.
        activity.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        ((CheckBox) exit.findViewById(R.id.cb_never_show_again)).setChecked(true);
        // Cancelling with "never show again" checked keeps the activity open, and the next back
        // finishes it with no dialog.
        exit.cancel();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theProPromptComesOnTheThirdOpenAndNotAfterNoThanks() {
        // All four opens share the app's preferences, so the open count carries from one activity
        // to the next.
        for (int open = 1; open <= 4; open++) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            idle(1000);
            // Because the shown dialogs accumulate, the count stays at 1 on the fourth open. That
            // proves the fourth open showed no new prompt.
            assertEquals(open >= 3 ? 1 : 0, proPrompts().size());
            if (open == 3) {
                ((MaterialDialog) proPrompts().get(0)).getActionButton(DialogAction.NEUTRAL).performClick();
                // The next open would be the 10th, which prompts again unless declined.
                SharedPreference.setInt(app, "GET_PRO_APP_VERSION", 9);
            }
            // The full teardown leaves no live activity before the next open.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void settingActivityWithAPlaceOpensThatPlaceWithTheDrawerOpen() {
        // Started with a place extra, SettingActivity finishes at once and hands over to
        // MainActivity with an intent flagged for the settings drawer and a widget.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent().putExtra("KEY_LOCATION_WIDGET", "Tokyo,Japan")).setup().get();
        assertTrue(settings.isFinishing());
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertTrue(intent.hasExtra("OPEN_APP_SETTINGS"));
        assertTrue(intent.getBooleanExtra("KEY_HAS_WIDGET", false));

        // The forwarded intent is replayed into MainActivity, as the platform would deliver it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(1500);
        // Waits for Paris to be inserted as the current place. The title must still name Tokyo, so
        // the requested place survives the insert.
        TestBackend.waitFor(() -> "Paris,France".equals(pages(activity).get(0)));
        frames(activity);
        assertEquals("Tokyo,Japan", title(activity));
        // OPEN_APP_SETTINGS leaves the drawer open on arrival.
        assertTrue(NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START));
    }
}
