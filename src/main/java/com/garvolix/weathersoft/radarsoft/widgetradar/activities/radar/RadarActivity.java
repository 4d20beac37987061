/*
 * Shows one place found by its ADDRESS_ID through ApplicationModules, with a side drawer holding
 * NavigationMenuRadar and a rate button that opens the store page. showPlace always reads the id
 * from the current intent, and onNewIntent replaces that intent, so the same instance can switch
 * places. The last place shown is kept in a field so returnToMain can report its name.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.activities.radar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.activities.BaseActivity;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppIntents;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.FragmentHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.fragments.NavigationMenuRadar;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;

/**
 * The radar screen of one place (ADDRESS_ID). No radar map is drawn: a plain panel shows the
 * place's name and coordinates. Back returns ADDRESS_NAME so MainActivity shows that page.
 */
public class RadarActivity extends BaseActivity {

    private DrawerLayout drawerLayout;
    /**
     * The place last shown; null when the id matched nothing, which returnToMain handles.
     */
    private Address address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        drawerLayout = findViewById(R.id.drawer_layout_radar);
        findViewById(R.id.btn_menu_radar).setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        View rateButton = findViewById(R.id.btn_rate_radar);
        // MainActivity sets HIDE_RATE while it has a network error
        rateButton.setVisibility(getIntent().getBooleanExtra("HIDE_RATE", false) ? View.GONE : View.VISIBLE);
        rateButton.setOnClickListener(v -> AppIntents.openPlayStore(this));
        FragmentHelper.showFragment(new NavigationMenuRadar(), false, "NavigationMenuRadar",
                getSupportFragmentManager(), R.id.fl_menu_radar);
        showPlace();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Started with FLAG_ACTIVITY_SINGLE_TOP: a second start shows the new place
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, including the one in showPlace, see the new
        // extras.
        setIntent(intent);
        showPlace();
    }

    private void showPlace() {
        // Searches the whole address list on each call; an id that no longer matches, e.g. a place
        // whose coordinates changed, gives null.
        address = ApplicationModules.getAddressById(this, getIntent().getStringExtra("ADDRESS_ID"));
        TextView name = findViewById(R.id.tv_radar_address);
        TextView coordinates = findViewById(R.id.tv_radar_coordinates);
        // A place without coordinates still shows its name; only a missing place shows the
        // not-found label. The coordinates are cleared in both cases so a previous place's values
        // don't linger after onNewIntent.
        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            name.setText(address == null ? getString(R.string.lbl_location_not_found) : address.getFormatted_address());
            coordinates.setText("");
            return;
        }
        name.setText(address.getFormatted_address());
        // Latitude then longitude fill the two placeholders of lbl_radar_coordinates.
        coordinates.setText(getString(R.string.lbl_radar_coordinates,
                address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()));
    }

    /**
     * Back closes the drawer first, then returns to MainActivity.
     */
    @Override
    public void onBackAction() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            returnToMain();
        }
    }

    /**
     * The place's name goes back so MainActivity selects its page.
     */
    public void returnToMain() {
        Intent data = new Intent();
        // With no place found an empty name is sent rather than none, so the result always carries
        // the extra.
        data.putExtra("ADDRESS_NAME", address == null ? "" : address.getFormatted_address());
        setResult(RESULT_OK, data);
        finish();
    }
}
