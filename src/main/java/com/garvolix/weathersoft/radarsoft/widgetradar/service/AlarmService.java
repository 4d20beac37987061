/*
 * Shows a weather notification once per alarm hour when an intent with an HOUR_OF_DAY extra
 * arrives in the first minutes of that hour. onHandleIntent checks the clock and a stored
 * preference flag, then loadWeatherForAddress picks an address, reads cached weather and shows it
 * at once through showWeatherNotification. If the cache is at least fifteen minutes old and the
 * network is up, a WeatherFetcher request starts, and onSuccess parses, shows and saves the reply.
 * The fields weatherData, formattedAddress and currentAddress carry state between these steps, so
 * they must be filled before the notification is built.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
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

public class AlarmService extends IntentService implements Response.ErrorListener, RequestCallback {

    /**
     * Channel ID and importance used when the channel is created on API 26 and later;
     * DailyNotificationService uses the same ID, so both services post to one channel.
     */
    private static String notificationChannelId = "weather_daily_notification";
    private static int notificationImportance = NotificationManager.IMPORTANCE_HIGH;

    /**
     * Address whose weather is shown; reset and refilled by loadWeatherForAddress, then read again
     * by onSuccess to save fetched data under its ID.
     */
    private Address currentAddress = new Address();
    /**
     * Today's date plus the alarm hour, compared with the stored flag so that a repeat delivery
     * for the same slot on the same day is skipped.
     */
    private String lastNotifiedKey;
    private WeatherEntity weatherData;
    /**
     * Built with the looper of the thread that constructs the service; requestWeather is posted
     * through it instead of running on the onHandleIntent worker thread.
     */
    private Handler handler = new Handler();
    private String formattedAddress;

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextUtils.wrap(newBase));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null)
            return;

        // An intent without extras or without the alarm hour is ignored, because there is nothing
        // to compare with the clock.
        if (!intent.getExtras().containsKey("HOUR_OF_DAY"))
            return;

        int hourOfDay = intent.getExtras().getInt("HOUR_OF_DAY");
        // Hour and minute come from two separate clock reads, each formatted as a two-digit string
        // and parsed back, so 07:03 gives 7 and 3.
        int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
        int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));

        DebugLog.loge("hour: " + hourOfDay);
        DebugLog.loge("currentHour: " + currentHour);
        DebugLog.loge("currentMinutes: " + currentMinutes);

        // Key is the date as dd/MM/yyyy, a space, then the alarm hour with no padding, so hour 7
        // ends in " 7".
        lastNotifiedKey = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy")
                + " " + hourOfDay;

        // Passes only in minutes 0 to 5 of the alarm hour and only if this slot is not yet stored:
        // hour 7 at 07:03 passes, at 07:06 fails, and a second delivery at 07:04 the same day
        // finds the key already saved.
        if (hourOfDay == currentHour && currentMinutes <= 5
                && !SharedPreference.getString(this, "com.garvolix.weathersoft.radarsoft.widgetradar.DAILY_NOTIFICATION_FLAG", "")
                .equals(lastNotifiedKey)) {
            // The flag is written before loading starts, so the slot counts as handled even if no
            // address or weather is found; DailyNotificationService writes the same key, so
            // whichever handles the slot first blocks the other.
            SharedPreference.setString(this, "com.garvolix.weathersoft.radarsoft.widgetradar.DAILY_NOTIFICATION_FLAG", lastNotifiedKey);
            loadWeatherForAddress();
        }
    }

    /**
     * Show notification use current data
     */
    private void showWeatherNotification() {
        // Tapping the notification opens MainActivity in a new task or clears the activities above
        // it.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final int NOTIFICATION_ID = 1100;

        // Nothing is posted when no weather is loaded, so an empty cache or failed parse leaves
        // any earlier notification as it was.
        if (weatherData != null) {
            Currently currentWeather = weatherData.getCurrently();
            // The Celsius text converts the temperature and rounds it; the preference below
            // replaces it with the raw value labelled °F, so a raw 68.4 shows as 68°F with the
            // translated summary.
            String strTemperature = (Math.round(AppUtils.toCelsius(currentWeather.getTemperature()))) + "°C ("
                    + AppUtils.translateSummary(currentWeather.getSummary(), this) + ")";
            // The setting is stored as a string; anything other than "true" in any letter case,
            // including null, keeps Celsius.
            if (Boolean.parseBoolean(PreferenceHelper.getStringSPR("KEY_FAHRENHEIT_TEMPERATURE", this)))
                strTemperature = Math.round(currentWeather.getTemperature()) + "°F ("
                        + AppUtils.translateSummary(currentWeather.getSummary(), this) + ")";
            int fullIcon = AppUtils.getWeatherIcon(currentWeather.getSummary(),
                    currentWeather.getIcon(), true);

            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // FLAG_CANCEL_CURRENT drops an existing pending intent with request code 0 for this
            // intent before making a new one.
            PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setContentIntent(contentPendingIntent)
                    .setContentTitle(formattedAddress)
                    .setContentText(strTemperature)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(fullIcon);

            // From API 26 a notification needs a channel; repeating the create call with the same
            // ID does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel =
                        new NotificationChannel(notificationChannelId, getString(R.string.txt_notification), notificationImportance);
                mBuilder.setChannelId(notificationChannelId);
                mNotifyMgr.createNotificationChannel(notificationChannel);
            }

            Notification mNotification = mBuilder.build();
            // Plain assignment replaces whatever flags build() set, leaving only auto-cancel so a
            // tap dismisses the notification.
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
            // ID 1100 matches the cancel in loadWeatherForAddress, and each post replaces the
            // previous notification with this ID.
            mNotifyMgr.notify(NOTIFICATION_ID, mNotification);
        }
    }

    /**
     * Load data to update notification
     */
    private void loadWeatherForAddress() {
        // Current-location mode reads the address object stored in preferences; otherwise the
        // first saved address is used.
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

        // With no address the shown notification is removed; an address lacking geometry or
        // location returns below without cancelling.
        if (currentAddress == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }

        if (currentAddress == null || currentAddress.getGeometry() == null || currentAddress.getGeometry().getLocation() == null)
            return;

        // Set here because showWeatherNotification reads this field as the title.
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
            // Reached when cached data is under 900000 ms old: data saved 10 minutes ago gives
            // 600000 and skips the request, while 20 minutes gives 1200000 and falls through.
            DebugLog.loge("\nUse data in DB - Data updated: "
                    + UtilsLib.getDateTime(weatherData.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
            return;
        }

        // Load data from remote server to show in notification
        if (AppUtils.isNetworkAvailable(this)) {
            // With no network the request is skipped and the cached notification, if any, stays as
            // it is.
            handler.post(() -> requestWeather(lat, lng));
        }
    }

    /**
     * @param lat Latitude of address
     * @param lng Longitude of address
     *            Request weather for the given coordinates
     */
    private void requestWeather(double lat, double lng) {
        // Tagged NOTIFI_WEATHER so onSuccess recognises the reply; this service is the callback.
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
                // it is saved only while an address is set.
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
}
