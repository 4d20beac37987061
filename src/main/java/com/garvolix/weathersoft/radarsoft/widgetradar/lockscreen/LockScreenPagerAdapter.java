/*
 * Supplies the two pages of a lock-screen ViewPager shown from a Service. Page 0 holds a clock,
 * current conditions, an hourly strip and an unlock bar. Page 1 holds detailed current conditions
 * with hourly and daily lists. The constructor keeps the weather snapshot and callbacks, registers
 * with three WeatherConstants registries and a minute-tick receiver, and derives the location's
 * time offset; instantiateItem then inflates each page and binds it through a LockScreenHolder.
 * Clicks and touches are forwarded to WeatherCallback and ActionListener, and the settings dialog
 * writes the notification and lock-screen preferences and can stop the screen-state service.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.lockscreen;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.PreferenceHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.DateFormatter;
import com.garvolix.weathersoft.radarsoft.widgetradar.utils.NotificationHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.utils.NotificationScheduler;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.Precipitation;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.Pressure;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.Currently;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.DataDay;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.DataHour;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.garvolix.weathersoft.radarsoft.widgetradar.service.CheckScreenStateService;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.WeatherConstants;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.ActionListener;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.LockScreenListener;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.WeatherCallback;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.events.update.WeatherUpdateListener;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.events.time.TimeTickListener;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.events.lifecycle.PagerLifecycleListener;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.customview.UnlockBar;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Acts as its own lock-screen, weather-update, time-tick and pager-lifecycle listener, and the
 * constructor registers it for all of these.
 */
public class LockScreenPagerAdapter extends PagerAdapter implements LockScreenListener,
        WeatherUpdateListener, TimeTickListener, PagerLifecycleListener {

    /**
     * Location label written to the banner's address view and the detail page's name view;
     * updateAddress replaces it and refreshes both.
     */
    private String address;
    /**
     * Once bindLockView runs, these point at the banner page's hour and AM/PM views; updateTime
     * does nothing while either is null, so the clock only ticks after page 0 is bound.
     */
    private TextView timeText;
    private TextView ampmText;

    /**
     * Location time offset in milliseconds, passed to the hourly adapters and to sunrise/sunset
     * formatting; it stays 0 when there is no weather or the offset text does not parse.
     */
    private int timeOffset = 0;
    private ActionListener actionListener;
    private WeatherEntity weatherEntity;
    private NotificationHelper notificationHelper;
    private Context context;
    /**
     * Most recently inflated page views and their holders; updateAddress and hideRateButton touch
     * them only once they are non-null.
     */
    View homeView, bannerView;
    LockScreenHolder homeHolder, bannerHolder;
    private WeatherCallback weatherCallback;
    private LockScreenCallback lockCallback;
    private ViewPager viewPager;

    public LockScreenPagerAdapter(Service service, WeatherEntity weatherEntity,
                           String address, WeatherCallback weatherCallback,
                           LockScreenCallback lockCallback,
                           ActionListener actionListener,
                           NotificationHelper notificationHelper,
                           ViewPager viewPager) {
        // The Service acts as the Context for inflation, preferences, receivers, broadcasts and
        // the overlay dialog.
        context = service;
        this.weatherEntity = weatherEntity;
        this.weatherCallback = weatherCallback;
        this.lockCallback = lockCallback;
        this.actionListener = actionListener;
        this.address = address;

        // The adapter is added to all three registries here, and destroyItem removes it from all
        // three whichever page is destroyed.
        WeatherConstants.ScreenStateRegistry.register(this);
        WeatherConstants.WeatherRegistry.register(this);
        WeatherConstants.TimeRegistry.register(this);

        this.notificationHelper = notificationHelper;
        this.viewPager = viewPager;

        // ACTION_TIME_TICK is sent once a minute, so this receiver refreshes the banner clock each
        // minute; it stays registered until unregisterTimeReceiver is called.
        context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        if (weatherEntity != null) {
            // Example: an offset text of "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms; a text that
            // does not parse leaves timeOffset at 0.
            try {
                // offset is given in hours, converted to milliseconds
                timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Declares no methods; an instance is passed to the constructor and kept in lockCallback.
     */
    public interface LockScreenCallback {
    }

    /**
     * Exceptions are caught and printed, so a second call, or a call after the receiver is gone,
     * does not propagate the IllegalArgumentException Android throws for an unregistered receiver.
     */
    public void unregisterTimeReceiver() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only positions 0 and 1 produce a page, matching getCount; each page is inflated without a
     * parent, added to the container, bound into a fresh LockScreenHolder and returned as the key
     * object that isViewFromObject compares.
     */
    @SuppressLint("InflateParams")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (position) {
            case 0:
                assert inflater != null;
                bannerView = inflater.inflate(R.layout.fragment_lock_screen_banner, null);

                container.addView(bannerView, 0);

                // A new holder replaces any earlier one, so updateAddress always works on the
                // latest banner views.
                bannerHolder = new LockScreenHolder();
                bindLockView(bannerView, bannerHolder);

                return bannerView;
            case 1:
                assert inflater != null;
                homeView = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                // addView at index 1 needs the container to already hold at least one child, so
                // this case relies on page 0 having been added first.
                container.addView(homeView, 1);

                homeHolder = new LockScreenHolder();


                bindDetailView(homeView, homeHolder);

                return homeView;
            // Other positions yield null; getCount keeps ViewPager from asking for them.
            default:
                return null;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page's root view returned by instantiateItem.
        container.removeView((View) object);

        // Unregistration happens when either page is destroyed, so after one page goes the adapter
        // gets no registry callbacks even while the other page is still shown.
        WeatherConstants.ScreenStateRegistry.unregister(this);
        WeatherConstants.WeatherRegistry.unregister(this);
        WeatherConstants.TimeRegistry.unregister(this);
    }

    /**
     * Binds page 0: looks up every banner view, wires listeners, then fills values only when
     * weatherEntity is non-null. The whole body sits in a try that discards any exception, so a
     * missing view or an empty daily list silently leaves the rest of the page unbound.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindLockView(View rootView, LockScreenHolder holder) {
        try {
            // Both flags are stored as strings, and Boolean.parseBoolean is true only for "true"
            // in any case. A missing or other value therefore means Celsius and 24-hour time.
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringSPR
                    ("KEY_FAHRENHEIT_TEMPERATURE", context));

            boolean is12HTime = Boolean.parseBoolean(PreferenceHelper.getStringSPR("KEY_FORMAT_TIME_12H", context));

            holder.leftLayout = rootView.findViewById(R.id.ll_native_lock_left);

            holder.summaryText = rootView.findViewById(R.id.tv_summary_lock);

            holder.tempTypeText = rootView.findViewById(R.id.tv_type_temperate_lock);

            holder.hourText = rootView.findViewById(R.id.tv_time_hour_lock);

            holder.timeTypeText = rootView.findViewById(R.id.tv_type_time_lock_home);

            holder.dayText = rootView.findViewById(R.id.tv_time_day_lock);

            holder.tempText = rootView.findViewById(R.id.tv_temperature_lock);

            holder.tempMaxText = rootView.findViewById(R.id.tv_temperature_max_lock);

            holder.tempMinText = rootView.findViewById(R.id.tv_temperature_min_lock);

            holder.windSpeedText = rootView.findViewById(R.id.tv_wind_speed);

            holder.thumbnailImage = rootView.findViewById(R.id.iv_thumbnail_weather);

            holder.hourList = rootView.findViewById(R.id.rv_hour_weather);

            holder.settingsImage = rootView.findViewById(R.id.iv_setting_lock);

            holder.cameraImage = rootView.findViewById(R.id.iv_camera_lock);

            holder.addressText = rootView.findViewById(R.id.tv_address_lock);

            holder.unlockBar = rootView.findViewById(R.id.iv_unlock);
            // The banner's hour and type views become the targets of updateTime and the minute
            // tick.
            timeText = holder.hourText;
            ampmText = holder.timeTypeText;
            holder.unlockBar.reset();

            // Listeners are attached before the weather check, so unlocking, settings, camera and
            // touch forwarding work even without weather data.
            holder.unlockBar.setOnUnlockListener(this::onUnlock);
            holder.unlockBar.setOnTouchListener(this::onUnlockTouch);

            holder.settingsImage.setOnClickListener(v -> onSettingsClicked(holder, v));
            holder.cameraImage.setOnClickListener(this::onCameraClicked);
            holder.hourList.setOnTouchListener((v, event) -> onHourTouch(holder, v, event));

            if (weatherEntity != null) {
                Currently currentWeather = weatherEntity.getCurrently();

                // Index 0 of the daily list is treated as today; an empty list throws here, and
                // the catch abandons the remaining binding.
                DataDay dailyWeather = weatherEntity.getDaily().getData().get(0);

                int weatherIcon = AppUtils.getWeatherIconResource(currentWeather.getIcon());

                // A summary containing "Humid" (case-sensitive) swaps the condition icon for the
                // humidity drawable.
                if (currentWeather.getSummary().contains("Humid")) {
                    weatherIcon = R.drawable.humidity;
                }

                holder.unlockBar.setContentDescription("Gif");
                holder.addressText.setText(address);
                holder.dayText.setText(AppUtils.formatDate(context, System.currentTimeMillis()));
                holder.summaryText.setText(AppUtils.translateSummary(currentWeather.getSummary(),
                        context));
                holder.thumbnailImage.setImageResource(weatherIcon);
                // Calling updateTime here fills the clock at once instead of waiting up to a
                // minute for the first tick.
                updateTime();
                holder.windSpeedText.setText(AppUtils.formatDecimal(context,
                        currentWeather.getWindSpeed()));

                // Raw temperatures are shown as they are under the Fahrenheit preference and
                // passed through AppUtils.toCelsius otherwise, each rounded to the nearest whole
                // number.
                if (isFahrenheit) {
                    holder.tempText.setText(Math.round(currentWeather.getTemperature()) + "");
                    holder.tempMinText.setText(String.valueOf(Math.round(dailyWeather.getTemperatureMin())));
                    holder.tempMaxText.setText(String.valueOf(Math.round(dailyWeather.getTemperatureMax())));
                    holder.tempTypeText.setText("f");
                } else {
                    // Example: a rounded Celsius value of 7 shows as "07", while 0, -3 and 12 show
                    // unpadded; the non-short-circuit & evaluates both bounds, converting the
                    // temperature twice.
                    holder.tempTypeText.setText("c");
                    // single-digit positive values are shown with a leading zero
                    if (Math.round(AppUtils.toCelsius(currentWeather.getTemperature())) < 10 &
                            Math.round(AppUtils.toCelsius(currentWeather.getTemperature())) > 0) {
                        holder.tempText.setText("0" + Math.round(AppUtils.toCelsius(currentWeather.getTemperature())));
                    } else {
                        holder.tempText.setText(Math.round(AppUtils.toCelsius(currentWeather.getTemperature())) + "");
                    }
                    // Daily minimum and maximum are never zero-padded, unlike the current
                    // temperature.
                    holder.tempMinText.setText(String.valueOf(Math.round(AppUtils.toCelsius(dailyWeather.getTemperatureMin()))));
                    holder.tempMaxText.setText(String.valueOf(Math.round(AppUtils.toCelsius(dailyWeather.getTemperatureMax()))));
                }

                ArrayList<DataHour> hourlyData = weatherEntity.getHourly().getData();

                // The hourly strip receives timeOffset and both unit flags, so its labels follow
                // the same settings as the rest of the page.
                HourlyWeatherAdapter adapter = new HourlyWeatherAdapter(context,
                        hourlyData, timeOffset, isFahrenheit, is12HTime, null, this);
                LinearLayoutManager layoutManager = new LinearLayoutManager(context,
                        LinearLayoutManager.HORIZONTAL, false);
                holder.hourList.setLayoutManager(layoutManager);
                holder.hourList.setItemAnimator(new DefaultItemAnimator());
                holder.hourList.setAdapter(adapter);

                adapter.refresh();


            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Signals the start of an unlock gesture and returns false, so the touch is not consumed and
     * UnlockBar's own touch handling still runs.
     */
    private boolean onUnlockTouch(View view, MotionEvent motionEvent) {
        actionListener.onUnlockStart();
        return false;
    }

    /**
     * Marks the settings icon as selected through WeatherCallback, then opens the dialog kept on
     * this page's holder.
     */
    private void onSettingsClicked(LockScreenHolder holder, View v) {
        weatherCallback.setViewSelected(v, true);

        showSettingsDialog(holder, v);
    }

    /**
     * Pages are keyed by their own root view, so an identity check is enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // Two pages, banner at 0 and detail at 1; this count must agree with the switch in
        // instantiateItem.
        return 2;
    }

    /**
     * Fired by UnlockBar when unlocking completes; a null actionListener makes it a no-op.
     */
    private void onUnlock() {
        if (actionListener != null)
            actionListener.onLockDismissed();
    }

    private void onCameraClicked(View v) {
        weatherCallback.setViewSelected(v, true);
    }

    /**
     * Reports an interaction, then hands the event to the list's own onTouchEvent and returns its
     * result, so scrolling still works while this listener is attached.
     */
    private boolean onHourTouch(LockScreenHolder holder, View view, MotionEvent motionEvent) {
        if (actionListener != null)
            actionListener.onInteraction();

        return holder.hourList.onTouchEvent(motionEvent);
    }

    /**
     * Holds view references for both page layouts. The banner fills the first group, and the
     * detail page fills the ad containers and the detail group; the fields belonging to the other
     * layout stay null. settingsDialog is created lazily for each holder.
     */
    private class LockScreenHolder {

        LinearLayout leftLayout;

        TextView summaryText;
        TextView hourText;
        TextView timeTypeText;
        TextView dayText;
        TextView tempTypeText;
        TextView tempText;
        TextView tempMaxText;
        TextView tempMinText;
        TextView windSpeedText;
        TextView addressText;

        ImageView thumbnailImage;

        UnlockBar unlockBar;
        ImageView settingsImage;
        ImageView cameraImage;
        RecyclerView hourList;

        LinearLayout bannerAdLayout;
        LinearLayout topAdLayout;
        LinearLayout bottomAdLayout;
        private Dialog settingsDialog;

        TextView nameText;
        TextView humidityText;
        TextView precipText;
        TextView feelsLikeText;
        TextView sunriseText;
        TextView dewPointText;
        TextView cloudCoverText;
        TextView pressureText;
        TextView sunsetText;
        TextView rainChanceText;
        TextView temperatureDetailText;
        TextView summaryDetailText;
        TextView windDetailText;
        TextView moonPhaseText;
        TextView tempUnitText;
        TextView tempMinDetailText;
        TextView tempMaxDetailText;
        TextView windSpeedDetailText;
        TextView uvIndexText;

        ImageView precipImage;
        ImageView moonPhaseImage;
        ImageView weatherImage;
        ImageView shareButton;
        ImageView rateButton;

        RecyclerView dayDetailList;
        RecyclerView hourDetailList;
    }
    /**
     * Stores the new label first so pages bound later use it, then updates whichever pages exist,
     * looking a view up again if its holder field is null; exceptions are logged, not thrown.
     */
    public void updateAddress(String address) {
        this.address = address ;
        try {
            DebugLog.loge(address);
            if (bannerHolder != null) {

                if (bannerHolder.addressText == null) {
                    bannerHolder.addressText = bannerView.findViewById(R.id.tv_address_lock);
                }

                bannerHolder.addressText.setText(address);
            }

            if (homeHolder != null) {
                if (homeHolder.nameText == null)
                    homeHolder.nameText = homeView.findViewById(R.id.tv_name_lock);
                homeHolder.nameText.setText(address);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Affects only the detail page and does nothing before it is bound; a later bind decides the
     * button's visibility again from network state alone.
     */
    public void hideRateButton() {
        try {
            if (homeHolder != null) {
                homeHolder.rateButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Binds page 1 with every detail value. Unlike bindLockView it has no surrounding try, so an
     * empty daily list or a non-numeric moon phase throws out of instantiateItem. When
     * weatherEntity is null nothing is bound, listeners included.
     */
    @SuppressLint({"DefaultLocale", "ClickableViewAccessibility"})
    private void bindDetailView(View rootView, LockScreenHolder holder) {
        if (weatherEntity != null) {
            int weatherIcon = AppUtils.getWeatherIconResource(weatherEntity.getCurrently().getIcon());

            if (weatherEntity.getCurrently().getSummary().contains("Humid")) {
                weatherIcon = R.drawable.humidity;
            }

            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringSPR
                    ("KEY_FAHRENHEIT_TEMPERATURE", context));

            boolean is12HTime = Boolean.parseBoolean(PreferenceHelper.getStringSPR("KEY_FORMAT_TIME_12H", context));

            holder.bannerAdLayout = rootView.findViewById(R.id.ll_ads_banner_lock_screen);
            holder.topAdLayout = rootView.findViewById(R.id.ll_native_adview_lock_top);
            holder.bottomAdLayout = rootView.findViewById(R.id.ll_native_adview_lock_botton);

            holder.temperatureDetailText = rootView.findViewById(R.id.tv_temperature_lock_details);

            holder.tempUnitText = rootView.findViewById(R.id.tv_type_temperature_details);

            holder.tempMaxDetailText = rootView.findViewById(R.id.tv_temperature_max_lock_details);

            holder.tempMinDetailText = rootView.findViewById(R.id.tv_temperature_min_lock_details);

            holder.windDetailText = rootView.findViewById(R.id.tv_wind_details);

            holder.windSpeedDetailText = rootView.findViewById(R.id.tv_wind_speed_details);

            holder.summaryDetailText = rootView.findViewById(R.id.tv_summary_details);

            holder.precipImage = rootView.findViewById(R.id.iv_precip_type_lock_details);

            holder.dayDetailList = rootView.findViewById(R.id.rv_day_lock_details);

            holder.hourDetailList = rootView.findViewById(R.id.rv_hour_lock_details);

            holder.nameText = rootView.findViewById(R.id.tv_name_lock);

            holder.humidityText = rootView.findViewById(R.id.tvHumidity);

            holder.precipText = rootView.findViewById(R.id.tvPrecipitation);

            holder.feelsLikeText = rootView.findViewById(R.id.tvWillHome);

            holder.sunriseText = rootView.findViewById(R.id.tvSunrise);

            holder.dewPointText = rootView.findViewById(R.id.tvDewPoint);

            holder.cloudCoverText = rootView.findViewById(R.id.tvCloudCover);

            holder.pressureText = rootView.findViewById(R.id.tvPressure);

            holder.sunsetText = rootView.findViewById(R.id.tvSunset);

            holder.rainChanceText = rootView.findViewById(R.id.tv_chance_of_rain);

            holder.uvIndexText = rootView.findViewById(R.id.tv_uv_index);

            holder.moonPhaseText = rootView.findViewById(R.id.tv_moon_phases);

            holder.moonPhaseImage = rootView.findViewById(R.id.iv_moon_phases);

            holder.weatherImage = rootView.findViewById(R.id.ivWeatherHome);

            holder.shareButton = rootView.findViewById(R.id.iv_share_details_lock);

            holder.rateButton = rootView.findViewById(R.id.iv_rate_details_lock);
            // The rate button is hidden when there is no network connection at bind time.
            if (!UtilsLib.isNetworkConnect(context)) {
                holder.rateButton.setVisibility(View.GONE);
            }

            Currently currently = weatherEntity.getCurrently();

            ArrayList<DataDay> dailyData = weatherEntity.getDaily().getData();

            ArrayList<DataHour> hourlyData = weatherEntity.getHourly().getData();

            DataDay todayWeather = weatherEntity.getDaily().getData().get(0);

            // Daily rows are given the timezone id, whereas the hourly list and sunrise/sunset use
            // the numeric timeOffset.
            String timezoneId = weatherEntity.getTimezone();

            holder.nameText.setText(address);
            // A TextView set to marquee only scrolls while selected, which is why selection is set
            // here.
            holder.nameText.setSelected(true);

            holder.shareButton.setOnClickListener(this::onShareClicked);
            holder.rateButton.setOnClickListener(this::onRateClicked);

            // Fractions become rounded percentages: a cloud cover of 0.42 gives "42 %", and
            // humidity below follows the same rule.
            holder.cloudCoverText.setText(String.format("%s %%",
                    String.valueOf(Math.round(currently.getCloudCover() * 100))));

            holder.precipImage.setImageResource(weatherIcon);
            holder.weatherImage.setImageResource(weatherIcon);
            holder.humidityText.setText(String.format("%s %%",
                    String.valueOf(Math.round(currently.getHumidity() * 100))));

            holder.summaryDetailText.setText(AppUtils.translateSummary(currently.getSummary(), context));

            holder.windDetailText.setText(AppUtils.translateSummary(currently.getWindBearing(), context));

            holder.uvIndexText.setText(AppUtils.formatDecimal(context, currently.getUvIndex()));

            // The moon phase text is parsed as a double for both the label and the icon; a
            // non-numeric value throws NumberFormatException.
            holder.moonPhaseText.setText(AppUtils.getMoonPhaseText(Double.parseDouble(
                    weatherEntity.getDaily().getData().get(0).getMoonPhase()), context));

            holder.moonPhaseImage.setImageResource(AppUtils.getMoonPhaseIcon(Double.parseDouble(
                    weatherEntity.getDaily().getData().get(0).getMoonPhase())));

            // Builds text of the form "(<type>) 50%": the precipitation type in parentheses, then
            // the probability scaled to a percentage and truncated by the int cast, so "0.5" gives
            // 50.
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            builder.append(AppUtils.getPrecipTypeText(context, currently.getPrecipType()));
            builder.append(")");

            try {
                String value = "0";
                // A null probability counts as "0", and unparsable text appends " 0", so the
                // percent suffix is always preceded by a number.
                if (currently.getPrecipProbability() != null)
                    value = currently.getPrecipProbability();
                builder.append(" ").append((int) (100 * Float.parseFloat(value)));
            } catch (NumberFormatException e) {
                builder.append(" 0");
            }

            builder.append("%");

            holder.rainChanceText.setText(builder.toString().trim());

            // Sunrise and sunset arrive in seconds; multiplying by 1000L does the arithmetic in
            // long. For example, 1,600,000,000 s becomes 1,600,000,000,000 ms, beyond int range,
            // before formatting with timeOffset.
            if (!is12HTime) {
                holder.sunriseText.setText(DateFormatter.format(weatherEntity.getDaily().getData().get(0)
                        .getSunriseTime() * 1000L, timeOffset, "HH:mm"));

                holder.sunsetText.setText(DateFormatter.format(weatherEntity.getDaily().getData().get(0)
                        .getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                holder.sunriseText.setText(DateFormatter.format(weatherEntity.getDaily().getData().get(0)
                        .getSunriseTime() * 1000L, timeOffset, "hh:mm a"));

                holder.sunsetText.setText(DateFormatter.format(weatherEntity.getDaily().getData().get(0)
                        .getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }

            // The pressure unit preference defaults to mbar and is read again for each comparison.
            // mmHg and inHg go through AppUtils conversions, while hPa and mbar both show the
            // rounded raw value and differ only in the unit label.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                holder.pressureText.setText(String.valueOf(Math.round(AppUtils.toMmHg(currently.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                holder.pressureText.setText(String.valueOf(Math.round(AppUtils.toInHg(currently.getPressure()))) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                holder.pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_hPa));
            } else {
                holder.pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_mbar));
            }


            // This pattern keeps at least one integer digit and up to six decimals with no
            // trailing zeros: 0.25 shows as "0.25" and 3.0 as "3".
            DecimalFormat df = new DecimalFormat("#0.######");

            holder.windSpeedDetailText.setText(AppUtils.formatDecimal(context, currently.getWindSpeed()));
            // The mm branch converts with AppUtils.toMm; any other unit shows the raw intensity
            // labelled in inches.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                holder.precipText.setText(df.format(AppUtils.toMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));
            } else {
                holder.precipText.setText(String.format("%s %s",
                        df.format(currently.getPrecipIntensity()), context.getString(R.string.unit_in)));
            }

            // Same unit split as the banner. Only the main temperature gets the leading zero for
            // 1–9, so 4 becomes "04", while feels-like, min, max and dew point stay unpadded.
            if (isFahrenheit) {
                holder.feelsLikeText.setText(String.format("%d", Math.round(currently.getApparentTemperature())));
                holder.tempUnitText.setText("f");
                holder.temperatureDetailText.setText(String.format("%d", Math.round(currently.getTemperature())));
                holder.tempMinDetailText.setText(String.format("%d", Math.round(todayWeather.getTemperatureMin())));
                holder.tempMaxDetailText.setText(String.format("%d", Math.round(todayWeather.getTemperatureMax())));

                holder.dewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
            } else {
                holder.feelsLikeText.setText(String.format("%d", Math.round(AppUtils.toCelsius(currently.getApparentTemperature()))));
                holder.tempUnitText.setText("c");
                if (Math.round(AppUtils.toCelsius(currently.getTemperature())) < 10 &
                        Math.round(AppUtils.toCelsius(currently.getTemperature())) > 0) {
                    holder.temperatureDetailText.setText(String.format("0%d", Math.round(AppUtils.toCelsius(currently.getTemperature()))));
                } else {
                    holder.temperatureDetailText.setText(String.format("%d", Math.round(AppUtils.toCelsius(currently.getTemperature()))));
                }
                holder.tempMinDetailText.setText(String.format("%d", Math.round(AppUtils.toCelsius(todayWeather.getTemperatureMin()))));
                holder.tempMaxDetailText.setText(String.format("%d", Math.round(AppUtils.toCelsius(todayWeather.getTemperatureMax()))));
                holder.dewPointText.setText(String.valueOf(Math.round(AppUtils.toCelsius(currently.getDewPoint()))));
            }


            // hourDetailList (rv_hour_lock_details) holds the hourly adapter horizontally, and
            // dayDetailList (rv_day_lock_details) below holds the daily adapter vertically.
            HourlyWeatherAdapter adapter = new HourlyWeatherAdapter(context,
                    hourlyData, timeOffset, isFahrenheit, is12HTime, null, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context,
                    LinearLayoutManager.HORIZONTAL, false);
            holder.hourDetailList.setLayoutManager(layoutManager);
            holder.hourDetailList.setItemAnimator(new DefaultItemAnimator());
            holder.hourDetailList.setAdapter(adapter);

            adapter.refresh();


            DailyWeatherAdapter adapterDaily = new DailyWeatherAdapter(context,
                    dailyData, timezoneId, isFahrenheit, null, null);
            LinearLayoutManager layoutManagerDaily = new LinearLayoutManager(context,
                    LinearLayoutManager.VERTICAL, false);
            holder.dayDetailList.setLayoutManager(layoutManagerDaily);
            holder.dayDetailList.setItemAnimator(new DefaultItemAnimator());
            // Nested scrolling is turned off for the daily list, and on API 23 and above it gets a
            // minimum height of 600 pixels.
            holder.dayDetailList.setNestedScrollingEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.dayDetailList.setMinimumHeight(600);
            }
            holder.dayDetailList.setAdapter(adapterDaily);

            adapterDaily.refresh();

            holder.hourDetailList.setOnTouchListener((v, event) -> onDetailTouch(holder, v, event));
        }
    }

    private void onShareClicked(View v) {
        weatherCallback.setViewSelected(v, true);
    }

    private void onRateClicked(View v) {
        weatherCallback.setViewSelected(v, true);
    }

    /**
     * Same pattern as onHourTouch, for the detail page's hourly list: report the interaction, then
     * let the list handle the event.
     */
    private boolean onDetailTouch(LockScreenHolder holder, View v, MotionEvent event) {
        if (actionListener != null)
            actionListener.onInteraction();

        return holder.hourDetailList.onTouchEvent(event);
    }

    /**
     * Empty: a screen-off callback changes nothing on either page.
     */
    @Override
    public void onScreenOff() {

    }

    /**
     * Empty: weatherEntity is never replaced, so pages keep the data given to the constructor.
     */
    @Override
    public void onWeatherUpdated() {

    }

    /**
     * Empty, like onResumed below; pager pause and resume leave the pages and receiver untouched.
     */
    @Override
    public void onPause() {

    }

    @Override
    public void onResumed() {

    }

    /**
     * Creates the dialog once per holder and reuses it. Each call re-reads both toggle states from
     * preferences, sets whether the notification toggle can be tapped, rebinds the done action and
     * shows the dialog.
     */
    private void showSettingsDialog(LockScreenHolder holder, View v) {
        if (holder.settingsDialog == null) {
            holder.settingsDialog = new Dialog(context);
            // A transparent window background leaves the inflated layout to supply the dialog's
            // visible frame.
            Objects.requireNonNull(holder.settingsDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            @SuppressLint("InflateParams")
            View rootLayout = inflater.inflate(R.layout.dialog_lock_screen_settings, null);

            // requestFeature has to come before setContentView; Android throws if it is requested
            // after content is set.
            holder.settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Overlay window types let the dialog appear from the Service's non-activity context.
            // TYPE_APPLICATION_OVERLAY replaces TYPE_SYSTEM_ALERT from API 26, and both need the
            // draw-over-other-apps permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                holder.settingsDialog.getWindow().
                        setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                holder.settingsDialog.getWindow().
                        setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }

            holder.settingsDialog.setContentView(rootLayout);
            holder.settingsDialog.setCancelable(true);
            AppUtils.setDialogSize(context, rootLayout, 90, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        ToggleButton lockToggleButton = holder.settingsDialog.findViewById(R.id.tg_lock_screen_menu);

        ToggleButton notificationButton = holder.settingsDialog.findViewById(R.id.tg_notifi_screen_menu);

        TextView done = holder.settingsDialog.findViewById(R.id.tvDoneLock);

        // The daily-notification flag is a string preference parsed like the unit flags, whereas
        // the lock-screen flag is read as a real boolean.
        notificationButton.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringSPR
                ("KEY_DAILY_NOTIFICATION", context)));

        lockToggleButton.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));

        // When the helper reports notifications disabled, the toggle still shows its stored state
        // but cannot be tapped.
        if (notificationHelper.isEnabled()) {
            notificationButton.setClickable(true);
        } else {
            notificationButton.setClickable(false);
        }

        // The lambda captures this dialog's toggles; because the dialog is reused, they are the
        // same views on every show.
        done.setOnClickListener(v1 -> onSettingsDone(holder, notificationButton, lockToggleButton, v1));

        holder.settingsDialog.show();
    }

    /**
     * Order: deselect the clicked view, dismiss the dialog, broadcast the unlock action, apply the
     * notification choice, then handle the lock toggle. With notifications disabled, the toggle's
     * state is ignored and the txt_enable_notification toast is shown.
     */
    private void onSettingsDone(LockScreenHolder holder, ToggleButton notificationButton, ToggleButton lockToggleButton, View v) {
        weatherCallback.setViewSelected(v, false);

        holder.settingsDialog.dismiss();

        sendUnlockBroadcast();

        if (notificationHelper.isEnabled()) {
            // Checked schedules the notification and stores "true"; unchecked cancels it and
            // stores "false", the same string showSettingsDialog parses.
            if (notificationButton.isChecked()) {
                NotificationScheduler.schedule(context);
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
            } else {
                NotificationScheduler.cancel(context);
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", context);
            }
        } else {
            Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }

        // Turning the lock screen off saves the preference, stops CheckScreenStateService and
        // dismisses the lock; leaving it on changes nothing here.
        if (!lockToggleButton.isChecked()) {
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);

            stopScreenService();

            actionListener.onLockDismissed();
        }
    }

    private void stopScreenService() {
        context.stopService(new Intent(context, CheckScreenStateService.class));
    }

    /**
     * Sends an implicit broadcast with the app's unlock action; whatever receives it is outside
     * this adapter.
     */
    private void sendUnlockBroadcast() {
        context.sendBroadcast(new Intent("com.garvolix.weathersoft.radarsoft.widgetradar.weather.unlock"));
    }

    /**
     * Reads the 12-hour preference on every call, so a change shows at the next tick. The clock
     * uses the device's current time through UtilsLib without timeOffset, unlike the hourly and
     * sunrise values. In 24-hour mode the AM/PM view is cleared.
     */
    @Override
    public void updateTime() {
        if (timeText != null && ampmText != null) {
            try {
                if (!Boolean.parseBoolean(PreferenceHelper.getStringSPR("KEY_FORMAT_TIME_12H", context))) {
                    String time = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
                    timeText.setText(time);
                    ampmText.setText("");
                } else {
                    String time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String ampm = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                    timeText.setText(time);
                    ampmText.setText(ampm);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Delegates each minute tick to updateTime for as long as it stays registered.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };
}
