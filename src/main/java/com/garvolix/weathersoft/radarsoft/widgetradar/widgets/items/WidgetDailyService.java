/*
 * Supplies the RemoteViewsFactory for a widget's daily list by filling in WidgetListFactory's
 * three hooks: every day of the forecast as items, one row binder and the row layout. The base
 * factory handles place lookup, time zone, units and paging. dailyNextIds is the collection the
 * base factory drains to count the taps on this list since its last reload.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.widgets.items;

import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.DataDay;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.garvolix.weathersoft.radarsoft.widgetradar.widgets.WidgetAddressStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a widget's daily list: day, icon, highest and lowest temperature.
 */
public class WidgetDailyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetListFactory<DataDay>(getApplicationContext(), intent, WidgetAddressStore.dailyNextIds) {
            @Override
            protected List<DataDay> getItems(WeatherEntity weather) {
                // A forecast without a daily block or without its data yields an empty list, so
                // getCount returns 0 instead of the factory failing.
                return weather.getDaily() == null || weather.getDaily().getData() == null
                        ? new ArrayList<DataDay>() : weather.getDaily().getData();
            }

            @Override
            protected void bindRow(RemoteViews row, DataDay day) {
                // Formatted in the zone the factory chose at reload, as a short weekday and day of
                // month, for example "Mon 3".
                row.setTextViewText(R.id.tv_item_day, formatTime(day.getTime(), "EEE d"));
                row.setImageViewResource(R.id.iv_item_icon, AppUtils.getWeatherIconResource(day.getIcon()));
                // Highest and lowest use the unit the factory read at the last onDataSetChanged,
                // so a unit change shows after the next reload.
                row.setTextViewText(R.id.tv_item_temp_max, formatTemperature(day.getTemperatureMax()));
                row.setTextViewText(R.id.tv_item_temp_min, formatTemperature(day.getTemperatureMin()));
            }

            @Override
            protected int getRowLayout() {
                return R.layout.item_widget_daily;
            }
        };
    }
}
