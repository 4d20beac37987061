package com.garvolix.weathersoft.radarsoft.widgetradar.lockscreen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

// staging skeleton: issue 4 fills it
public class WeatherListAdapter extends BaseAdapter {
    public WeatherListAdapter(Activity activity, ArrayList<Object> hourly, ArrayList<Object> daily, String timezone,
                              int offsetMillis, int listType, boolean isFahrenheit, boolean is12h) {
    }

    public void setMoonPhase(String moonPhase) {
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }
}
