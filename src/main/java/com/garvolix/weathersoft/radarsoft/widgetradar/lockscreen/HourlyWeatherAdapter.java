/*
 * Binds the lock screen's hourly forecast in a RecyclerView. The constructor fixes the list, the
 * place's offset, the temperature unit and the 12- or 24-hour clock. Each bind formats the hour's
 * time through DateFormatter at that offset and rounds its temperature. Callers that change the
 * list they passed call refresh.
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
import com.garvolix.weathersoft.radarsoft.widgetradar.f.DateFormatter;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.DataHour;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.events.lifecycle.PagerLifecycleListener;

import java.util.ArrayList;

/**
 * The lock screen's hours: the place's local time, icon and temperature of each hour.
 */
public class HourlyWeatherAdapter extends RecyclerView.Adapter<HourlyWeatherAdapter.HourHolder> {

    private final Context context;
    private final ArrayList<DataHour> items;
    /**
     * The place's offset from UTC in milliseconds, passed to DateFormatter for every row.
     */
    private final int offsetMillis;
    private final boolean isFahrenheit;
    /**
     * Chooses "h a" (an hour with AM or PM) over "HH:mm" (for example "15:00").
     */
    private final boolean is12h;

    /**
     * onItemClick and lifecycle are not used by the lock screen's rows.
     */
    public HourlyWeatherAdapter(Context context, ArrayList<DataHour> items, int offsetMillis, boolean isFahrenheit,
                                boolean is12h, View.OnClickListener onItemClick, PagerLifecycleListener lifecycle) {
        this.context = context;
        // A null list becomes an empty one, so nothing is bound.
        this.items = items == null ? new ArrayList<>() : items;
        this.offsetMillis = offsetMillis;
        this.isFahrenheit = isFahrenheit;
        this.is12h = is12h;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public HourHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HourHolder(LayoutInflater.from(context).inflate(R.layout.item_lock_hourly, parent, false));
    }

    @Override
    public void onBindViewHolder(HourHolder holder, int position) {
        DataHour hour = items.get(position);
        // times are in seconds
        holder.timeText.setText(DateFormatter.format(hour.getTime() * 1000L, offsetMillis, is12h ? "h a" : "HH:mm"));
        holder.iconImage.setImageResource(AppUtils.getWeatherIcon(hour.getSummary(), hour.getIcon(), true));
        // Temperatures arrive in °F and are converted only when Celsius is wanted, then rounded,
        // so 71.5 shows as 72.
        double temperature = isFahrenheit ? hour.getTemperature() : AppUtils.toCelsius(hour.getTemperature());
        holder.temperatureText.setText(context.getString(R.string.txt_lock_degrees, Math.round(temperature)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class HourHolder extends RecyclerView.ViewHolder {
        final TextView timeText;
        final ImageView iconImage;
        final TextView temperatureText;

        HourHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.tv_lock_hour_time);
            iconImage = itemView.findViewById(R.id.iv_lock_hour_icon);
            temperatureText = itemView.findViewById(R.id.tv_lock_hour_temperature);
        }
    }
}
