package com.garvolix.weathersoft.radarsoft.widgetradar.fragments;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.TestBackend;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.PreferenceHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.utility.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The units dialog over an open hourly list.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitSettingsDialogTest {
    private final TestBackend backend = new TestBackend();
    private AppCompatActivity activity;
    private WeatherEntity tokyo;
    private ListView list;
    private UnitSettingsDialog dialogFragment;

    @Before
    public void setUp() throws Exception {
        backend.start();
        tokyo = ListsTest.forecast(35.6762, 139.6503);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.fragment_container);
        activity.setContentView(container);
        HourlyListFragment fragment = new HourlyListFragment();
        fragment.setArguments(ListsTest.pageBundle(tokyo, "Tokyo, Japan", true));
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
                .addToBackStack(null).commit();
        idle();
        list = activity.findViewById(R.id.lvHour);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View openDialog() {
        dialogFragment = UnitSettingsDialog.newInstance();
        dialogFragment.show(activity.getSupportFragmentManager().beginTransaction().addToBackStack(null), "units");
        idle();
        return dialogFragment.getView();
    }

    private void pick(View dialog, int row, int position) {
        dialog.findViewById(row).performClick();
        idle();
        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        picker.getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void fahrenheitAnd12hAreStoredOnDoneAndTheOpenListRedraws() {
        View dialog = openDialog();
        dialog.findViewById(R.id.tg_temperature).performClick();
        dialog.findViewById(R.id.tg_time_format).performClick();
        dialog.findViewById(R.id.btn_done).performClick();
        idle();

        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", activity));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", activity));
        assertFalse(dialog.isShown());
        double temperature = tokyo.getHourly().getData().get(0).getTemperature();
        assertEquals(Math.round(temperature) + "°F", ListsTest.text(list, 1, R.id.tv_hour_temperature));
        assertEquals(ListsTest.at(tokyo.getHourly().getData().get(0).getTime(), "GMT+09:00", "hh:mm a"),
                ListsTest.text(list, 1, R.id.tv_hour_time));
        assertTrue(ListsTest.text(list, 1, R.id.tv_hour_time).matches("\\d\\d:00 (AM|PM)"));
    }

    @Test
    public void inHgMsAndInAreStoredByNameAndTheLabelsShowThem() {
        View dialog = openDialog();
        pick(dialog, R.id.rl_pressure_format, 1);
        pick(dialog, R.id.rl_distance_format, 2);
        pick(dialog, R.id.rl_precipitation_format, 1);
        assertEquals("inHg", text(dialog, R.id.tv_pressure_format));
        assertEquals("m/s", text(dialog, R.id.tv_distance_format));
        assertEquals("in", text(dialog, R.id.tv_precipitation_format));
        dialog.findViewById(R.id.btn_done).performClick();
        idle();

        assertEquals("inHg", SharedPreference.getString(activity, "PRESSURE_UNIT", null));
        assertEquals("Ms", SharedPreference.getString(activity, "WIND_SPEED_UNIT", null));
        assertEquals("in", SharedPreference.getString(activity, "PRECIPITATION_UNIT", null));
        assertTrue(ListsTest.text(list, 1, R.id.tv_hour_pressure).matches("\\d\\d\\.\\d\\d inHg"));
        assertTrue(ListsTest.text(list, 1, R.id.tv_hour_wind).endsWith(" m/s"));
        assertTrue(ListsTest.text(list, 1, R.id.tv_hour_precipitation).endsWith(" in"));
        View again = openDialog();
        assertEquals("inHg", text(again, R.id.tv_pressure_format));
        assertEquals("m/s", text(again, R.id.tv_distance_format));
    }

    @Test
    public void leavingWithoutDoneChangesNothing() {
        View dialog = openDialog();
        dialog.findViewById(R.id.tg_temperature).performClick();
        pick(dialog, R.id.rl_pressure_format, 0);
        dialogFragment.getDialog().onBackPressed();
        idle();

        assertFalse(dialog.isShown());
        assertNull(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", activity));
        assertNull(SharedPreference.getString(activity, "PRESSURE_UNIT", null));
        assertTrue(ListsTest.text(list, 1, R.id.tv_hour_temperature).endsWith("°C"));
        View again = openDialog();
        assertEquals("mbar", text(again, R.id.tv_pressure_format));
        assertEquals("°C", text(again, R.id.tg_temperature));
    }
}
