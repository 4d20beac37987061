/*
 * Abstract RemoteViewsFactory that turns the stored forecast of a widget's place into one page of
 * list rows. onDataSetChanged runs on each reload. It resolves the widget's address id, loads the
 * address and weather, takes the items from the subclass, and reads the unit, time zone and page
 * size. It then advances the page once for each pending tap found in nextIds. getCount, getViewAt
 * and getItemId all index items from page * pageSize, so they rely on that reload having run
 * first. Subclasses provide getItems, bindRow and getRowLayout.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.widgets.items;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.garvolix.weathersoft.radarsoft.widgetradar.widgets.WidgetAddressStore;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One page of a widget's list: the rows of the forecast of the place the widget shows. A row tap
 * puts the widget id in nextIds (BaseWidgetProvider); the next reload then shows the next page,
 * after the last page the first.
 */
abstract class WidgetListFactory<T> implements RemoteViewsService.RemoteViewsFactory {
    protected final Context context;
    private final int appWidgetId;
    /**
     * Shared with the code that records row taps. This factory removes its own widget's ids, so
     * each tap is counted once.
     */
    private final Collection<String> nextIds;
    private List<T> items;
    /**
     * Kept between reloads on this instance and reset to 0 only when it runs past the last item.
     */
    private int page;
    private int pageSize;
    protected boolean fahrenheit;
    protected TimeZone timeZone;

    WidgetListFactory(Context context, Intent intent, Collection<String> nextIds) {
        this.context = context;
        // A missing extra gives INVALID_APPWIDGET_ID, which is then used as the key for the
        // address lookup.
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        this.nextIds = nextIds;
    }

    /**
     * The rows still to come (none when the forecast has none).
     */
    protected abstract List<T> getItems(WeatherEntity weather);

    protected abstract void bindRow(RemoteViews row, T item);

    protected abstract int getRowLayout();

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        String addressId = WidgetAddressStore.getAddressId(context, appWidgetId);
        Address address = ApplicationModules.getAddressById(context, addressId);
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(context, addressId);
        // items is null whenever the address or the forecast is missing. The zone choice below
        // tests items first, so address is never dereferenced when null.
        items = address == null || weather == null ? null : getItems(weather);
        fahrenheit = AppUtils.isFahrenheitTemperature(context);
        // as the widget's clock: the device zone for the current place, else the place's zone
        timeZone = items == null || address.isCurrentAddress || weather.getTimezone() == null
                ? TimeZone.getDefault() : TimeZone.getTimeZone(weather.getTimezone());
        // Six rows on a tall widget and four otherwise. A size change can leave page past the end,
        // and the wrap below then sends it back to the first page.
        pageSize = WidgetAddressStore.isWidgetTall(context) ? 6 : 4;
        // Each removal is one pending tap on this widget, so two taps before a reload advance the
        // page by two.
        while (nextIds.remove(String.valueOf(appWidgetId))) {
            page++;
        }
        // Wraps to the first page. With 10 items and pageSize 4, pages 0 to 2 cover items 0–3, 4–7
        // and 8–9. Page 3 gives 12 >= 10 and returns to 0.
        if (items == null || page * pageSize >= items.size()) {
            page = 0;
        }
    }

    @Override
    public int getCount() {
        // The last page may be partial: on page 2 of 10 items, min(4, 10 - 8) gives 2 rows. An
        // empty list gives 0.
        return items == null ? 0 : Math.min(pageSize, items.size() - page * pageSize);
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(), getRowLayout());
        // Position is relative to the page, so page 1 position 2 reads item 6 when pageSize is 4.
        bindRow(row, items.get(page * pageSize + position));
        // completes the list's click template: the tap turns the page
        row.setOnClickFillInIntent(R.id.ll_widget_item, new Intent());
        return row;
    }

    protected String formatTime(long seconds, String pattern) {
        // A new formatter per call, set to the zone chosen at reload. Seconds are widened to
        // milliseconds in long.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(timeZone);
        return format.format(new Date(seconds * 1000L));
    }

    /**
     * As the widget's header: the °F value is rounded before the conversion and again after it.
     */
    protected String formatTemperature(double fahrenheitValue) {
        // Only the Celsius branch converts. For 71.6 the Fahrenheit branch shows "72°", and the
        // Celsius branch converts the rounded 72.
        return Math.round(fahrenheit ? fahrenheitValue : AppUtils.toCelsius(Math.round(fahrenheitValue))) + "°";
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The id is the absolute index, so the same row gets a different id on another page. That
        // is why hasStableIds reports false.
        return page * pageSize + position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onDestroy() {
    }
}
