/*
 * Supplies the RemoteViewsFactory for a widget's hourly list by filling in WidgetListFactory's
 * hooks. getItems drops the hours that have ended, so the first page starts at the current hour.
 * bindRow writes time, icon and temperature into a row. Paging, zone and units come from the base
 * factory, which consumes hourlyNextIds for this list's row taps.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.widgets.items;

import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.DataHour;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.garvolix.weathersoft.radarsoft.widgetradar.widgets.WidgetAddressStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a widget's hourly list: from the current hour on, time, icon and temperature.
 */
public class WidgetHourlyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetListFactory<DataHour>(getApplicationContext(), intent, WidgetAddressStore.hourlyNextIds) {
            @Override
            protected List<DataHour> getItems(WeatherEntity weather) {
                List<DataHour> hours = new ArrayList<>();
                // Without an hourly block or data the list stays empty, and the widget shows no
                // rows.
                if (weather.getHourly() != null && weather.getHourly().getData() != null) {
                    // An hour stays while its end is still in the future: an hour starting at
                    // 14:00 is kept until 15:00. The 1000L keeps the millisecond product in long
                    // arithmetic.
                    for (DataHour hour : weather.getHourly().getData()) {
                        // hours already over are left out
                        if ((hour.getTime() + 3600) * 1000L > System.currentTimeMillis()) {
                            hours.add(hour);
                        }
                    }
                }
                return hours;
            }

            @Override
            protected void bindRow(RemoteViews row, DataHour hour) {
                // The pattern comes from AppUtils.getTimeFormat, and the time is shown in the zone
                // the factory chose, so a remote place shows its own clock.
                row.setTextViewText(R.id.tv_item_time, formatTime(hour.getTime(), AppUtils.getTimeFormat(context)));
                row.setImageViewResource(R.id.iv_item_icon, AppUtils.getWeatherIconResource(hour.getIcon()));
                row.setTextViewText(R.id.tv_item_temp, formatTemperature(hour.getTemperature()));
            }

            @Override
            protected int getRowLayout() {
                return R.layout.item_widget_hourly;
            }
        };
    }
}
