/*
 * Shows one page of the home pager: either a place's current weather or, for the ad item, a medium
 * banner. onCreateView binds the views and reads the place's cached forecast. load, run for the
 * page the user is on, sets the title and background and starts one WeatherFetcher request when
 * the cache is missing or stale. onSuccess saves and redraws; onFailure marks a network error.
 * showWeather is the one drawing path, used by every callback and unit change, and the hourly and
 * daily buttons open a list fragment over the pager from the cached forecast.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestType;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.WeatherFetcher;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AdFactory;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.WeatherBackgroundMapper;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Location;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.Currently;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.DataDay;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.WeatherConstants;

/**
 * A pager page: a place's current conditions, or the medium banner for the ad item. The forecast
 * comes from the cache while younger than 30 minutes, else from the backend.
 */
public class WeatherPageFragment extends WeatherFragment {

    /**
     * Must be set before the view is made; null leaves the page blank, and an ad item skips all
     * weather work.
     */
    public Address address;
    /**
     * Makes an empty page say that no network was found instead of loading, but only while no
     * request is running.
     */
    public boolean networkError;
    /**
     * The forecast being drawn; replaced by each cache read and by each successful fetch.
     */
    private WeatherEntity entity;
    /**
     * Stops load from starting a second fetch while one is pending; both callbacks clear it.
     */
    private boolean requesting;
    /**
     * Null after onDestroyView; load and showWeather return early then, so a response that arrives
     * after the view is gone draws nothing.
     */
    private View rootView;
    private ViewGroup weatherLayout, adLayout;
    private TextView temperatureText, summaryText, maxMinText, humidityText, windText, pressureText;
    private ImageView iconView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_weather_page, container, false);
        weatherLayout = (ViewGroup) rootView.findViewById(R.id.ll_page_weather);
        adLayout = (ViewGroup) rootView.findViewById(R.id.ll_page_ad);
        temperatureText = (TextView) rootView.findViewById(R.id.tv_page_temperature);
        summaryText = (TextView) rootView.findViewById(R.id.tv_page_summary);
        maxMinText = (TextView) rootView.findViewById(R.id.tv_page_max_min);
        humidityText = (TextView) rootView.findViewById(R.id.tv_page_humidity);
        windText = (TextView) rootView.findViewById(R.id.tv_page_wind);
        pressureText = (TextView) rootView.findViewById(R.id.tv_page_pressure);
        iconView = (ImageView) rootView.findViewById(R.id.iv_page_icon);
        rootView.findViewById(R.id.btn_page_hourly).setOnClickListener(v -> openList(true));
        rootView.findViewById(R.id.btn_page_daily).setOnClickListener(v -> openList(false));
        // The pager's current page is loaded; the others show what the cache holds.
        if (address != null && !address.isAdView()) {
            // Read here as well, so a page that is not visible still has a forecast to draw.
            entity = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
        }
        if (getUserVisibleHint()) {
            load();
        } else {
            showWeather();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        rootView = null;
        super.onDestroyView();
    }

    /**
     * Called for the page the user is on: title, cached forecast, and a fetch when the cache is
     * missing or 30 minutes old.
     */
    public void load() {
        if (address == null || rootView == null) {
            return;
        }
        // The title is set for ad items too.
        mainActivity.setTitleText(address.getFormatted_address());
        if (!address.isAdView()) {
            // Re-read on every load, so a forecast saved since onCreateView is picked up.
            entity = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
            // Without coordinates no request is made, and the page keeps the cached data or the
            // loading text.
            Location location = address.getGeometry() == null ? null : address.getGeometry().getLocation();
            // Stale means at least 30 minutes, which is 1,800,000 ms: a cache 1,799,999 ms old is
            // used as is, and at 1,800,000 ms a fetch starts.
            if ((entity == null || System.currentTimeMillis() - entity.getUpdatedTime() >= 30 * 60 * 1000L)
                    && !requesting && location != null) {
                requesting = true;
                // The result comes back to this fragment through onSuccess or onFailure.
                new WeatherFetcher(this).fetchWeather(location.getLat(), location.getLng(), 0);
            }
        }
        // Draws at once from the cache, or with the loading text, without waiting for the
        // response.
        showWeather();
        // On a swipe the pager selects the page before it marks it visible: the page loaded is the user's.
        if (entity != null && entity.getCurrently() != null && !address.isAdView()) {
            mainActivity.setHomeBackgroundRes(WeatherBackgroundMapper.getBackground(entity.getCurrently().getIcon()));
        }
    }

    public void setNetworkError(boolean networkError) {
        // Stored and then redrawn, so an empty page switches between the loading text and the
        // no-network text.
        this.networkError = networkError;
        showWeather();
    }

    public void showWeather() {
        if (rootView == null || address == null) {
            return;
        }
        // An ad item hides the weather block and shows only the banner.
        weatherLayout.setVisibility(address.isAdView() ? View.GONE : View.VISIBLE);
        if (address.isAdView()) {
            AdFactory.showAdView(adLayout, WeatherConstants.mediumBannerAdView);
            return;
        }
        // Weather pages hide the ad block.
        adLayout.setVisibility(View.GONE);
        Currently currently = entity == null ? null : entity.getCurrently();
        // Without current conditions the temperature shows "--". The network-not-found text
        // appears only after an error with no request pending; otherwise the loading text is
        // shown.
        if (currently == null) {
            temperatureText.setText("--");
            summaryText.setText(networkError && !requesting ? R.string.network_not_found : R.string.lbl_page_loading);
            return;
        }
        temperatureText.setText(formatTemperature(currently.getTemperature()));
        iconView.setImageResource(AppUtils.getWeatherIconResource(currently.getIcon()));
        summaryText.setText(AppUtils.translateSummary(currently.getSummary(), context));
        // Max and min come from the first day; without daily data the previous text stays.
        if (entity.getDaily() != null && !AppUtils.isEmpty(entity.getDaily().getData())) {
            DataDay today = entity.getDaily().getData().get(0);
            maxMinText.setText(getString(R.string.lbl_page_max_min, formatTemperature(today.getTemperatureMax()),
                    formatTemperature(today.getTemperatureMin())));
        }
        // Humidity arrives as a fraction, so 0.63 shows as 63.
        humidityText.setText(getString(R.string.lbl_page_humidity, Math.round(currently.getHumidity() * 100)));
        windText.setText(getString(R.string.lbl_page_wind, AppUtils.formatWindSpeed(context, currently.getWindSpeed())));
        pressureText.setText(getString(R.string.lbl_page_pressure, AppUtils.formatPressure(context, currently.getPressure())));
        // Only the visible page sets the home background, so an off-screen page's fetch does not
        // repaint it.
        if (getUserVisibleHint()) {
            mainActivity.setHomeBackgroundRes(WeatherBackgroundMapper.getBackground(currently.getIcon()));
        }
    }

    private String formatTemperature(double fahrenheit) {
        // The value is rounded after any conversion, so 71.6 shows as 72°F.
        return isFahrenheitTemperature() ? Math.round(fahrenheit) + "°F" : Math.round(AppUtils.toCelsius(fahrenheit)) + "°C";
    }

    /**
     * The hourly list (with the days) or the daily list, over the home screen with the pager
     * hidden; back (MainActivity.handleBackPress) brings the pager back.
     */
    private void openList(boolean hourly) {
        // The lists need a full forecast (current, daily with at least one day, and hourly);
        // otherwise the tap does nothing.
        if (entity == null || entity.getCurrently() == null || entity.getDaily() == null || entity.getHourly() == null
                || AppUtils.isEmpty(entity.getDaily().getData())) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_DAY", entity.getDaily().getData());
        // The place's offset in milliseconds, so that the list can show local times.
        bundle.putInt("KEY_OFFSET", offsetMillis());
        bundle.putString("KEY_TIMEZONE", entity.getTimezone());
        bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
        Fragment fragment;
        if (hourly) {
            bundle.putSerializable("KEY_HOURLY", entity.getHourly().getData());
            HourlyListFragment hourlyList = new HourlyListFragment();
            // The open list is recorded on MainActivity before it is shown, and the same happens
            // for the daily list.
            mainActivity.hourlyListFragment = hourlyList;
            fragment = hourlyList;
        } else {
            DailyFragment dailyList = new DailyFragment();
            mainActivity.dailyFragment = dailyList;
            fragment = dailyList;
        }
        fragment.setArguments(bundle);
        mainActivity.showHomeBackground(WeatherBackgroundMapper.getBackground(entity.getCurrently().getIcon()));
        // The drawer is locked shut while a list covers the pager; this uses the static field set
        // by NavigationDrawerFragment.setUp.
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mainActivity.showFragment(fragment, true);
    }

    /**
     * The forecast's offset is in hours, possibly fractional ("5.5").
     */
    private int offsetMillis() {
        try {
            // "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms and "-8" gives -28,800,000. A null
            // offset throws a NullPointerException in parseDouble, and text that is not a number
            // throws a NumberFormatException; both give 0.
            return (int) Math.round(Double.parseDouble(entity.getOffset()) * DateUtils.HOUR_IN_MILLIS);
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onSuccess(RequestType type, String response, String extra) {
        // Cleared first, so a later load may fetch again even when this response turns out to be
        // unusable.
        requesting = false;
        WeatherEntity fetched = AppUtils.parseWeatherEntity(response);
        // A body that cannot be parsed, or that has no current conditions, is handled as a failure
        // with code 0 and the body as the message.
        if (fetched == null || fetched.getCurrently() == null) {
            onFailure(type, 0, response);
            return;
        }
        // Stamped with the time it was received here; load measures its 30 minutes from this
        // stamp.
        fetched.setUpdatedTime(System.currentTimeMillis());
        // Saved under the same address id that load and onCreateView read from.
        ApplicationModules.getInstance().saveWeatherData(context, ApplicationModules.getAddressId(address), fetched);
        entity = fetched;
        showWeather();
    }

    @Override
    public void onFailure(RequestType type, int errorCode, String errorMessage) {
        requesting = false;
        // Any failure marks a network error; a forecast the page already holds stays on screen.
        networkError = true;
        showWeather();
    }

    @Override
    public void onTemperatureUnitChanged() {
        // Unit changes only redraw, because the values are converted from °F each time they are
        // drawn.
        showWeather();
    }

    @Override
    public void onWindSpeedUnitChanged() {
        showWeather();
    }

    @Override
    public void onPressureUnitChanged() {
        showWeather();
    }
}
