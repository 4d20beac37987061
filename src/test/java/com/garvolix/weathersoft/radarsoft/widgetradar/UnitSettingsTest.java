/*
 * Opens the units dialog from MainActivity's drawer and checks that its choices reach preferences
 * only when Done is tapped, that reopening it shows the stored choices, and that an hourly list,
 * open or reopened, shows values in the new units. Before each test setUp starts the local
 * backend, saves two places and starts the app. The openUnits and pick helpers idle the main
 * looper after every tap, so fragment transactions and dialogs are in place before the next view
 * or fragment lookup.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.PreferenceHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.fragments.NavigationDrawerFragment;
import com.garvolix.weathersoft.radarsoft.widgetradar.fragments.UnitSettingsDialog;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.DataHour;
import com.utility.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.garvolix.weathersoft.radarsoft.widgetradar.AppStart.startApp;
import static com.garvolix.weathersoft.radarsoft.widgetradar.ListsTest.idle;
import static com.garvolix.weathersoft.radarsoft.widgetradar.ListsTest.openList;
import static com.garvolix.weathersoft.radarsoft.widgetradar.ListsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The units dialog from the drawer, and the lists following it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitSettingsTest {
    /**
     * The application context the dialog writes its preferences through.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private TestBackend backend;
    /**
     * A fresh MainActivity from each setUp; openUnits finds the dialog in its fragment manager.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = new TestBackend().start();
        AppStart.saveTwoPlaces();
        activity = startApp();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * The drawer's "Units" item; the drawer is opened as the menu button does.
     */
    private UnitSettingsDialog openUnits() {
        // drawerLayout and drawerView are static fields of NavigationDrawerFragment, so
        // MainActivity must already have started.
        NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
        idle();
        activity.findViewById(R.id.tv_drawer_units).performClick();
        // Lets the dialog fragment's transaction commit; before that findFragmentByTag would
        // return null.
        idle();
        return (UnitSettingsDialog) activity.getSupportFragmentManager().findFragmentByTag("UnitSettingsDialog");
    }

    private static void pick(View dialog, int row, int position) {
        // Tapping a units row opens a MaterialDialog list of choices, found as the latest dialog
        // shown.
        dialog.findViewById(row).performClick();
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView()
                .findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling after the choice lets the dialog close and the label update before the next tap.
        idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void fahrenheitAnd12hAreStoredOnDoneAndAnOpenListRedraws() {
        // The hourly list is opened before the change so the test shows it redraws without being
        // reopened.
        ListView list = openList(activity, R.id.btn_page_hourly, R.id.lvHour);
        View dialog = openUnits().getView();
        // One click on each toggle moves temperature from Celsius to Fahrenheit and time from
        // 24-hour to 12-hour.
        dialog.findViewById(R.id.tg_temperature).performClick();
        dialog.findViewById(R.id.tg_time_format).performClick();
        dialog.findViewById(R.id.btn_done).performClick();
        idle();

        // Both flags are stored as the string "true", not as booleans.
        assertEquals("true", PreferenceHelper.getStringSPR("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals("true", PreferenceHelper.getStringSPR("KEY_FORMAT_TIME_12H", app));
        DataHour hour = (DataHour) list.getAdapter().getItem(1);
        // The row shows the rounded value with a °F suffix: a temperature of 71.6 gives "72°F".
        assertEquals(Math.round(hour.getTemperature()) + "°F", row(list, 1, R.id.tv_hour_temperature));
        // Times are formatted in GMT with the 12-hour pattern, so 14:00 shows as "02:00 PM".
        assertEquals(ListsTest.at(hour.getTime(), "GMT", "hh:mm a"), row(list, 1, R.id.tv_hour_time));
        assertTrue(row(list, 1, R.id.tv_hour_time).matches("\\d\\d:00 (AM|PM)"));
    }

    @Test
    public void inHgMsAndInAreStoredByNameTheLabelsShowThemAndSoDoTheLists() {
        View dialog = openUnits().getView();
        // Position 1 of the pressure choices is inHg, position 2 of the distance choices is m/s
        // and position 1 of the precipitation choices is in, as the labels below confirm.
        pick(dialog, R.id.rl_pressure_format, 1);
        pick(dialog, R.id.rl_distance_format, 2);
        pick(dialog, R.id.rl_precipitation_format, 1);
        assertEquals("inHg", text(dialog, R.id.tv_pressure_format));
        assertEquals("m/s", text(dialog, R.id.tv_distance_format));
        assertEquals("in", text(dialog, R.id.tv_precipitation_format));
        dialog.findViewById(R.id.btn_done).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("UnitSettingsDialog"));

        assertEquals("inHg", SharedPreference.getString(app, "PRESSURE_UNIT", null));
        // Wind speed is stored as "Ms" although the label shows "m/s", so readers must compare
        // against the stored name.
        assertEquals("Ms", SharedPreference.getString(app, "WIND_SPEED_UNIT", null));
        assertEquals("in", SharedPreference.getString(app, "PRECIPITATION_UNIT", null));
        ListView list = openList(activity, R.id.btn_page_hourly, R.id.lvHour);
        // Pressure shows as two digits with an optional single decimal, such as "29.9 inHg" or "30
        // inHg".
        assertTrue(row(list, 1, R.id.tv_hour_pressure).matches("\\d\\d(\\.\\d)? inHg"));
        assertTrue(row(list, 1, R.id.tv_hour_wind).endsWith(" m/s"));
        assertTrue(row(list, 1, R.id.tv_hour_precipitation).endsWith(" in"));
        activity.onBackPressed();
        // The reopened dialog fills its labels from the stored names.
        View again = openUnits().getView();
        assertEquals("inHg", text(again, R.id.tv_pressure_format));
        assertEquals("m/s", text(again, R.id.tv_distance_format));
        assertEquals("in", text(again, R.id.tv_precipitation_format));
    }

    @Test
    public void leavingWithoutDoneChangesNothing() {
        UnitSettingsDialog units = openUnits();
        units.getView().findViewById(R.id.tg_temperature).performClick();
        // A choice made in the list stays in the dialog until Done.
        pick(units.getView(), R.id.rl_pressure_format, 0);
        // Back press dismisses the dialog without Done, so nothing is written.
        units.getDialog().onBackPressed();
        idle();

        assertNull(PreferenceHelper.getStringSPR("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertNull(SharedPreference.getString(app, "PRESSURE_UNIT", null));
        View again = openUnits().getView();
        // With nothing stored the dialog falls back to Celsius and mbar.
        assertEquals("°C", text(again, R.id.tg_temperature));
        assertEquals("mbar", text(again, R.id.tv_pressure_format));
    }
}
