package com.garvolix.weathersoft.radarsoft.widgetradar.activities.radar;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.Preference;
import com.garvolix.weathersoft.radarsoft.widgetradar.fragments.NavigationMenuRadar;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Geometry;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private RadarActivity open(boolean hideRate) {
        Address place = new Address();
        place.setFormatted_address("Berlin, Germany");
        place.setGeometry(new Geometry(new Location(52.52, 13.405)));
        Preference.saveAddressList(app, Collections.singletonList(place));
        Intent intent = new Intent(app, RadarActivity.class)
                .putExtra("ADDRESS_ID", ApplicationModules.getAddressId(place))
                .putExtra("HIDE_RATE", hideRate);
        return Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
    }

    @Test
    public void thePlaceIsShownAndBackReturnsItsName() {
        RadarActivity activity = open(false);
        assertEquals("Berlin, Germany", ((TextView) activity.findViewById(R.id.tv_radar_address)).getText().toString());
        assertEquals("52.5200, 13.4050", ((TextView) activity.findViewById(R.id.tv_radar_coordinates)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_rate_radar).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_menu_radar) instanceof NavigationMenuRadar);
        assertEquals(View.GONE, activity.findViewById(R.id.rl_auto_start_manager).getVisibility());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Berlin, Germany", shadowOf(activity).getResultIntent().getStringExtra("ADDRESS_NAME"));
    }

    @Test
    public void hideRateHidesTheRateButtonAndAnAutoStartPhoneShowsTheDrawerRow() {
        ShadowBuild.setManufacturer("Xiaomi");
        RadarActivity activity = open(true);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_rate_radar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_auto_start_manager).getVisibility());
    }
}
