package com.garvolix.weathersoft.radarsoft.widgetradar.lockscreen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.DataHour;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.events.lifecycle.PagerLifecycleListener;

import java.util.ArrayList;

// staging skeleton: issue 7 fills it
public class HourlyWeatherAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public HourlyWeatherAdapter(Context context, ArrayList<DataHour> items, int offsetMillis, boolean isFahrenheit, boolean is12h, Object onItemClick, PagerLifecycleListener lifecycle) {
    }

    public void refresh() {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new View(parent.getContext())) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
