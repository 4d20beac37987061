/*
 * Binds the lock screen's daily forecast rows in a RecyclerView. The constructor fixes the list,
 * the temperature unit and the time zone of the weekday formatter. onBindViewHolder turns each
 * DataDay into a weekday label, an icon, a translated summary, and max and min rounded to whole
 * degrees. The list is kept as the same object the caller passed, so a caller that changes it
 * calls refresh to redraw.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.lockscreen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.DataDay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The lock screen's days: weekday in the place's zone, icon, summary, highest and lowest
 * temperature.
 */
public class DailyWeatherAdapter extends RecyclerView.Adapter<DailyWeatherAdapter.DayHolder> {

    private final Context context;
    private final ArrayList<DataDay> items;
    private final boolean isFahrenheit;
    /**
     * One formatter per adapter, because its time zone comes from the constructor; "EEE dd" gives
     * a short weekday and a two-digit day of the month in the device's language.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE dd", Locale.getDefault());

    /**
     * onItemClick and extra are not used by the lock screen's rows.
     */
    public DailyWeatherAdapter(Context context, ArrayList<DataDay> items, String timezoneId, boolean isFahrenheit,
                               View.OnClickListener onItemClick, Object extra) {
        this.context = context;
        // A null list becomes an empty one, so getItemCount returns 0 and nothing is bound.
        this.items = items == null ? new ArrayList<>() : items;
        this.isFahrenheit = isFahrenheit;
        // Without a zone id the formatter keeps the device's zone; an id TimeZone.getTimeZone does
        // not recognise gives GMT.
        if (timezoneId != null) {
            dayFormat.setTimeZone(TimeZone.getTimeZone(timezoneId));
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DayHolder(LayoutInflater.from(context).inflate(R.layout.item_lock_daily, parent, false));
    }

    @Override
    public void onBindViewHolder(DayHolder holder, int position) {
        DataDay day = items.get(position);
        // times are in seconds
        holder.dayText.setText(dayFormat.format(new Date(day.getTime() * 1000L)));
        holder.iconImage.setImageResource(AppUtils.getWeatherIcon(day.getSummary(), day.getIcon(), true));
        holder.summaryText.setText(AppUtils.translateSummary(day.getSummary(), context));
        // Max and min go through the same conversion and are rounded to whole degrees before they
        // are put into the degrees string.
        holder.maxText.setText(context.getString(R.string.txt_lock_degrees, Math.round(temperature(day.getTemperatureMax()))));
        holder.minText.setText(context.getString(R.string.txt_lock_degrees, Math.round(temperature(day.getTemperatureMin()))));
    }

    private double temperature(double fahrenheit) {
        // The forecast values are in °F, and Celsius is worked out only for display.
        return isFahrenheit ? fahrenheit : AppUtils.toCelsius(fahrenheit);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the row's views, so binding does not search the row again.
     */
    static class DayHolder extends RecyclerView.ViewHolder {
        final TextView dayText;
        final ImageView iconImage;
        final TextView summaryText;
        final TextView maxText;
        final TextView minText;

        DayHolder(View itemView) {
            super(itemView);
            dayText = itemView.findViewById(R.id.tv_lock_day_name);
            iconImage = itemView.findViewById(R.id.iv_lock_day_icon);
            summaryText = itemView.findViewById(R.id.tv_lock_day_summary);
            maxText = itemView.findViewById(R.id.tv_lock_day_max);
            minText = itemView.findViewById(R.id.tv_lock_day_min);
        }
    }
}
