package com.garvolix.weathersoft.radarsoft.widgetradar.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.TestBackend;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.Preference;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.GeoPlaceCache;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Geometry;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyLocationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestBackend backend;
    private MyLocationActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = new TestBackend().start();
        // as MainActivity.checkFamousCities stores them (the build does not pack assets yet)
        GeoPlaceCache.saveFamousCities(app, new String(Files.readAllBytes(
                Paths.get("src/main/assets/Famous_Cities")), StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    private ListView list(int id) {
        return activity.findViewById(id);
    }

    private List<String> names(int id) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(id).getAdapter().getCount(); i++) {
            names.add(((Address) list(id).getAdapter().getItem(i)).getFormatted_address());
        }
        return names;
    }

    private void search(String text) {
        ((TextView) activity.findViewById(R.id.et_search_location)).setText(text);
        activity.findViewById(R.id.btn_search_location).performClick();
        TestBackend.waitFor(() -> ((TextView) activity.findViewById(R.id.tv_places_title)).getText()
                .toString().equals(activity.getString(R.string.lbl_search_results)));
    }

    @Test
    public void aSearchedPlaceIsAddedAndReturned() {
        activity = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        assertEquals(25, list(R.id.lv_places).getAdapter().getCount());
        assertEquals("Paris, France", names(R.id.lv_places).get(0));

        search("Paris");
        assertEquals(Arrays.asList("Paris, France"), names(R.id.lv_places));
        shadowOf(list(R.id.lv_places)).performItemClick(0);

        assertEquals("Paris, France", Preference.getAddressList(app).get(0).getFormatted_address());
        assertEquals(48.8566, Preference.getAddressList(app).get(0).getGeometry().getLocation().getLat(), 1e-6);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
        assertEquals("Paris, France", result.getStringExtra("KEY_FORMATTED_ADDRESS"));
    }

    @Test
    public void aSearchWithNoMatchShowsAnEmptyList() {
        activity = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        search("Atlantis");
        assertEquals(0, list(R.id.lv_places).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_place_found).getVisibility());
    }

    @Test
    public void aRemovedPlaceIsStoredAndBackReportsTheChangeWhileAPickOnlyNamesThePlace() {
        Preference.saveAddressList(app, Arrays.asList(place("Berlin, Germany", 52.52, 13.405),
                place("Rome, Italy", 41.9028, 12.4964)));
        activity = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        assertEquals(Arrays.asList("Berlin, Germany", "Rome, Italy"), names(R.id.lv_saved_places));

        list(R.id.lv_saved_places).getChildAt(0).findViewById(R.id.btn_remove_place).performClick();
        assertEquals(Arrays.asList("Rome, Italy"), names(R.id.lv_saved_places));
        assertEquals(1, Preference.getAddressList(app).size());
        activity.onBackPressed();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(result.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
        assertFalse(result.hasExtra("KEY_FORMATTED_ADDRESS"));

        activity = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        shadowOf(list(R.id.lv_saved_places)).performItemClick(0);
        result = shadowOf(activity).getResultIntent();
        assertEquals("Rome, Italy", result.getStringExtra("KEY_FORMATTED_ADDRESS"));
        assertFalse(result.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
        assertEquals(0, backend.server.getRequestCount());
    }
}
