/*
 * Keeps a persistent notification showing the time, the first saved address, its temperature and a
 * condition icon, and fetches fresh weather when the cached copy is stale. onHandleWork calls
 * refreshWeather on the worker thread. refreshWeather loads the cached entity, draws the
 * notification with refreshing set so the animated refresh icon shows, and then either schedules
 * finishRefresh or posts a WeatherFetcher request through the handler. The request callbacks clear
 * refreshing and redraw, and onSuccess also stores the parsed entity with the current time. The
 * fields weather, addressName and address are shared between refreshWeather, updateNotification
 * and the callbacks, and refreshing is volatile because it is cleared from callbacks while the
 * onHandleWork loop reads it.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.activities.SettingActivity;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.PreferenceHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestCallback;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestType;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.WeatherFetcher;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.ContextUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.Currently;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.garvolix.weathersoft.radarsoft.widgetradar.receiver.ClockReceiver;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

/**
 * Redraws the ongoing notification (id 1122) for the first saved address. Weather younger than 15
 * minutes is shown from the database; anything older triggers a network request. The handler
 * belongs to the thread that creates the service, so its callbacks can clear refreshing while
 * onHandleWork waits on the worker thread.
 */
public class OngoingNotificationService extends JobIntentService implements Response.ErrorListener, RequestCallback {
    /**
     * Set true once an address with coordinates is found, and cleared by finishRefresh, onSuccess
     * or the two reset methods; updateNotification also reads it to choose between the static and
     * the animated refresh icon.
     */
    private volatile boolean refreshing = false;
    private Handler handler = new Handler();
    /**
     * Holds the cached or freshly parsed entity; when it is null, updateNotification shows "--"
     * and the cloudy placeholder icons.
     */
    private WeatherEntity weather;
    /**
     * Set only when the first address has a location, so a run that skips that branch keeps the
     * name from an earlier run.
     */
    private String addressName;
    /**
     * refreshWeather overwrites this on every run; onSuccess saves the response only while it is
     * non-null.
     */
    private Address address = new Address();

    /**
     * Uses job id 121. Any exception from enqueueWork is printed and dropped, so a failed start
     * leaves the current notification unchanged.
     */
    public static void start(Context context, Intent intent) {
        try {
            enqueueWork(context, OngoingNotificationService.class, 121, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.loge("");
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The intent's contents are never read, so every job performs the same refresh.
        refreshWeather();
        // Keep the job alive until the weather request has finished
        while (refreshing) {
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ContextUtils.wrap(base));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.loge("OngoingNotificationService onDestroy");
    }

    /**
     * Example: cached data updated 10 minutes ago is drawn and then finished after 1.5 s, while
     * data updated 20 minutes ago is drawn and then replaced by a network request. If the address
     * has no location, refreshing stays false and onHandleWork returns at once without a redraw.
     */
    public void refreshWeather() {
        try {
            // The field is cleared first so that an empty list cannot leave the previous run's
            // address in place.
            address = null;
            List<Address> addressList = ApplicationModules.getAddressList(this);
            if (addressList != null && !addressList.isEmpty()) {
                address = addressList.get(0);
            }

            if (address == null) {
                // With no saved address, the notification is removed and refreshing is never set,
                // so onHandleWork returns immediately.
                NotificationManagerCompat.from(this).cancel(1122);
                return;
            }

            if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
                addressName = address.getFormatted_address();
                double lat = address.getGeometry().getLocation().getLat();
                double lng = address.getGeometry().getLocation().getLng();

                weather = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));
                // This is set before the first updateNotification call so the drawn notification
                // shows the refresh animation.
                refreshing = true;

                if (weather != null) {
                    updateNotification();
                    long dataAge = System.currentTimeMillis() - weather.getUpdatedTime();
                    // 15 * 60 * 1000 = 900000 ms. For example, an age of 600000 ms takes the
                    // cached path.
                    if (dataAge < 15 * 60 * 1000L) {
                        DebugLog.loge("\nUse data in DB - Data updated: "
                                + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                        // The 1.5 s delay keeps the animation visible briefly. finishRefresh then
                        // clears the flag, which ends the wait in onHandleWork.
                        handler.postDelayed(() -> finishRefresh(), 1500);
                        return;
                    }
                } else {
                    updateNotification();
                }
                // This is reached both when nothing is cached and when the cache is stale. The
                // request runs on the handler's thread, not the job's worker thread.
                handler.post(() -> requestWeather(lat, lng));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The flag is cleared so the wait loop in onHandleWork can end after a failure.
            refreshing = false;
            updateNotification();
            stopSelf();
        }
    }

    /**
     * Clears the flag before redrawing so the static refresh icon returns, then stops the service.
     */
    private void finishRefresh() {refreshing = false;
        updateNotification();
        stopSelf();}

    private void requestWeather(double latitude, double longitude) {
        // Passes this service as the callback and tags the request NOTIFI_TEMP_WEATHER, which is
        // the only type onSuccess acts on.
        new WeatherFetcher(RequestType.NOTIFI_TEMP_WEATHER, this).fetchWeather(latitude, longitude, -1);
    }


    @TargetApi(16)
    public void updateNotification() {
        try {
            if (!AppUtils.isOngoingNotificationEnabled(this)) {
                NotificationManagerCompat.from(this).cancel(1122);
                return;
            }

            // The wrapped context is used for the 12-hour setting and the summary translation,
            // while the builder and the resources use the service itself.
            Context updatedContext = ContextUtils.wrap(this);
            Notification.Builder builder = new Notification.Builder(this);
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.layout_custom_notification);

            String systemTime24h = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
            contentView.setTextViewText(R.id.tv_time_system, AppUtils.isTimeFormat12H(updatedContext) ?
                    UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a") : systemTime24h);
            contentView.setTextViewText(R.id.tv_address_name, addressName);

            if (weather != null) {
                Currently current = weather.getCurrently();
                int tempInt;
                String tempText;
                String prefix;
                // The preference is stored as a string, so any value other than "true" (case
                // ignored) selects Celsius. The stored temperature is shown as-is for °F and
                // passed through toCelsius for °C.
                if (Boolean.parseBoolean(PreferenceHelper.getStringSPR("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                    tempInt = (int) Math.round(current.getTemperature());
                    tempText = tempInt + "°F (" + AppUtils.translateSummary(current.getSummary(), updatedContext) + ")";
                    prefix = "f";
                } else {
                    tempInt = (int) Math.round(AppUtils.toCelsius(current.getTemperature()));
                    tempText = tempInt + "°C (" + AppUtils.translateSummary(current.getSummary(), updatedContext) + ")";
                    prefix = "f";
                }

                // The small icon is a drawable named after the temperature, clamped to -130..99
                int clampedTemp = tempInt <= -1 ? (tempInt <= -130 ? -130 : tempInt) : (tempInt > 99 ? 99 : tempInt);
                // Negative temperatures switch to the "ft" prefix and use the absolute value.
                // Examples: 23 gives "f23", -5 gives "ft5", 150 gives "f99", and -200 gives
                // "ft130".
                if (clampedTemp <= -1) {
                    prefix = "ft";
                }
                String resourceName = prefix + Math.abs(clampedTemp);
                int smallIcon = getResources().getIdentifier(resourceName, "drawable", "com.garvolix.weathersoft.radarsoft.widgetradar");
                // When no drawable matches the name, the method returns before notify, so the
                // previously posted notification stays on screen.
                if (smallIcon == 0) return;

                // The large image is picked from both the summary text and the icon code of the
                // current conditions.
                int largeIcon = AppUtils.getWeatherIcon(current.getSummary(), current.getIcon(), false);
                builder.setSmallIcon(smallIcon);
                contentView.setTextViewText(R.id.tv_temperature, tempText);
                contentView.setImageViewResource(R.id.iv_large_weather, largeIcon);
            } else {
                contentView.setTextViewText(R.id.tv_temperature, "--");
                contentView.setImageViewResource(R.id.iv_large_weather, R.drawable.ic_cloudy_min);
                builder.setSmallIcon(R.drawable.ic_cloudy_min);
            }

            Intent intent = new Intent(this, SettingActivity.class);
            // NEW_TASK is needed because the activity is started from a service context and not
            // from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The tap intent targets an activity and the refresh intent targets a broadcast
            // receiver, so they stay distinct PendingIntents even though they share a request
            // code.
            PendingIntent pending = PendingIntent.getActivity(this, PendingIntent.FLAG_UPDATE_CURRENT, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pending);

            Intent refreshIntent = new Intent(this, ClockReceiver.class);
            // The refresh button sends this action to ClockReceiver instead of calling into this
            // service directly.
            refreshIntent.setAction("REFRESH_ONGOING_NOTIFICATION");
            PendingIntent refreshPending = PendingIntent.getBroadcast(this, PendingIntent.FLAG_UPDATE_CURRENT,
                    refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            contentView.setOnClickPendingIntent(R.id.iv_refresh_notification, refreshPending);

            builder.setAutoCancel(true);
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setContent(contentView);
            builder.setOngoing(true);

            // While a fetch is pending, the animated icon replaces the tappable refresh button.
            if (refreshing) {
                contentView.setViewVisibility(R.id.iv_refresh_notification, View.INVISIBLE);
                contentView.setViewVisibility(R.id.iv_refresh_notification_animation, View.VISIBLE);
            } else {
                contentView.setViewVisibility(R.id.iv_refresh_notification, View.VISIBLE);
                contentView.setViewVisibility(R.id.iv_refresh_notification_animation, View.INVISIBLE);
            }

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            assert manager != null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating the channel on every redraw is allowed; with an existing id, the system
                // keeps the channel's current user settings.
                NotificationChannel channel = new NotificationChannel("weather_forecast_ongoing_notification",
                        "Ongoing Notification", NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableVibration(false);
                channel.enableLights(false);
                channel.setSound(null, null);
                builder.setChannelId("weather_forecast_ongoing_notification");
                manager.createNotificationChannel(channel);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setGroup("com.garvolix.weathersoft.radarsoft.widgetradar.OngoingNotification");
            }

            Notification notification = builder.build();
            // FLAG_NO_CLEAR stops the notification from being removed by the user's clear-all
            // action.
            notification.flags = Notification.FLAG_NO_CLEAR;
            // Posting under the fixed id 1122 replaces the previous notification instead of adding
            // a new one.
            manager.notify(1122, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String tag) {
        refreshing = false;
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            weather = AppUtils.parseWeatherEntity(response);
            updateNotification();
            if (weather != null) {
                // The timestamp is set after the redraw and before saving, so the next run
                // measures the 15-minute age from the time of this response.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstance().saveWeatherData(this, ApplicationModules.getAddressId(address), weather);
                }
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Waits 1 s, then clears the flag and redraws. Unlike finishRefresh, this does not call
        // stopSelf; the job ends when the loop sees the cleared flag.
        handler.postDelayed(() -> resetRefreshState(), 1000L);
    }

    private void resetRefreshState() {refreshing = false;
        updateNotification();}

    @Override
    public void onFailure(RequestType requestType, int errorCode, String errorMessage) {
        // This uses the same 1 s delayed reset as a Volley error, regardless of the request type
        // or error code.
        handler.postDelayed(() -> resetRefreshStateAfterError(), 1000L);
    }

    private void resetRefreshStateAfterError() {refreshing = false;
        updateNotification();}
}
