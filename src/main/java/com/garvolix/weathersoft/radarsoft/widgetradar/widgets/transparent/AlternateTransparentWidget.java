/*
 * Fills a transparent weather widget for one widget id. It resolves the widget's saved address,
 * loads the weather for it, and writes the name, date, summary, icon, temperatures and clock into
 * a new RemoteViews, which it then pushes to AppWidgetManager. With no address the shared empty
 * view is pushed instead. With no weather the fields show "--" and the device clock and date, and
 * a fetch may be requested. The address, weather and views stay in fields so subclasses can add to
 * the same views after this method returns.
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
public abstract class AlternateTransparentWidget extends BaseWidgetProvider {
    /**
     * Weather from the latest updateWidget call. Subclasses read it after calling super to fill
     * their extra views, and it is null when nothing was loaded.
     */
    protected WeatherEntity weatherEntity;
    protected Address address;
    /**
     * Views built by the latest updateWidget call; subclasses change them and push them again.
     */
    protected RemoteViews remoteViews;

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The loader is created on first use and kept for later updates.
        if (navigator == null) {
            navigator = new WeatherLoader();
        }
        String addressId;
        // The widget id maps to a stored address index, and the loader turns that index into an
        // address or null.
        int addressIndex = WidgetAddressStore.getAddressIndex(context, appWidgetId);
        address = navigator.getAddress(context, addressIndex, appWidgetId);
        // A new RemoteViews is built on every call, so no view state carries over from an earlier
        // update.
        remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        boolean fetchRequested;

        // Background alpha from the user option is applied before branching on the address.
        applyBackgroundAlpha(context, remoteViews, appWidgetId, WidgetOptions.getBackgroundAlpha(context));

        // With no address, the whole view is swapped for the shared empty view and none of the
        // weather fields below are set.
        if (address == null) {
            remoteViews = buildTransparentEmptyView(context, appWidgetId);
        } else {
            addressId = ApplicationModules.getAddressId(address);
            weatherEntity = navigator.getWeather(context, address);
            // A current-location address shows the generic label unless the user chose to show
            // address names; every other address shows its formatted text.
            if (address.isCurrentAddress && !WidgetOptions.isShowAddressName(context)) {
                remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.txt_current_location));
            } else {
                remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            }
            fetchRequested = false;
            remoteViews.setTextViewText(R.id.tv_widget_date, getTimeZoneLabel(context, TimeZone.getDefault().getID()));
            if (weatherEntity != null) {
                // The offset comes from the address and the weather data, and it drives the
                // DateFormatter clock below in place of the device time.
                int offsetMillis = getTimezoneOffsetMillis(address, weatherEntity);
                // The date line shows a label for the weather data's own time zone.
                remoteViews.setTextViewText(R.id.tv_widget_date, getTimeZoneLabel(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, AppUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));

                // Values are rounded before AppUtils.toCelsius and again after it, so only
                // whole numbers are shown. Any unit other than "C" shows the source value. get(0)
                // needs at least one daily entry.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(AppUtils.toCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(AppUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(AppUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // "12h" gives a 12-hour clock with the AM/PM marker in its own view, so 14:05
                // reads "02:05" and "PM". Any other setting gives "14:05" and an empty marker.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.format(offsetMillis, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.format(offsetMillis, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.format(offsetMillis, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
                // The staleness check runs only when data is shown; the no-data branch decides on
                // its own fetch below.
                refreshIfStale(context, address, weatherEntity);
            } else {
                // A fetch is requested only when WidgetAddressStore allows another update for this
                // address id and a network is connected. The network is not checked when the first
                // test fails. fetchRequested records the request for the icon swap further down.
                if (WidgetAddressStore.canRequestUpdate(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestWidgetRefresh(context, address);
                    fetchRequested = true;
                }

                // With no data, the date line shows today's device date as weekday, month name and
                // day.
                remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                // Dashes and a fixed cloudy icon mark the missing data.
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                // With no weather there is no offset, so the clock shows the device's current time
                // in the same 12h or 24h form.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }
            // This runs in both data branches, and the forced icon visibility below comes after
            // it, so those two calls are the last to set the refresh icons.
            updateRefreshState(context, appWidgetId);
            // While a fetch is pending, show the animated refresh icon instead of the static one
            if (fetchRequested) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            // Click actions are bound after all fields are set, using the resolved address.
            bindClickActions(context, remoteViews, appWidgetId, address);
        }
        // Pushes whichever views were built, the empty view included; the detailed subclasses push
        // again after adding their fields.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
}
