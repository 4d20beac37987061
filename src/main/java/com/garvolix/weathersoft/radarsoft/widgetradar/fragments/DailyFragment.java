/*
 * Shows a list of daily forecasts that arrive through the fragment arguments; it loads nothing
 * itself. onCreateView inflates the layout and calls initViews, which binds the views and sets the
 * toolbar as the host's action bar. initViews then reads the day list, offset, timezone and
 * address from the arguments, copies the days into items and hands items to a WeatherListAdapter
 * as its day list. When the temperature unit or time format changes, the adapter is rebuilt from
 * the same stored fields so the new settings take effect.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.lockscreen.WeatherListAdapter;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AdFactory;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.DataDay;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.WeatherConstants;
import com.utility.SharedPreference;

import java.util.ArrayList;

public class DailyFragment extends WeatherFragment {

    private View rootView;
    private Toolbar toolbar;
    private ListView listView;
    private ImageView darkBackground;
    private WeatherListAdapter adapter;
    /**
     * The adapter is built over this list, not over days; updateItems refills it from days.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private ArrayList<DataDay> days = new ArrayList<>();
    /**
     * Read from KEY_OFFSET; Bundle.getInt gives 0 when the key is absent, so no offset is applied
     * then.
     */
    private int offsetMillis = 0;
    private String timezone;
    private String addressName;
    private TextView addressNameView;
    private LinearLayout  bottomBanner;

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        // Bumps a static counter shared by the list screens; it grows each time the view is
        // recreated, not once per fragment.
        WeatherConstants.listScreenCount ++;
        initViews();
        return rootView;
    }

    private void updateItems() {
        // Clearing first keeps items from holding days twice if this runs again. days must be
        // non-null here, so the arguments need a KEY_DAY list.
        items.clear();
        items.addAll(days);
    }


    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_daily);
        addressNameView = (TextView) rootView.findViewById(R.id.tv_address_name);
        listView = (ListView) rootView.findViewById(R.id.lvDay);
        bottomBanner = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        // Once the views are bound, getContext() is cast to AppCompatActivity to install the
        // toolbar as its action bar with an up button, so this fragment must be hosted by an
        // AppCompatActivity.
        darkBackground = (ImageView) rootView.findViewById(R.id.iv_dark_background);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        showBottomBanner();
        // Arguments must be set before the view is created; they are read here with no null check.
        Bundle bundle = getArguments();
        days = (ArrayList<DataDay>) bundle.getSerializable("KEY_DAY");
        offsetMillis = bundle.getInt("KEY_OFFSET");
        timezone = bundle.getString("KEY_TIMEZONE");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressNameView.setText(addressName);
        updateItems();
        // items fills the day-list slot and null the hourly slot; the unit and clock flags are
        // fixed into the adapter now, which is why the change callbacks build a new one.
        adapter = new WeatherListAdapter(getActivity(), null, items,timezone, offsetMillis, WeatherConstants.dailyListType,isFahrenheitTemperature(),isTimeFormat12H());
        listView.setAdapter(adapter);
        // With no days the list is hidden and mainActivity, inherited from WeatherFragment, is
        // asked to show its home background instead.
        if (items.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.setHomeBackground(true);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        updateDarkBackground();
    }

    public void updateDarkBackground() {
        // The preference defaults to false, so the dark overlay stays hidden until the setting is
        // switched on.
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }

    public void showBottomBanner() {
        // Places the banner view held in WeatherConstants into the bottom container.
        AdFactory.showAdView(bottomBanner, WeatherConstants.bannerAdView);
    }

    /**
     * Rebuilds the adapter from the stored items, timezone and offset, so it picks up whatever isFahrenheitTemperature()
     * and isTimeFormat12H() return at this point.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        adapter = new WeatherListAdapter(getActivity(), null, items, timezone, offsetMillis, WeatherConstants.dailyListType, isFahrenheitTemperature(),isTimeFormat12H());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Same rebuild as in onTemperatureUnitChanged.
     */
    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        adapter = new WeatherListAdapter(getActivity(), null, items, timezone, offsetMillis, WeatherConstants.dailyListType, isFahrenheitTemperature(),isTimeFormat12H());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
