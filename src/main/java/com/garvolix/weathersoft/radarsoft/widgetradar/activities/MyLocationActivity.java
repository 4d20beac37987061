/*
 * Lets the user pick a place from two lists: the saved places read from Preference, and a second
 * list that starts as the famous cities and is replaced by geocoder results after a search.
 * Searches go out through HttpRequester and come back in onSuccess or onFailure, which refill the
 * second list. Every add or removal is stored at once by storeSavedPlaces, which sets listChanged.
 * Picking a place ends the screen through returnResult, which reports that flag along with the
 * picked name.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.Preference;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.ApiUrls;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.HttpRequester;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestType;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.FamousCity;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Geometry;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Location;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved places (pick or remove), a search through the backend geocoder and the famous cities
 * as ready picks. Adding or picking returns to MainActivity at once; removing returns on back.
 */
public class MyLocationActivity extends BaseActivity {

    private EditText searchText;
    private TextView placesTitle;
    private PlaceAdapter savedAdapter;
    private PlaceAdapter placesAdapter;
    /**
     * Kept apart from the adapter's own list so an empty search can show these again after search
     * results replaced them.
     */
    private final List<Address> famousCities = new ArrayList<>();
    /**
     * Set once the saved list has been written; returnResult passes it on.
     */
    private boolean listChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);
        searchText = findViewById(R.id.et_search_location);
        placesTitle = findViewById(R.id.tv_places_title);

        List<Address> saved = Preference.getAddressList(this);
        // Preference may give null when nothing is stored; an empty list keeps the adapter usable.
        savedAdapter = new PlaceAdapter(saved == null ? new ArrayList<>() : saved, true);
        ListView savedList = findViewById(R.id.lv_saved_places);
        savedList.setAdapter(savedAdapter);
        // A tap on a saved place only picks it; nothing is stored.
        savedList.setOnItemClickListener((parent, view, position, id) ->
                returnResult(savedAdapter.getItem(position).getFormatted_address()));

        List<FamousCity> cities = ApplicationModules.getInstance().getFamousCities(this);
        if (cities != null) {
            for (FamousCity city : cities) {
                // Each famous city becomes an Address named "name, country" with its coordinates,
                // so it can be saved like a geocoded result.
                Address address = new Address(city.name + ", " + city.country, false);
                address.setGeometry(new Geometry(new Location(city.latitude, city.longitude)));
                famousCities.add(address);
            }
        }
        // A copy is needed because showPlaces clears the adapter's backing list, which would
        // otherwise empty famousCities.
        placesAdapter = new PlaceAdapter(new ArrayList<>(famousCities), false);
        ListView placesList = findViewById(R.id.lv_places);
        placesList.setAdapter(placesAdapter);
        // The empty view appears when a search returns nothing.
        placesList.setEmptyView(findViewById(R.id.tv_no_place_found));
        placesList.setOnItemClickListener((parent, view, position, id) ->
                addAddress(placesAdapter.getItem(position)));

        findViewById(R.id.btn_back_my_location).setOnClickListener(v -> onBackAction());
        findViewById(R.id.btn_search_location).setOnClickListener(v -> search());
        // Only the keyboard's search action starts a search; returning false leaves other actions
        // to the default handling.
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        });
    }

    /**
     * An empty field shows the famous cities again; any other text is geocoded by the backend.
     */
    private void search() {
        String text = searchText.getText().toString().trim();
        if (text.isEmpty()) {
            showPlaces(R.string.lbl_famous_cities, famousCities);
            return;
        }
        // The answer comes back through this activity's onSuccess or onFailure, tagged
        // LOCATION_REQUEST.
        new HttpRequester().requestWithType(ApiUrls.geocodeAddressUrl(text), "SEARCH_ADDRESS", true,
                this, RequestType.LOCATION_REQUEST);
    }

    @Override
    public void onSuccess(RequestType type, String response, String extra) {
        // Other request types are ignored, so only a search answer refills the list.
        if (type != RequestType.LOCATION_REQUEST) {
            return;
        }
        // The geocoding results parse straight into Address (formatted_address, geometry)
        List<Address> found = null;
        // An unparseable answer is logged; it and an answer without a results field both end as an
        // empty list, which shows the empty view.
        try {
            JsonObject json = new Gson().fromJson(response, JsonObject.class);
            found = new Gson().fromJson(json.get("results"), new TypeToken<List<Address>>() {
            }.getType());
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        showPlaces(R.string.lbl_search_results, found == null ? new ArrayList<>() : found);
    }

    @Override
    public void onFailure(RequestType type, int errorCode, String errorMessage) {
        // Every failure, whatever its code, is shown as a missing network and clears the list.
        UtilsLib.showToast(this, R.string.network_not_found);
        showPlaces(R.string.lbl_search_results, new ArrayList<>());
    }

    private void showPlaces(int titleRes, List<Address> places) {
        placesTitle.setText(titleRes);
        // clear and addAll each notify the list view, so it redraws with the new places.
        placesAdapter.clear();
        placesAdapter.addAll(places);
    }

    /**
     * A place already saved (same name) is only picked, not saved twice.
     */
    private void addAddress(Address address) {
        String name = address.getFormatted_address();
        boolean saved = false;
        // Names are compared ignoring case, e.g. "paris, france" counts as saved when "Paris,
        // France" is; the loop goes on past a match.
        for (int i = 0; i < savedAdapter.getCount(); i++) {
            saved |= savedAdapter.getItem(i).getFormatted_address().equalsIgnoreCase(name);
        }
        if (!saved) {
            // Stored before returning, so the place is kept even though the screen closes right
            // away.
            savedAdapter.add(address);
            storeSavedPlaces();
        }
        // Picked whether or not it was new, so tapping an already saved place still selects it.
        returnResult(name);
    }

    private void removeAddress(Address address) {
        // Removes the first element of the saved list equal to this row's object, then writes the
        // shortened list.
        savedAdapter.remove(address);
        storeSavedPlaces();
    }

    private void storeSavedPlaces() {
        // Copies in adapter order, which is the on-screen order, so the stored order matches what
        // the user sees.
        List<Address> addresses = new ArrayList<>();
        for (int i = 0; i < savedAdapter.getCount(); i++) {
            addresses.add(savedAdapter.getItem(i));
        }
        Preference.saveAddressList(this, addresses);
        listChanged = true;
    }

    /**
     * MainActivity reads the data of every RESULT_OK, so back returns an intent too.
     */
    private void returnResult(String formattedAddress) {
        Intent data = new Intent();
        // The extra is added only after a write, so its absence means the saved list is unchanged.
        if (listChanged) {
            data.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true);
        }
        // Back passes null, so that result carries no place to select.
        if (formattedAddress != null) {
            data.putExtra("KEY_FORMATTED_ADDRESS", formattedAddress);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackAction() {
        returnResult(null);
    }

    /**
     * Row adapter for both lists; only the saved list is built with removable true and shows the
     * remove button.
     */
    private class PlaceAdapter extends ArrayAdapter<Address> {
        private final boolean removable;

        PlaceAdapter(List<Address> places, boolean removable) {
            super(MyLocationActivity.this, R.layout.item_place, places);
            this.removable = removable;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; every field and the listener are set again below, so
            // nothing from an earlier row remains.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_place, parent, false);
            Address address = getItem(position);
            ((TextView) view.findViewById(R.id.tv_place_name)).setText(address.getFormatted_address());
            View remove = view.findViewById(R.id.btn_remove_place);
            remove.setVisibility(removable ? View.VISIBLE : View.GONE);
            remove.setOnClickListener(v -> removeAddress(address));
            return view;
        }
    }
}
