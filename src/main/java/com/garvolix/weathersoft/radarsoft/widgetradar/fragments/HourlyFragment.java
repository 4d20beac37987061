/*
 * Shows the hourly forecast for one place at one timestamp, taken from a local cache or fetched
 * over the network. newInstance stores address, timezone, coordinates and timestamp in the
 * arguments. onCreate reads them and creates a WeatherFetcher with this fragment as its callback,
 * and onCreateView builds the list screen only when an address was given. loadWeather tries the
 * cache first, then the network; a fetched result arrives in onSuccess, which shows it and saves
 * it to the cache. dataPending and hourlyItems together decide when the empty-state banner
 * appears; setUseCurrentAddress must be called before the view is created and setDayData before
 * data is shown.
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
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestType;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.WeatherFetcher;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AdFactory;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.DateFormatter;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.DataDay;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.DataHour;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.WeatherConstants;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class HourlyFragment extends WeatherFragment {

    private String addressName,timeZone;
    private double latitude,longitude;
    private long timestamp;
    private View rootView;
    private ListView listView;
    private TextView addressNameView;
    private TextView timeView;
    private Toolbar toolbar;
    private View progressBar;
    private ImageView darkBackground;
    private LinearLayout bottomBanner;
    private LinearLayout emptyBanner;
    private WeatherListAdapter adapter;
    private ArrayList<Object> hourlyItems = new ArrayList<>();
    private WeatherFetcher loader;
    /**
     * Starts at 0, so the time first shown by initViews has no offset; showWeather replaces it
     * with the offset from the data and rewrites the time label.
     */
    private int offsetMillis = 0;
    /**
     * When true, the cache is read and written under the fixed name "CURRENT_ADDRESS" instead of
     * addressName.
     */
    private boolean useCurrentAddress = false;

    public void setUseCurrentAddress(boolean useCurrentAddress) {
        this.useCurrentAddress = useCurrentAddress;
    }

    /**
     * Used only for its moon phase, passed to the adapter in showWeather; when null, no moon phase
     * is set.
     */
    private DataDay dayData;

    public void setDayData(DataDay dayData) {
        this.dayData = dayData;
    }

    /**
     * The timestamp is in seconds and is multiplied by 1000 before formatting. The keys written
     * here must match the ones read back in onCreate(Bundle).
     */
    public static HourlyFragment newInstance(String addressName,String timeZone, double latitude, double longitude, long timestamp) {
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        args.putString("address_name",addressName);
        args.putString("timeZone",timeZone);
        args.putDouble("latitude",latitude);
        args.putDouble("longitude",longitude);
        args.putLong("time",timestamp);
        HourlyFragment fragment = new HourlyFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without "address_name" every field stays unset, loader stays null and addressName stays
        // null. In that case onCreateView(LayoutInflater, ...) falls back to the superclass view and
        // loadWeather is never reached.
        if (args != null && args.containsKey("address_name")) {
            addressName = args.getString("address_name");
            timeZone = args.getString("timeZone");
            latitude = args.getDouble("latitude");
            longitude = args.getDouble("longitude");
            timestamp = args.getLong("time");
            loader = new WeatherFetcher(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            initViews();
            loadWeather();
            return rootView;
        }
        return super.onCreateView(inflater,container,savedInstanceState);
    }

    /**
     * True until data has been shown or a request has succeeded; while true, updateBottomBanner
     * never shows the empty-state banner, so a load still in progress is not taken for an empty
     * result. onFailure leaves it true.
     */
    private boolean dataPending = true;

    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressNameView = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeView = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        listView = (ListView) rootView.findViewById(R.id.lvHour);
        bottomBanner = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        emptyBanner = (LinearLayout) rootView.findViewById(R.id.ll_banner_empty);
        darkBackground = (ImageView) rootView.findViewById(R.id.iv_dark_background);
        // dataPending is still true here, so only the bottom banner is shown.
        updateBottomBanner();
        // The progress bar stays visible until loadWeather finds cached data or no network, or
        // until the fetch calls back.
        progressBar.setVisibility(View.VISIBLE);
        addressNameView.setText(addressName);
        // offsetMillis is still 0 here, so this first label uses no offset until showWeather sets
        // one.
        timeView.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateFormatter.formatTimeWithFormat(context, timestamp * 1000, offsetMillis, AppUtils.getTimeFormat(getContext())));
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        updateDarkBackground();
    }

    public void updateDarkBackground() {
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }

    public void loadWeather(){
        String name = useCurrentAddress? "CURRENT_ADDRESS" : addressName;
        // A cached entity for this timestamp and name is shown at once and no request is made.
        WeatherEntity weatherEntity = ApplicationModules.getInstance().getHourlyWeatherData(getContext(),timestamp,name);
        if(weatherEntity != null){
            dataPending = false;
            progressBar.setVisibility(View.GONE);
            showWeather(weatherEntity);
            return;
        }
        // Offline with no cache: a toast is shown and the list stays unfilled; dataPending stays
        // true, so the empty banner is not shown either.
        if(!UtilsLib.isNetworkConnect(getContext())){
            UtilsLib.showToast(getContext(),getContext().getString(R.string.network_not_found));
            progressBar.setVisibility(View.GONE);
            return;
        }
        // The request is asynchronous; its result comes back through onSuccess or onFailure on
        // this fragment.
        loader.requestHourlyWeather(latitude,longitude,timestamp);
    }

    public void updateBottomBanner(){
        AdFactory.showAdView(bottomBanner,WeatherConstants.bannerAdView);
        // The empty-state banner is added only once loading has finished with no hourly rows.
        if(!dataPending && hourlyItems.isEmpty()){
            AdFactory.showAdView(emptyBanner, WeatherConstants.bannerAdView);
        }
    }

    private void setHourlyData(List<DataHour> data){
        // A null list leaves the previous rows in place instead of clearing them.
        if(data != null) {
            hourlyItems.clear();
            hourlyItems.addAll(data);
        }
    }

    public void showWeather(WeatherEntity entity) {
        dataPending = false;
        if(entity != null) {
            // Example: an offset of "-5.5" gives -5.5 × 3,600,000 = -19,800,000 ms. A value that
            // does not parse leaves offsetMillis as it was.
            try {
                // offset is given in hours
                offsetMillis = (int) (Float.parseFloat(entity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException ex) {
            }
            // The label is rewritten now that the offset is known.
            timeView.setText(getContext().getString(R.string.title_hourly_weather) + " " + DateFormatter.formatTimeWithFormat(getActivity(), timestamp * 1000, offsetMillis, AppUtils.getTimeFormat(getActivity())));
            setHourlyData(entity.getHourly().getData());
            timeZone = entity.getTimezone();
            // hourlyItems fills the hourly slot and the day slot is null; every call builds a new
            // adapter.
            adapter = new WeatherListAdapter(getActivity(), hourlyItems, null , entity.getTimezone(), offsetMillis, WeatherConstants.hourlyListType,isFahrenheitTemperature(),isTimeFormat12H());

            if(dayData != null) {
                adapter.setMoonPhase(dayData.getMoonPhase());
            }

            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // updateBottomBanner runs again here because dataPending is now false, so with no rows
            // the empty banner appears.
            if (hourlyItems.size() == 0) {
                listView.setVisibility(View.GONE);
                mainActivity.setHomeBackground(true);
                updateBottomBanner();
            } else {
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSuccess(RequestType type, String content,String key) {
        super.onSuccess(type, content,key);
        // The progress bar is hidden and dataPending cleared for any request type, before the type
        // is checked.
        progressBar.setVisibility(View.GONE);
        dataPending = false;
        // Only hourly responses are parsed; for them the loader's requesting flag is reset first.
        if (type.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            loader.setRequesting(false);
            WeatherEntity entity = AppUtils.parseWeatherEntity(content);
            if (entity != null) {
                try{
                    // Only an entity with a currently block is shown and saved; any other parsed
                    // entity is dropped.
                    if(entity.getCurrently() != null){
                        showWeather(entity);
                        // showWeather runs before the save, so a failing save still leaves the
                        // data on screen, while an exception in showWeather skips the save; both
                        // are logged and swallowed.
                        String name = useCurrentAddress? "CURRENT_ADDRESS" : addressName;
                        ApplicationModules.getInstance().saveHourlyWeatherData(getContext(),key,name,entity);
                    }
                }catch (Exception ex){
                    DebugLog.loge(ex);
                }
            }
        }
    }

    @Override
    public void onFailure(RequestType type, int code, String content) {
        super.onFailure(type, code, content);
        // Only the progress bar is hidden; dataPending and the list are left as they were, so no
        // empty banner appears.
        progressBar.setVisibility(View.GONE);
    }
}
