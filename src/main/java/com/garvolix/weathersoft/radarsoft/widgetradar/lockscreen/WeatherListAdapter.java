/*
 * Feeds a ListView with one flat sequence made from two lists and up to two headers: an optional
 * moon-phase header, the hours, an optional next-days heading, then the days. getItem maps a
 * position onto that sequence, and getItemViewType takes the row type from the object found there.
 * getView inflates or reuses a layout for each type and binds it. Because counts follow the two
 * lists and moonPhase at the time of the call, setMoonPhase notifies the list, and day rows open
 * HourlyFragment through MainActivity.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.lockscreen;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvolix.weathersoft.radarsoft.widgetradar.MainActivity;
import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.DateFormatter;
import com.garvolix.weathersoft.radarsoft.widgetradar.fragments.HourlyFragment;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.Precipitation;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.DataDay;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.DataHour;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.WeatherConstants;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Rows of the hourly and daily lists: the hours (under the moon phase, when set), then the days
 * (under a heading in the hourly list). Times are shown at the place's offset; temperature and
 * 12/24 h come from the constructor, wind, pressure and precipitation from the units stored when
 * the row is drawn (the units dialog stores them one after another). A day row opens that day's
 * hours.
 */
public class WeatherListAdapter extends BaseAdapter {

    /**
     * Row types must stay within 0 to getViewTypeCount() - 1 for ListView's view recycling to
     * work.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_HOUR = 1;
    private static final int TYPE_DAY = 2;

    private final Activity activity;
    /**
     * Typed as Object, but only DataHour and DataDay are bound as rows; anything else is treated
     * as a header and cast to String.
     */
    private final ArrayList<Object> hourly;
    private final ArrayList<Object> daily;
    private final String timezone;
    private final int offsetMillis;
    /**
     * Compared with WeatherConstants.hourlyListType to decide whether the days get a heading.
     */
    private final int listType;
    private final boolean isFahrenheit;
    /**
     * Used for the hours and also for sunrise and sunset.
     */
    private final String timeFormat;
    /**
     * Also taken from the first day in the constructor; a non-null value adds the header only
     * while there are hours.
     */
    private String moonPhase;

    public WeatherListAdapter(Activity activity, ArrayList<Object> hourly, ArrayList<Object> daily, String timezone,
                              int offsetMillis, int listType, boolean isFahrenheit, boolean is12h) {
        this.activity = activity;
        this.hourly = hourly != null ? hourly : new ArrayList<>();
        this.daily = daily != null ? daily : new ArrayList<>();
        this.timezone = timezone;
        this.offsetMillis = offsetMillis;
        this.listType = listType;
        this.isFahrenheit = isFahrenheit;
        this.timeFormat = is12h ? "hh:mm a" : "HH:mm";
        // With the days at hand the hours show the first day's moon phase, also after a rebuild.
        if (!this.daily.isEmpty() && this.daily.get(0) instanceof DataDay) {
            moonPhase = ((DataDay) this.daily.get(0)).getMoonPhase();
        }
    }

    /**
     * The moon phase as the forecast gives it ("0.25"), shown above the hours.
     */
    public void setMoonPhase(String moonPhase) {
        // The row count can change with this, so the list is told to rebuild.
        this.moonPhase = moonPhase;
        notifyDataSetChanged();
    }

    private boolean hasMoonHeader() {
        // The moon header needs hours to sit above.
        return moonPhase != null && !hourly.isEmpty();
    }

    private boolean hasDaysHeader() {
        // The days heading appears only in the hourly list, and only when there are both hours and
        // days.
        return listType == WeatherConstants.hourlyListType && !hourly.isEmpty() && !daily.isEmpty();
    }

    @Override
    public int getCount() {
        // Example: 24 hours, 7 days and a moon phase in the hourly list give 24 + 7 + 1 + 1 = 33
        // rows.
        return hourly.size() + daily.size() + (hasMoonHeader() ? 1 : 0) + (hasDaysHeader() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // With the moon header, position 0 is the phase string and every later position shifts
        // down by one.
        if (hasMoonHeader()) {
            if (position == 0) {
                return moonPhase;
            }
            position--;
        }
        if (position < hourly.size()) {
            return hourly.get(position);
        }
        // Trace for the 33-row example: position 26 becomes 25 after the moon header; 25 is not
        // below 24, so 1 remains after the hours; 1 is not 0, so 0 remains after the heading,
        // which is daily[0].
        position -= hourly.size();
        if (hasDaysHeader()) {
            if (position == 0) {
                return activity.getString(R.string.lbl_next_days);
            }
            position--;
        }
        return daily.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Header, hour and day, matching the TYPE_ constants.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        // The type comes from the object itself, so both headers, being strings, share the header
        // layout.
        return item instanceof DataHour ? TYPE_HOUR : item instanceof DataDay ? TYPE_DAY : TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        int type = getItemViewType(position);
        // A reused view already has this type's layout, because ListView only hands back views of
        // the same type.
        if (convertView == null) {
            int layout = type == TYPE_HOUR ? R.layout.item_list_hour
                    : type == TYPE_DAY ? R.layout.item_list_day : R.layout.item_list_header;
            convertView = LayoutInflater.from(activity).inflate(layout, parent, false);
        }
        if (type == TYPE_HOUR) {
            bindHour(convertView, (DataHour) item);
        } else if (type == TYPE_DAY) {
            bindDay(convertView, (DataDay) item);
        } else {
            // Only position 0 can be the moon header; the days heading, at any other position, is
            // shown as plain text.
            bindHeader(convertView, position == 0 && hasMoonHeader(), (String) item);
        }
        return convertView;
    }

    private void bindHeader(View view, boolean isMoon, String text) {
        ImageView icon = (ImageView) view.findViewById(R.id.iv_list_header);
        TextView title = (TextView) view.findViewById(R.id.tv_list_header);
        if (isMoon) {
            // The phase string is parsed once and the number drives both the icon and the text;
            // "0.25" gives 0.25.
            double phase = Double.parseDouble(text);
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(AppUtils.getMoonPhaseIcon(phase));
            title.setText(activity.getString(R.string.lbl_moon_phase, AppUtils.getMoonPhaseText(phase, activity)));
        } else {
            // The icon is hidden again because a reused header view may have shown the moon.
            icon.setVisibility(View.GONE);
            title.setText(text);
        }
    }

    /**
     * Every field is set on each bind, so a reused row keeps nothing from its previous hour. Times
     * are seconds turned into milliseconds at the place's offset, and humidity is a fraction shown
     * as a percent (0.63 shows as 63%).
     */
    private void bindHour(View view, DataHour hour) {
        ((TextView) view.findViewById(R.id.tv_hour_time)).setText(
                DateFormatter.format(hour.getTime() * 1000L, offsetMillis, timeFormat));
        ((ImageView) view.findViewById(R.id.iv_hour_icon)).setImageResource(AppUtils.getWeatherIconResource(hour.getIcon()));
        ((TextView) view.findViewById(R.id.tv_hour_temperature)).setText(temperature(hour.getTemperature()));
        ((TextView) view.findViewById(R.id.tv_hour_summary)).setText(AppUtils.translateSummary(hour.getSummary(), activity));
        ((TextView) view.findViewById(R.id.tv_hour_precipitation)).setText(
                precipitation(hour.getPrecipProbability(), hour.getPrecipIntensity()));
        ((TextView) view.findViewById(R.id.tv_hour_wind)).setText(AppUtils.formatWindSpeed(activity, hour.getWindSpeed()));
        ((TextView) view.findViewById(R.id.tv_hour_pressure)).setText(AppUtils.formatPressure(activity, hour.getPressure()));
        ((TextView) view.findViewById(R.id.tv_hour_humidity)).setText(Math.round(hour.getHumidity() * 100) + "%");
    }

    /**
     * Like bindHour, plus max and min side by side (for example "72°F / 55°F") and sunrise and
     * sunset in the list's clock format.
     */
    private void bindDay(View view, DataDay day) {
        ((TextView) view.findViewById(R.id.tv_day_date)).setText(
                DateFormatter.format(day.getTime() * 1000L, offsetMillis, "EEE, MMM dd"));
        ((ImageView) view.findViewById(R.id.iv_day_icon)).setImageResource(AppUtils.getWeatherIconResource(day.getIcon()));
        ((TextView) view.findViewById(R.id.tv_day_temperature)).setText(
                temperature(day.getTemperatureMax()) + " / " + temperature(day.getTemperatureMin()));
        ((TextView) view.findViewById(R.id.tv_day_summary)).setText(AppUtils.translateSummary(day.getSummary(), activity));
        ((TextView) view.findViewById(R.id.tv_day_precipitation)).setText(
                precipitation(day.getPrecipProbability(), day.getPrecipIntensity()));
        ((TextView) view.findViewById(R.id.tv_day_wind)).setText(AppUtils.formatWindSpeed(activity, day.getWindSpeed()));
        ((TextView) view.findViewById(R.id.tv_day_sun)).setText(activity.getString(R.string.lbl_sunrise_sunset,
                DateFormatter.format(day.getSunriseTime() * 1000L, offsetMillis, timeFormat),
                DateFormatter.format(day.getSunsetTime() * 1000L, offsetMillis, timeFormat)));
        // Replaced on every bind, so a reused row opens the day it now shows.
        view.setOnClickListener(v -> openDay(day));
    }

    /**
     * The forecast is in °F.
     */
    private String temperature(double fahrenheit) {
        // The value is rounded after conversion, so 71.6 shows as 72°F.
        return isFahrenheit ? Math.round(fahrenheit) + "°F" : Math.round(AppUtils.toCelsius(fahrenheit)) + "°C";
    }

    /**
     * The probability is a nullable string ("0.35"), the intensity in inches per hour.
     */
    private String precipitation(String probability, double inches) {
        // Stays 0 when the probability is null or not a number; a parse error is only logged.
        int percent = 0;
        try {
            // "0.35" gives 35, and "0.355" gives round(35.5) = 36.
            percent = probability == null ? 0 : (int) Math.round(100 * Double.parseDouble(probability));
        } catch (NumberFormatException e) {
            DebugLog.loge(e);
        }
        // The unit is read for each row, so a change shows on the next redraw; a stored value that
        // is not a Precipitation constant makes valueOf throw an IllegalArgumentException.
        Precipitation precipitation = Precipitation.valueOf(SharedPreference.getString(activity, "PRECIPITATION_UNIT", Precipitation.mm.toString()));
        // "0.##" keeps at most two decimals and drops trailing zeros: 2.0 shows as "2" and 0.1234
        // as "0.12".
        DecimalFormat format = new DecimalFormat("0.##");
        String amount = precipitation == Precipitation.in ? format.format(inches) : format.format(AppUtils.toMm(inches));
        // Example: "0.35" with 0.1 inches and the inch unit gives "35% 0.1 " followed by the unit
        // label.
        return percent + "% " + amount + " " + AppUtils.getPrecipitationLabel(activity, precipitation);
    }

    /**
     * Opens the day's hours for the place whose list is shown; the place (coordinates, whether it is
     * the current one) is found by the name the list was given under KEY_ADDRESS_NAME.
     */
    private void openDay(DataDay day) {
        MainActivity mainActivity = (MainActivity) activity;
        // The list fragment is the one in fragment_container; its arguments carry the place name
        // that was set when the list was opened.
        Fragment list = mainActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        String name = list != null && list.getArguments() != null ? list.getArguments().getString("KEY_ADDRESS_NAME") : null;
        // The first saved place whose name matches, ignoring case, is used; with no match, or with
        // no list fragment, nothing opens and only a log line is written.
        for (Address address : ApplicationModules.getAddressList(activity)) {
            if (address.getGeometry() != null && address.getFormatted_address() != null
                    && address.getFormatted_address().equalsIgnoreCase(name)) {
                // The day's time is passed on unchanged, in seconds.
                HourlyFragment fragment = HourlyFragment.newInstance(name, timezone,
                        address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), day.getTime());
                fragment.setDayData(day);
                fragment.setUseCurrentAddress(address.isCurrentAddress);
                // The fragment is recorded on MainActivity before it is shown.
                mainActivity.hourlyFragment = fragment;
                mainActivity.showFragment(fragment, true);
                return;
            }
        }
        DebugLog.loge("No place named " + name);
    }
}
