/*
 * Shows an hourly forecast list built only from data passed in the fragment arguments; it fetches
 * nothing. onCreateView inflates the hourly layout, bumps the shared list-screen counter and calls
 * initViews. initViews installs the toolbar and reads the hourly and daily lists, timezone, offset
 * and address; it then copies the hours into hourlyItems and builds a WeatherListAdapter over both
 * lists. The moon phase comes from the first entry of the daily list. On a temperature, time
 * format or pressure change the adapter is rebuilt from the stored fields.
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
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.DataHour;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.WeatherConstants;
import com.utility.SharedPreference;

import java.util.ArrayList;

public class HourlyListFragment extends WeatherFragment {

    private View rootView;
    private ListView listView;
    private TextView addressNameView;
    private TextView timeView;
    private Toolbar toolbar;
    private ImageView darkBackground;
    private LinearLayout  bottomBanner;
    private WeatherListAdapter adapter;
    /**
     * The list handed to the adapter; copyHourlyItems fills it from hourlyData, which keeps the
     * list as read from the arguments.
     */
    private ArrayList<Object> hourlyItems = new ArrayList<>();
    /**
     * Read from KEY_DAY; its first element must be a DataDay, since initViews casts it to get the
     * moon phase.
     */
    private  ArrayList<Object> dayItems = new ArrayList<>();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private int offsetMillis = 0;
    private String timezone;
    private String addressName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        WeatherConstants.listScreenCount ++;
        initViews();
        return rootView;
    }

    private void copyHourlyItems() {
        // A missing KEY_HOURLY leaves hourlyItems empty, which later hides the list.
        if(hourlyData == null){
            return;
        }
        hourlyItems.clear();
        hourlyItems.addAll(hourlyData);
    }

    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressNameView = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeView = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        listView = (ListView) rootView.findViewById(R.id.lvHour);
        bottomBanner = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        darkBackground = (ImageView) rootView.findViewById(R.id.iv_dark_background);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        showBottomBanner();
        // Arguments must be set before the view is created. Both lists are cast from Serializable
        // with no element check, so a wrong element type only fails when that element is used.
        Bundle bundle = getArguments();
        hourlyData = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");
        dayItems = (ArrayList<Object>) bundle.getSerializable("KEY_DAY");
        copyHourlyItems();
		timezone = bundle.getString("KEY_TIMEZONE");
        // getInt gives 0 when KEY_OFFSET is absent.
        offsetMillis = bundle.getInt("KEY_OFFSET");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressNameView.setText(addressName);
        // Only the title is shown, with no formatted time after it, unlike the label in
        // HourlyFragment.
        timeView.setText(getContext().getString(R.string.title_hourly_weather));
        adapter = new WeatherListAdapter(getActivity(), hourlyItems,dayItems, timezone, offsetMillis, WeatherConstants.hourlyListType,isFahrenheitTemperature(),isTimeFormat12H());
        // Precondition: dayItems is non-null and non-empty; its entry at index 0 supplies the moon
        // phase for the whole hourly list.
        adapter.setMoonPhase(((DataDay)dayItems.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // With no hours the list is hidden and mainActivity is asked to show the home background.
        if (hourlyItems.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.setHomeBackground(true);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
        updateDarkBackground();
    }

    public void updateDarkBackground() {
        // The preference defaults to false, so the overlay stays hidden unless the setting is
        // enabled.
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }

    public void showBottomBanner() {
        AdFactory.showAdView(bottomBanner, WeatherConstants.bannerAdView);
    }

    /**
     * Rebuilds the adapter from the stored lists, timezone and offset so it picks up what isFahrenheitTemperature() and
     * isTimeFormat12H() return now. onTimeFormatChanged and onPressureUnitChanged do the same.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        adapter = new WeatherListAdapter(getActivity(), hourlyItems, dayItems, timezone, offsetMillis, WeatherConstants.hourlyListType, isFahrenheitTemperature(),isTimeFormat12H());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        adapter = new WeatherListAdapter(getActivity(), hourlyItems,dayItems, timezone, offsetMillis, WeatherConstants.hourlyListType, isFahrenheitTemperature(),isTimeFormat12H());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPressureUnitChanged() {
        super.onPressureUnitChanged();
        adapter = new WeatherListAdapter(getActivity(), hourlyItems, dayItems, timezone, offsetMillis, WeatherConstants.hourlyListType, isFahrenheitTemperature(),isTimeFormat12H());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
