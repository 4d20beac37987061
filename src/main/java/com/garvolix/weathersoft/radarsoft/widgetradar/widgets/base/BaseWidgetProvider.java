/*
 * Base class for the app's home-screen weather widgets; subclasses supply the row count, layout,
 * item class and per-widget rendering, and this class supplies the shared handling around them.
 * Height reports from the launcher are stored per row count in shared preferences and later read
 * back by three size checks. onUpdate loads the address count and the time and temperature formats
 * into fields, then calls updateWidget for each id. bindClickActions and createBroadcastIntent
 * send clicks back to this provider as broadcasts that carry an action extra, and onReceive
 * dispatches on that extra. Refreshes are started through WidgetService, and the refresh icon
 * state is pushed with partial updates.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.widgets.base;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.garvolix.weathersoft.radarsoft.widgetradar.MainActivity;
import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.activities.SettingActivity;
import com.garvolix.weathersoft.radarsoft.widgetradar.custom.BlurDrawable;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AutoStartChecker;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.DateFormatter;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.ContextUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.WeatherBackgroundMapper;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.Event;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.WindSpeed;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.garvolix.weathersoft.radarsoft.widgetradar.service.WidgetService;
import com.garvolix.weathersoft.radarsoft.widgetradar.widgets.WidgetAddressStore;
import com.garvolix.weathersoft.radarsoft.widgetradar.widgets.WeatherLoader;
import com.garvolix.weathersoft.radarsoft.widgetradar.widgets.WidgetOptions;
import com.garvolix.weathersoft.radarsoft.widgetradar.widgets.items.WidgetDailyService;
import com.garvolix.weathersoft.radarsoft.widgetradar.widgets.items.WidgetHourlyService;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

import java.util.Calendar;
import java.util.TimeZone;

public abstract class BaseWidgetProvider extends AppWidgetProvider {
    /**
     * Created lazily in onReceive on the first custom action and reused for later actions handled
     * by the same instance.
     */
    protected WeatherLoader navigator;
    /**
     * Either "C" or "F"; updateFormatPreferences sets it on each onUpdate, so before then it holds
     * this default.
     */
    protected String temperatureUnit = "C";
    /**
     * Either "12h" or "24h", read by both empty-view builders; anything other than "12h" produces
     * the 24-hour "HH:mm" pattern.
     */
    protected String timeFormat = "12h";
    /**
     * Set to the size of the stored address list at the start of each onUpdate, before any
     * subclass updateWidget call reads it.
     */
    protected int addressCount = 0;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // The same auto-start check runs whether the first widget is added or the last one is
        // removed.
        if (AutoStartChecker.needsAutoStartCheck(context)) {
            EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        if (AutoStartChecker.needsAutoStartCheck(context)) {
            EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(final Context context, AppWidgetManager appWidgetManager, final int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // The wrapped context is used for every preference write and the widget update below, and
        // the raw one is not used after this point.
        final Context mContext = ContextUtils.wrap(context);

        // Get max height.
        int maxHeight = (Integer) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // The preference key depends only on getRowCount, not on appWidgetId, so every widget of
        // this provider shares the height last reported by any of them. For example, with 2 rows
        // and a maxHeight of 230, 230 is stored under the TWO_ROW key and the tall flag becomes
        // true because 230 >= 224. A row count outside 1 to 4 stores nothing and leaves the flag
        // unchanged.
        if (getRowCount() == 1) {
            SharedPreference.setInt(mContext, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);
            if (maxHeight >= 100) {
                WidgetAddressStore.setWidgetTall(mContext, true);
            } else {
                WidgetAddressStore.setWidgetTall(mContext, false);
            }
        } else if (getRowCount() == 2) {
            SharedPreference.setInt(mContext, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);
            if (maxHeight >= 224) {
                WidgetAddressStore.setWidgetTall(mContext, true);
            } else {
                WidgetAddressStore.setWidgetTall(mContext, false);
            }
        } else if (getRowCount() == 3) {
            SharedPreference.setInt(mContext, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);
            if (maxHeight >= 345) {
                WidgetAddressStore.setWidgetTall(mContext, true);
            } else {
                WidgetAddressStore.setWidgetTall(mContext, false);
            }
        } else if (getRowCount() == 4) {
            SharedPreference.setInt(mContext, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);
            if (maxHeight >= 468) {
                WidgetAddressStore.setWidgetTall(mContext, true);
            } else {
                WidgetAddressStore.setWidgetTall(mContext, false);
            }
        }

        // Runs for every row count, including ones that stored nothing, so all widgets re-render
        // against the new flag and heights.
        AppUtils.updateAllWidgets(mContext);

        DebugLog.loge("\n---------------\n"
                + "Row: " + getRowCount() + "\n"
                + "maxHeight: " + maxHeight + "\n"
                + "---------------");
    }

    /**
     * Lowest of three height tiers; isTallForRow and isExpandedForRow use higher thresholds for
     * the same key. A stored 320 for 3 rows gives true here (>= 308), false for tall (< 345) and
     * false for expanded (< 415). The default of 1 makes all three checks false until the launcher
     * has reported a height.
     */
    protected boolean hasSpaceForRows(Context context) {
        String mModel = android.os.Build.MODEL;
        if (getRowCount() == 1) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            // The model-prefix match makes the one-row and two-row checks true regardless of the
            // stored height; rows 3 and 4 have no such exception.
            return maxHeight >= 89 || mModel.startsWith("SM-G950F");
        } else if (getRowCount() == 2) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            return maxHeight >= 198 || mModel.startsWith("SM-G950F");
        } else if (getRowCount() == 3) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            return maxHeight >= 308;
        } else if (getRowCount() == 4) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            return maxHeight >= 417;
        } else {
            return false;
        }
    }

    /**
     * Uses the same thresholds that onAppWidgetOptionsChanged uses when it sets the tall flag, but
     * reads the stored height rather than the flag.
     */
    protected boolean isTallForRow(Context context) {
        if (getRowCount() == 1) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            return maxHeight >= 100;
        } else if (getRowCount() == 2) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            return maxHeight >= 224;
        } else if (getRowCount() == 3) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            return maxHeight >= 345;
        } else if (getRowCount() == 4) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            return maxHeight >= 468;
        } else {
            return false;
        }
    }

    /**
     * Highest tier. For 4 rows, a stored 500 passes the space check (>= 417) and the tall check
     * (>= 468) but fails this one (< 560).
     */
    protected boolean isExpandedForRow(Context context) {
        if (getRowCount() == 1) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            return maxHeight >= 125;
        } else if (getRowCount() == 2) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            return maxHeight >= 270;
        } else if (getRowCount() == 3) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            return maxHeight >= 415;
        } else if (getRowCount() == 4) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            return maxHeight >= 560;
        } else {
            return false;
        }
    }

    protected String getTimeZoneLabel(Context mContext, String timezone) {
        // A null timezone falls back to the device default zone ID before formatting.
        return DateFormatter.formatDate(mContext, timezone == null ? TimeZone.getDefault().getID() : timezone);
    }

    /**
     * Treats the input as miles per hour: the mile branch at the end appends the value
     * unconverted, and every other branch converts from mph first. The unit preference defaults to
     * Kmh, so a device that never chose a unit gets the km branch. A stored value that matches
     * none of the four names falls through to miles.
     */
    protected String formatWindSpeed(Context mContext, double value) {
        StringBuilder sb = new StringBuilder();
        if (SharedPreference.getString(mContext, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            // Math.round returns a whole number, so 4.5 shows as 5 and 4.49 shows as 4 once
            // converted.
            sb.append(String.valueOf(Math.round(AppUtils.mphToKmh(value))));
            sb.append(" ");
            sb.append(mContext.getString(R.string.distance_km));
        } else if (SharedPreference.getString(mContext, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            sb.append(String.valueOf(Math.round(AppUtils.mphToMs(value))));
            sb.append(" ");
            sb.append(mContext.getString(R.string.distance_ms));
        } else if (SharedPreference.getString(mContext, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            sb.append(String.valueOf(Math.round(AppUtils.mphToKnot(value))));
            sb.append(" ");
            sb.append(mContext.getString(R.string.distance_knot));
        } else if (SharedPreference.getString(mContext, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            sb.append(String.valueOf(Math.round(AppUtils.mphToFts(value))));
            sb.append(" ");
            sb.append(mContext.getString(R.string.distance_fts));
        } else {
            sb.append(String.valueOf(Math.round(value)));
            sb.append(" ");
            sb.append(mContext.getString(R.string.distance_mi));
        }

        // trim removes trailing whitespace if the unit string resource is empty.
        return sb.toString().trim();
    }

    /**
     * The "Humid" check overrides the resource looked up from the icon.
     */
    protected int getWeatherIcon(String summary, String icon) {
        // The icon lookup runs first, but its result is discarded when the summary matches.
        int drawableId = AppUtils.getWeatherIconResource(icon);
        // contains is case-sensitive, so "humid" in lower case keeps the icon-based resource.
        if (summary.contains("Humid")) {
            return R.drawable.humidity;
        }

        return drawableId;
    }

    /**
     * Does nothing when any argument is null; otherwise all three conditions must hold before
     * WidgetService is asked for new data.
     */
    protected void refreshIfStale(Context mContext, Address location, WeatherEntity entity) {
        if (mContext == null || location == null || entity == null) {
            return;
        }

        if (WidgetAddressStore.canRefresh(ApplicationModules.getAddressId(location))
                && UtilsLib.isNetworkConnect(mContext)
                && Math.abs(System.currentTimeMillis() - entity.getUpdatedTime()) >= 30 * 60 * 1000) {
            requestWidgetRefresh(mContext, location);
        }
    }

    protected int getBackgroundResource(Context mContext, String icon) {
        int backgroundId = WeatherBackgroundMapper.getBackground(icon);

        // The dark-background preference replaces the icon-based background for every icon,
        // including the "" icon used by buildEmptyView.
        if (SharedPreference.getBoolean(mContext, "KEY_DARK_BACKGROUND_ENABLE", false)) {
            backgroundId = R.drawable.dark_widget_bg;
        }

        return backgroundId;
    }

    protected int getTimezoneOffsetMillis(Address location, WeatherEntity entity) {
        try {
            // The reported offset is in hours and may be fractional, so "5.5" becomes 5.5 *
            // 3,600,000 = 19,800,000 ms. A null or unparsable offset throws and ends in the catch
            // below.
            int timezoneOffsetMillis = (int) (Float.parseFloat(entity.getOffset()) * 60 * 60 * 1000);

            // while daylight saving time is active, the zone's current offset replaces the reported one
            if (location.isCurrentAddress) {
                // For the device's own address the device zone is used instead of the entity's
                // timezone field.
                int rawOffset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    // Outside daylight time the value parsed from the entity is kept, so only the
                    // DST case depends on the zone rules.
                    timezoneOffsetMillis = rawOffset + TimeZone.getDefault().getDSTSavings();
                }
            } else {
                // TimeZone.getTimeZone returns GMT for an unknown ID; GMT has no daylight time, so
                // the parsed offset is kept.
                TimeZone tz = TimeZone.getTimeZone(entity.getTimezone());
                int rawOffset = tz.getRawOffset();
                if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                    timezoneOffsetMillis = tz.getDSTSavings() + rawOffset;
                }
            }

            return timezoneOffsetMillis;
        } catch (Exception ex) {
            DebugLog.loge(ex);
            // Any failure gives an offset of 0, which makes local times show as UTC.
            return 0;
        }
    }

    /**
     * Selects which of the four height keys and threshold sets this widget uses; values outside 1
     * to 4 make every size check return false.
     */
    public abstract int getRowCount();

    /**
     * Called once per id from onUpdate; an exception thrown here is caught there so the remaining
     * ids still update.
     */
    public abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    /**
     * Layout that updateRefreshState inflates to build a partial update for the refresh icons.
     */
    public abstract int getLayoutId(Context context);

    /**
     * Passed to WeatherLoader when the user steps to the next or previous address.
     */
    public abstract Class getItemClass();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // When updates are not allowed, neither the fields nor super.onUpdate run, so the format
        // fields keep their earlier values.
        if (!AppUtils.canUpdateWidgets(context)) {
            return;
        }

        final Context mContext = ContextUtils.wrap(context);
        addressCount = ApplicationModules.getAddressList(mContext).size();
        // Must run before the loop, because updateWidget and the empty-view builders read
        // timeFormat and temperatureUnit.
        updateFormatPreferences(mContext);
        for (int appWidgetId : appWidgetIds) {
            DebugLog.logd("appWidgetId: " + appWidgetId);
            try {
                updateWidget(mContext, appWidgetManager, appWidgetId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // super.onUpdate receives the wrapped context rather than the original one.
        super.onUpdate(mContext, appWidgetManager, appWidgetIds);
    }

    protected void bindClickActions(Context context, RemoteViews remoteViews, int appWidgetId, Address address) {
        // previous and next actions
        final PendingIntent nextIntent = createBroadcastIntent(context, appWidgetId, "com.garvolix.weathersoft.radarsoft.widgetradarWIDGET_NEXT");
        final PendingIntent previousIntent = createBroadcastIntent(context, appWidgetId, "com.garvolix.weathersoft.radarsoft.widgetradarWIDGET_PREVIOUS");
        final PendingIntent refreshIntent = createBroadcastIntent(context, appWidgetId, "com.garvolix.weathersoft.radarsoft.widgetradarWIDGET_REFRESH");
        // These two use the fixed id 11 instead of appWidgetId, so every widget shares one intent
        // for each, and onReceive sees 11 as the widget id.
        final PendingIntent fakeIntent = createBroadcastIntent(context, 11, "fake");
        final PendingIntent powerSaveModeIntent = createBroadcastIntent(context, 11, "com.garvolix.weathersoft.radarsoft.widgetradarWIDGET_POWER_SAVE_MODE_WARNING");
        // navigate between locations
        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        // fake animation
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakeIntent);
        // warning
        remoteViews.setOnClickPendingIntent(R.id.iv_widget_warning, powerSaveModeIntent);
        // hourly and daily action templates
        final PendingIntent clickIntentTemplateHourly = createBroadcastIntent(context, appWidgetId
                , "com.garvolix.weathersoft.radarsoft.widgetradar.WIDGET_HOURLY_NEXT");
        final PendingIntent clickIntentTemplateDaily = createBroadcastIntent(context, appWidgetId,
                "com.garvolix.weathersoft.radarsoft.widgetradar.WIDGET_DAILY_NEXT");

        // update collections
        remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, clickIntentTemplateHourly);
        remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, clickIntentTemplateDaily);

        // click date and hour
        bindDateAndHourClicks(context, remoteViews, appWidgetId);

        Intent intent = new Intent(context, SettingActivity.class);
        // The per-widget action keeps each widget's settings intent distinct, so its
        // KEY_LOCATION_WIDGET extra is not replaced by another widget's. widgetSettingsIntent has
        // no such action and is one intent shared by all widgets.
        intent.setAction(String.valueOf(appWidgetId));
        // Calls getFormatted_address directly, so address must not be null here, unlike in
        // openSettingsActivity.
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context,
                PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Intent widgetSettingsIntent = new Intent(context, MainActivity.class);
        widgetSettingsIntent.putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS");
        widgetSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.iv_widget_setting, PendingIntent.getActivity(context,
                PendingIntent.FLAG_UPDATE_CURRENT, widgetSettingsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The gear is still given a click target when hidden, so showing it later needs only a
        // visibility change.
        if (WidgetOptions.isSettingsIconVisible(context)) {
            remoteViews.setViewVisibility(R.id.iv_widget_setting, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_widget_setting, View.GONE);
        }

        if (AppUtils.isPowerSaveMode(context)) {
            remoteViews.setViewVisibility(R.id.iv_widget_warning, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_widget_warning, View.GONE);
        }
    }

    private void bindDateAndHourClicks(Context context, RemoteViews remoteViews, int appWidgetId) {
        final PendingIntent calendarActionTemplate = createBroadcastIntent(context, appWidgetId, "WIDGET_OPEN_CALENDAR");
        final PendingIntent alarmActionTemplate = createBroadcastIntent(context, appWidgetId, "WIDGET_OPEN_ALARM");
        remoteViews.setOnClickPendingIntent(R.id.tv_widget_date, calendarActionTemplate);
        remoteViews.setOnClickPendingIntent(R.id.tv_widget_hour, alarmActionTemplate);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Lets the base class turn standard widget broadcasts into onUpdate, onEnabled and the
        // other callbacks before custom actions are checked.
        super.onReceive(context, intent);

        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            String action = "";
            // Stays -1 when the broadcast carries no widget id; the action extra defaults to "",
            // and an empty action skips all dispatching.
            int appWidgetId = -1;
            if (bundle.containsKey("com.garvolix.weathersoft.radarsoft.widgetradarWIDGET_ACTION")) {
                action = bundle.getString("com.garvolix.weathersoft.radarsoft.widgetradarWIDGET_ACTION", "");
            }
            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);

                if (navigator == null) {
                    navigator = new WeatherLoader();
                }

                // The checks are independent ifs on exact string equality, so an action that
                // matches none of them is ignored.
                if (action.equals("com.garvolix.weathersoft.radarsoft.widgetradarWIDGET_NEXT")) {
                    navigator.showNextAddress(context, appWidgetId, getItemClass());
                }

                if (action.equals("com.garvolix.weathersoft.radarsoft.widgetradarWIDGET_PREVIOUS")) {
                    navigator.showPreviousAddress(context, appWidgetId, getItemClass());
                }

                if (action.equals("com.garvolix.weathersoft.radarsoft.widgetradarWIDGET_REFRESH")) {
                    // The store is keyed by widget id; clearing that address's state first lets
                    // the following refresh go through.
                    String addressId = WidgetAddressStore.getAddressId(context, appWidgetId);
                    WidgetAddressStore.resetAddress(addressId);
                    DebugLog.loge("address_id: " + addressId);

                    // When the stored address no longer exists, nothing is marked and the icon
                    // keeps its current state.
                    Address location = ApplicationModules.getAddressById(context, addressId);
                    if (location != null) {
                        WidgetAddressStore.markRefreshing(appWidgetId, ApplicationModules.getAddressId(location));
                        requestWidgetRefresh(context, location);
                        // Runs after markRefreshing, so the partial update hides the refresh
                        // button and shows the animation image.
                        updateRefreshState(context, appWidgetId);
                    }
                }

                if (action.equals("com.garvolix.weathersoft.radarsoft.widgetradar.WIDGET_HOURLY_NEXT")) {
                    // The id is stored as a string in a shared collection before the list refresh,
                    // so the list factory can find it when it reloads.
                    WidgetAddressStore.hourlyNextIds.add(String.valueOf(appWidgetId));

                    AppUtils.refreshWidgetList(context, appWidgetId);
                }

                if (action.equals("com.garvolix.weathersoft.radarsoft.widgetradar.WIDGET_DAILY_NEXT")) {
                    WidgetAddressStore.dailyNextIds.add(String.valueOf(appWidgetId));

                    AppUtils.refreshWidgetList(context, appWidgetId);
                }

                if (action.equals("WIDGET_OPEN_CALENDAR")) {
                    // With the calendar shortcut off, a tap on the date opens this widget's
                    // settings instead; the clock tap follows the same rule below.
                    if (WidgetOptions.isCalendarClickEnabled(context)) {
                        AppUtils.openCalendar(context);
                    } else {
                        openSettingsActivity(context, appWidgetId);
                    }
                }

                if (action.equals("WIDGET_OPEN_ALARM")) {
                    if (WidgetOptions.isAlarmClickEnabled(context)) {
                        AppUtils.openAlarm(context);
                    } else {
                        openSettingsActivity(context, appWidgetId);
                    }
                }

                if (action.equals("com.garvolix.weathersoft.radarsoft.widgetradarWIDGET_POWER_SAVE_MODE_WARNING")) {
                    // Uses the wrapped context so the message comes from the same resources as the
                    // rest of the widget.
                    AppUtils.showToast(ContextUtils.wrap(context), R.string.msg_power_save_mode_is_active);
                }
            }
        }
    }

    /**
     * Builds the same settings intent as the rl_widget click in bindClickActions, but starts it
     * directly from the receiver. Any failure to start it is only printed.
     */
    private void openSettingsActivity(Context context, int appWidgetId) {
        try {
            String addressId = WidgetAddressStore.getAddressId(context, appWidgetId);
            Intent intent = new Intent(context, SettingActivity.class);
            intent.setAction(String.valueOf(appWidgetId));
            Address address = ApplicationModules.getAddressById(context, addressId);
            // A missing address sends a null location extra instead of failing.
            intent.putExtra("KEY_LOCATION_WIDGET", address == null ? null : address.getFormatted_address());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shown when the widget has no location; it reads timeFormat, so on an instance whose onUpdate
     * has not run it uses the "12h" default. Unlike the full view, its settings intent carries the
     * widget id extra rather than a location.
     */
    public RemoteViews buildEmptyView(Context mContext, int appWidgetId) {
        final RemoteViews emptyView = new RemoteViews(mContext.getPackageName(), R.layout.view_widget_empty);
        emptyView.setTextViewText(R.id.tv_location_not_found, mContext.getString(R.string.lbl_location_not_found));
        emptyView.setTextViewText(R.id.tv_widget_date, getTimeZoneLabel(mContext, TimeZone.getDefault().getID()));

        // The "" icon selects whatever WeatherBackgroundMapper returns for an empty name, unless
        // the dark background is on.
        emptyView.setImageViewResource(R.id.iv_background_widget_empty, getBackgroundResource(mContext, ""));

        if (timeFormat.equals("12h")) {
            emptyView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            emptyView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        // click date and hour
        bindDateAndHourClicks(mContext, emptyView, appWidgetId);

        Intent intent = new Intent(mContext, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        emptyView.setOnClickPendingIntent(R.id.rl_widget,
                PendingIntent.getActivity(mContext, PendingIntent.FLAG_UPDATE_CURRENT, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        return emptyView;
    }

    /**
     * Same as buildEmptyView, except that the background is drawn as a translucent bitmap by
     * applyBackgroundAlpha instead of a drawable resource.
     */
    public RemoteViews buildTransparentEmptyView(Context mContext, final int appWidgetId) {
        final RemoteViews emptyView = new RemoteViews(mContext.getPackageName(), R.layout.view_widget_transparent_empty);
        emptyView.setTextViewText(R.id.tv_location_not_found, mContext.getString(R.string.lbl_location_not_found));
        emptyView.setTextViewText(R.id.tv_widget_date, getTimeZoneLabel(mContext, TimeZone.getDefault().getID()));

        if (timeFormat.equals("12h")) {
            emptyView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            emptyView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        // click date and hour
        bindDateAndHourClicks(mContext, emptyView, appWidgetId);

        // apply transparent here
        applyBackgroundAlpha(mContext, emptyView, appWidgetId,
                WidgetOptions.getBackgroundAlpha(mContext));

        Intent intent = new Intent(mContext, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        emptyView.setOnClickPendingIntent(R.id.rl_widget,
                PendingIntent.getActivity(mContext, PendingIntent.FLAG_UPDATE_CURRENT, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        return emptyView;
    }

    /**
     * Each list gets its own service intent carrying the widget id.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void bindRemoteAdapters(Context context, RemoteViews mRemoteViews, int appWidgetId) {
        // daily
        Intent dailyIntent = new Intent(context, WidgetDailyService.class);
        dailyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Setting the data to the intent's own URI puts the extras into the data, so intents for
        // different widget ids are not equal and each widget gets its own list factory.
        dailyIntent.setData(Uri.parse(dailyIntent.toUri(Intent.URI_INTENT_SCHEME)));
        mRemoteViews.setRemoteAdapter(R.id.widget_daily_list, dailyIntent);
        mRemoteViews.setEmptyView(R.id.widget_daily_list, R.layout.view_widget_empty);

        // hourly
        Intent hourlyIntent = new Intent(context, WidgetHourlyService.class);
        hourlyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        hourlyIntent.setData(Uri.parse(hourlyIntent.toUri(Intent.URI_INTENT_SCHEME)));
        mRemoteViews.setRemoteAdapter(R.id.widget_hourly_list, hourlyIntent);
        mRemoteViews.setEmptyView(R.id.widget_hourly_list, R.layout.view_widget_empty);
    }

    /**
     * Draws a dark gradient at the given opacity into a bitmap and sets it as the background.
     * alpha is expected from 0 to 1; for example 0.5 gives Math.round(127.5) = 128 out of 255.
     */
    protected void applyBackgroundAlpha(Context mContext, RemoteViews remoteViews, int appWidgetId, float
            alpha) {
        try {
            final Drawable mDrawable = createGradientDrawable(mContext, R.color.dark, R.color.dark);
            mDrawable.setAlpha(Math.round(alpha * 255));

            // The blur is drawn onto a canvas over the same bitmap it was built from, so output
            // holds the blurred result that is sent to the widget.
            final Bitmap output = BlurDrawable.drawableToBitmap(mDrawable);
            Canvas canvas = new Canvas(output);
            BlurDrawable blurDrawable = new BlurDrawable(output);
            blurDrawable.setRadius(50.0f);
            blurDrawable.draw(canvas);

            remoteViews.setImageViewBitmap(R.id.iv_background_widget, output);
        } catch (Resources.NotFoundException ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Both callers pass the same color twice, which gives a solid fill.
     */
    private GradientDrawable createGradientDrawable(Context context, int startColor, int endColor) {
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{ContextCompat.getColor(context,
                startColor), ContextCompat.getColor(context, endColor)});
    }

    /**
     * Stores the format choices as strings in the fields so the build code compares strings
     * instead of querying preferences again.
     */
    protected void updateFormatPreferences(Context context) {
        if (AppUtils.isTimeFormat12H(context)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (AppUtils.isFahrenheitTemperature(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Targets getClass(), so the broadcast reaches the concrete subclass that built the views. The
     * request code is always 0, so the action suffix keeps intents apart: WIDGET_NEXT for widget
     * 42 becomes "...WIDGET_NEXT42", distinct from widget 43's. FLAG_UPDATE_CURRENT then refreshes
     * the extras of an existing match.
     */
    protected PendingIntent createBroadcastIntent(Context context, int appWidgetId, String action) {
        final Intent broadcastIntent = new Intent(context, getClass());
        broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        broadcastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // onReceive reads the action from this extra, not from getAction, because the action
        // carries the widget id suffix.
        broadcastIntent.putExtra("com.garvolix.weathersoft.radarsoft.widgetradarWIDGET_ACTION", action);
        broadcastIntent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Sends the address id to WidgetService with the refresh marker extra; a failure to build or
     * start the service is logged and otherwise ignored.
     */
    protected void requestWidgetRefresh(Context context, Address location) {
        try {
            String addressId = ApplicationModules.getAddressId(location);
            final Intent svcIntent = new Intent(context, WidgetService.class);
            svcIntent.putExtra("com.garvolix.weathersoft.radarsoft.widgetradarWIDGET_REFRESH",
                    "com.garvolix.weathersoft.radarsoft.widgetradarWIDGET_REFRESH");
            svcIntent.putExtra("ADDRESS_ID", addressId);
            DebugLog.loge(addressId);
            WidgetService.start(context, svcIntent);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Reads the refreshing flag set by markRefreshing and switches between the static button and
     * the animation image.
     */
    protected void updateRefreshState(Context context, int appWidgetId) {
        final RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetAddressStore.isRefreshing(appWidgetId)) {
            mRemoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            mRemoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            mRemoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            mRemoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // A partial update changes only these two visibilities and keeps the rest of the widget's
        // current views.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, mRemoteViews);
    }
}
