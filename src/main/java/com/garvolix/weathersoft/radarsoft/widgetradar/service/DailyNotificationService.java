/*
 * Does the same hourly weather notification as AlarmService, but as a JobIntentService queued
 * through enqueueWork. onHandleWork checks that the alarm hour matches the clock within the first
 * minutes and that the shared preference flag does not already hold today's key.
 * loadWeatherForAddress then shows cached weather and, when the cache is at least fifteen minutes
 * old and the network is up, posts a WeatherFetcher request whose reply onSuccess parses, shows
 * and stores. Clock fields are formatted with Joda-Time, and the notification is also put in a
 * group on API 21 and later.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.garvolix.weathersoft.radarsoft.widgetradar.MainActivity;
import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.Preference;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.PreferenceHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestCallback;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestType;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.WeatherFetcher;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.ContextUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.Currently;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DailyNotificationService extends JobIntentService implements Response.ErrorListener, RequestCallback {

    /**
     * Address whose weather is shown; loadWeatherForAddress resets and sets it, and onSuccess
     * reads it to store the fetched data under its ID.
     */
    private Address currentAddress = new Address();
    private WeatherEntity weatherData;
    /**
     * Built with the looper of the thread that constructs the service, so requestWeather runs
     * there rather than on the onHandleWork thread.
     */
    private Handler handler = new Handler();
    /**
     * Today's date plus the alarm hour, matched against the stored flag to skip a second run for
     * the same slot on the same day.
     */
    private String lastNotifiedKey;
    private String formattedAddress;

    /**
     * Queues work under job ID 131, which JobIntentService needs to stay the same for every
     * enqueue of this class; an exception while queuing is printed and the work is dropped.
     */
    public static void enqueueWork(Context context, Intent work) {
        try {
            enqueueWork(context, DailyNotificationService.class, 131, work);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextUtils.wrap(newBase));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        DebugLog.loge("");

        // An intent without extras or without HOUR_OF_DAY carries no alarm hour and is ignored.
        if (intent.getExtras() == null)
            return;

        if (!intent.getExtras().containsKey("HOUR_OF_DAY"))
            return;

        int hourOfDay = intent.getExtras().getInt("HOUR_OF_DAY");
        // Two separate clock reads, each printed as two digits and parsed, so 07:03 yields hour 7
        // and minute 3.
        int currentHour = Integer.parseInt(formatDate(System.currentTimeMillis(), "HH"));
        int currentMinutes = Integer.parseInt(formatDate(System.currentTimeMillis(), "mm"));

        DebugLog.loge("hour: " + hourOfDay);
        DebugLog.loge("currentHour: " + currentHour);
        DebugLog.loge("currentMinutes: " + currentMinutes);

        // The date as dd/MM/yyyy, a space, then the unpadded alarm hour, so hour 7 ends in " 7".
        lastNotifiedKey = formatDate(System.currentTimeMillis(), "dd/MM/yyyy") + " " + hourOfDay;
        // Passes only for minutes 0 to 5 of the alarm hour and a slot not yet stored: hour 7 at
        // 07:05 passes, at 07:06 fails, and a repeat at 07:02 the same day matches the saved key.
        if (hourOfDay == currentHour && currentMinutes <= 5
                && !SharedPreference.getString(this, "com.garvolix.weathersoft.radarsoft.widgetradar.DAILY_NOTIFICATION_FLAG", "")
                .equals(lastNotifiedKey)) {
            // Written before loading, so the slot is marked even if no weather follows; the key is
            // the same one AlarmService writes, so only the first service handling a slot
            // proceeds.
            SharedPreference.setString(DailyNotificationService.this, "com.garvolix.weathersoft.radarsoft.widgetradar.DAILY_NOTIFICATION_FLAG", lastNotifiedKey);

            loadWeatherForAddress();
        }
    }

    /**
     * Formats an epoch-millisecond time with a Joda pattern in the default time zone.
     */
    private String formatDate(long time, String pattern) {
        DateTimeFormatter fmt = DateTimeFormat.forPattern(pattern);
        fmt.withLocale(Locale.ENGLISH);
        return fmt.print(time);
    }

    /**
     * Show notification use current data
     */
    private void showWeatherNotification() {
        // Tapping opens MainActivity in a new task or clears the activities above it.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final int NOTIFICATION_ID = 1100;

        // With no weather loaded nothing is posted, and any earlier notification stays as it was.
        if (weatherData != null) {
            Currently currentWeather = weatherData.getCurrently();

            // The Celsius text converts and rounds the temperature; the preference below swaps in
            // the raw value labelled °F, so a raw 68.4 shows as 68°F.
            String strTemperature = (Math.round(AppUtils.toCelsius(currentWeather.getTemperature()))) + "°C ("
                    + AppUtils.translateSummary(currentWeather.getSummary(), this) + ")";
            // The setting is a string; only "true" in any letter case picks Fahrenheit, and null
            // keeps Celsius.
            if (Boolean.parseBoolean(PreferenceHelper.getStringSPR("KEY_FAHRENHEIT_TEMPERATURE", this)))
                strTemperature = Math.round(currentWeather.getTemperature()) + "°F ("
                        + AppUtils.translateSummary(currentWeather.getSummary(), this) + ")";
            int fullIcon = AppUtils.getWeatherIcon(currentWeather.getSummary(),
                    currentWeather.getIcon(), true);

            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Same channel ID as AlarmService, so both services post to one channel.
            final String notificationChannelId = "weather_daily_notification";
            final int importance = NotificationManager.IMPORTANCE_HIGH;

            // FLAG_CANCEL_CURRENT replaces an earlier pending intent for request code 0;
            // FLAG_IMMUTABLE stops its receiver from altering the intent.
            PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setContentIntent(contentPendingIntent)
                    .setContentTitle(formattedAddress)
                    .setContentText(strTemperature)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(fullIcon);

            // From API 26 a notification needs a channel; creating it again with the same ID adds
            // no second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel =
                        new NotificationChannel(notificationChannelId, getString(R.string.txt_notification), importance);
                mBuilder.setChannelId(notificationChannelId);
                // An assert is checked only when Java assertions are enabled.
                assert mNotifyMgr != null;
                mNotifyMgr.createNotificationChannel(notificationChannel);
            }

            // Puts the notification in a named group on API 21 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mBuilder.setGroup("com.garvolix.weathersoft.radarsoft.widgetradar.DailyNotification");

            Notification mNotification = mBuilder.build();
            // Plain assignment replaces the flags build() set, leaving only auto-cancel so a tap
            // dismisses it.
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
            assert mNotifyMgr != null;
            // ID 1100 matches the cancel in loadWeatherForAddress, and each post replaces the
            // previous notification with this ID.
            mNotifyMgr.notify(NOTIFICATION_ID, mNotification);
        }
    }

    /**
     * Load data to update notification
     */
    private void loadWeatherForAddress() {
        // Current-location mode reads the stored address object; otherwise the first saved address
        // is used.
        boolean currentMode = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>() {
        }.getType();
        // Reset so an address from an earlier run cannot remain when neither source yields one.
        currentAddress = null;
        if (currentMode)
            currentAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        else {
            if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0) {
                currentAddress = Preference.getAddressList(this).get(0);
            }
        }

        // With no address the notification is removed; an address lacking geometry or location
        // returns below without cancelling.
        if (currentAddress == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }

        if (currentAddress == null || currentAddress.getGeometry() == null || currentAddress.getGeometry().getLocation() == null)
            return;

        // Set before showWeatherNotification, which reads this field as the title.
        formattedAddress = currentAddress.getFormatted_address();
        double lat = currentAddress.getGeometry().getLocation().getLat();
        double lng = currentAddress.getGeometry().getLocation().getLng();

        // Load data from DB
        weatherData = ApplicationModules.getInstance().getWeatherData(this,
                ApplicationModules.getAddressId(currentAddress));

        // Show notification use data in db (if have)
        showWeatherNotification();

        // Check data is shortly? We not load data from remote server
        if (weatherData != null && System.currentTimeMillis() - weatherData.getUpdatedTime() < 15 * 60 * 1000) {
            // Reached when cached data is under 900000 ms old: saved 10 minutes ago gives 600000
            // and skips the request, while 20 minutes gives 1200000 and falls through.
            DebugLog.loge("\nUse data in DB - Data updated: "
                    + UtilsLib.getDateTime(weatherData.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
            return;
        }

        // Load data from remote server to show in notification
        if (AppUtils.isNetworkAvailable(this)) {
            // With no network no request is made and the cached notification, if any, stays.
            handler.post(() -> requestWeather(lat, lng));
        }
    }

    /**
     * @param lat Latitude of address
     * @param lng Longitude of address
     *            Request weather for the given coordinates
     */
    private void requestWeather(double lat, double lng) {
        // Tagged NOTIFI_WEATHER so onSuccess recognises the reply; this service receives the
        // callbacks.
        new WeatherFetcher(RequestType.NOTIFI_WEATHER, this)
                .fetchWeather(lat, lng, 0);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {

    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        // Replies with any other request type are ignored.
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            // The fetched data replaces the cached copy and is shown before it is saved.
            weatherData = AppUtils.parseWeatherEntity(response);

            // Show notification use data from remote server
            showWeatherNotification();

            if (weatherData != null) {
                // Stamped with the fetch time so the 15-minute check treats it as fresh next time;
                // saved only while an address is set.
                weatherData.setUpdatedTime(System.currentTimeMillis());
                if (currentAddress != null) {
                    weatherData.setAddressFormatted(currentAddress.getFormatted_address());
                    ApplicationModules.getInstance()
                            .saveWeatherData(this,
                                    ApplicationModules.getAddressId(currentAddress), weatherData);
                }
            }
        }
    }

    @Override
    public void onFailure(RequestType requestType, int errorCode, String error) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DebugLog.loge("");
    }
}
