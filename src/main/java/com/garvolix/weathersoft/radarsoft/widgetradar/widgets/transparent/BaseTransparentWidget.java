/*
 * Fills a transparent weather widget for one widget id. It resolves the widget's saved address,
 * loads the weather for it, and writes the name, summary, icon, temperatures and clock into a new
 * RemoteViews before pushing it. The date line always shows a time zone label: the weather's zone
 * when data exists, the device's default zone otherwise. With no address the shared empty view is
 * pushed. With no weather the fields show "--" and the device clock, and a fetch may be requested.
 * The address, weather and views stay in fields for subclasses to extend and push again.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.DateFormatter;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.garvolix.weathersoft.radarsoft.widgetradar.widgets.WidgetAddressStore;
import com.garvolix.weathersoft.radarsoft.widgetradar.widgets.WeatherLoader;
import com.garvolix.weathersoft.radarsoft.widgetradar.widgets.WidgetOptions;
import com.garvolix.weathersoft.radarsoft.widgetradar.widgets.base.BaseWidgetProvider;
import com.utility.UtilsLib;

import java.util.TimeZone;

/**
 * Subclasses supply the layout through getLayoutId; this class fills only the views every layout
 * shares.
 */
public abstract class BaseTransparentWidget extends BaseWidgetProvider {
    /**
     * Weather from the latest update, read by subclasses after super returns; it is null when
     * nothing was loaded.
     */
    protected WeatherEntity weatherEntity;
    protected Address address;
    /**
     * Views built by the latest update, which subclasses change and push again.
     */
    protected RemoteViews remoteViews;

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The loader is made on first use and kept for later updates.
        if (navigator == null) {
            navigator = new WeatherLoader();
        }
        String addressId;
        // The stored index for this widget id selects the address, which the loader may return as
        // null.
        int addressIndex = WidgetAddressStore.getAddressIndex(context, appWidgetId);
        address = navigator.getAddress(context, addressIndex, appWidgetId);
        // Each call starts from a fresh RemoteViews for the layout that getLayoutId picks.
        remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        boolean fetchRequested;

        // The device's default zone id is read once and used both for the first date label and for
        // the no-data fallback.
        String timeZoneId = TimeZone.getDefault().getID();
        // The label is set before anything is known about the weather; the weather branch replaces
        // it with the data's zone.
        remoteViews.setTextViewText(R.id.tv_widget_date, getTimeZoneLabel(context, timeZoneId));
        applyBackgroundAlpha(context, remoteViews, appWidgetId, WidgetOptions.getBackgroundAlpha(context));
        // With no address, the whole view becomes the shared empty view and no weather fields are
        // filled.
        if (address == null) {
            remoteViews = buildTransparentEmptyView(context, appWidgetId);
        } else {
            addressId = ApplicationModules.getAddressId(address);
            weatherEntity = navigator.getWeather(context, address);
            // A current-location address shows the generic label unless the option to show address
            // names is on; any other address shows its formatted text.
            if (address.isCurrentAddress && !WidgetOptions.isShowAddressName(context)) {
                remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.txt_current_location));
            } else {
                remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            }
            fetchRequested = false;
            if (weatherEntity != null) {
                // The offset is derived from the address and the weather data, and it feeds the
                // DateFormatter clock in place of device time.
                int offsetMillis = getTimezoneOffsetMillis(address, weatherEntity);

                remoteViews.setTextViewText(R.id.tv_widget_date, getTimeZoneLabel(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, AppUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));

                // The icon is chosen from both the summary text and the icon value of the current
                // conditions.
                remoteViews.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));

                // Values are rounded before AppUtils.toCelsius and rounded again after it,
                // so only whole numbers appear. Any unit other than "C" shows the source value as
                // is. get(0) needs at least one daily entry; an empty list throws.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(AppUtils.toCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(AppUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(AppUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // "12h" splits the time into "hh:mm" and a separate AM/PM view, so 14:05 reads
                // "02:05" and "PM". Otherwise "HH:mm" gives "14:05" and the marker view is
                // emptied.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.format(offsetMillis, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.format(offsetMillis, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.format(offsetMillis, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
                // The staleness check runs only when data is shown.
                refreshIfStale(context, address, weatherEntity);
            } else {
                // A fetch starts only when WidgetAddressStore allows another update for this
                // address id and a network is connected; the network is not tested if the first
                // check fails. The flag drives the icon swap below.
                if (WidgetAddressStore.canRequestUpdate(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestWidgetRefresh(context, address);
                    fetchRequested = true;
                }

                // Without data the date line again shows the device zone label.
                remoteViews.setTextViewText(R.id.tv_widget_date, getTimeZoneLabel(context, timeZoneId));
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                // Dashes and a fixed cloudy icon stand in for the missing values.
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                // With no offset available, the clock falls back to the device's current time in
                // the chosen 12h or 24h form.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }
            // This runs for both data branches, and the forced visibility below follows it, so
            // those calls set the refresh icons last.
            updateRefreshState(context, appWidgetId);
            // While a fetch is pending, show the animated refresh icon instead of the static one
            if (fetchRequested) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            // Click actions are bound once the address is known and all fields are filled.
            bindClickActions(context, remoteViews, appWidgetId, address);
        }
        // Pushes the built views, or the empty view; detailed subclasses push again later.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
}
