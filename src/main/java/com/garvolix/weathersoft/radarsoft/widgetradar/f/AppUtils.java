/*
 * Static helpers used across the app. They cover the backend's Base64 text protocol and settings
 * read from two stores (PreferenceHelper's default preferences and SharedPreference). They also
 * convert forecast values given in °F, mph, hPa and inches into the chosen units and format them,
 * map icon codes and moon phases to resources, and drive widgets, dialogs and system screens. The
 * only shared state is the single progress dialog, which showProgress replaces and hideProgress
 * dismisses.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.f;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.garvolix.weathersoft.radarsoft.widgetradar.BaseApplication;
import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.PreferenceHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.Precipitation;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.Pressure;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.WindSpeed;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.google.gson.Gson;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Collection;

public class AppUtils {

    /**
     * Holds at most one dialog; showProgress dismisses the previous one before creating another.
     */
    private static ProgressDialog progressDialog;

    // ---- backend protocol: the query and the answer travel as URL-safe Base64 of UTF-8 text

    public static String encodeParams(String query) {
        // URL_SAFE writes '-' and '_' in place of '+' and '/', and NO_WRAP leaves out line breaks.
        // A null query throws NullPointerException here.
        return Base64.encodeToString(query.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Null when the body is not Base64 text.
     */
    public static String decodeResponse(String body) {
        try {
            // trim() drops surrounding whitespace or a trailing newline before decoding. The flags
            // must match those used in encodeParams. A null body throws inside the try, so it also
            // returns null.
            return new String(Base64.decode(body.trim(), Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    public static String encodeUrl(String text) {
        try {
            // URLEncoder writes a space as '+'. UTF-8 is a charset every Java platform must
            // support, so the fallback that returns the text unencoded is not expected to run.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Null when the text is not a forecast.
     */
    public static WeatherEntity parseWeatherEntity(String json) {
        try {
            // Gson returns null for null or empty input, and malformed JSON is caught, so callers
            // get null in both cases.
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    public static String readAssetFile(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read() returns -1 at the end of the stream. Collecting all the bytes before decoding
            // once keeps multi-byte UTF-8 characters intact when they fall across the 4096-byte
            // buffer boundary.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    // ---- device state

    public static boolean isNetworkAvailable(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive() is true while the screen is on and the device accepts input. A missing
        // PowerManager counts as screen off.
        return powerManager != null && powerManager.isInteractive();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS provider or the network provider counts as location being on.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean canDrawOverlays(Context context) {
        // Before Android 6.0 the overlay permission comes with installation, so older devices
        // always report true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * The lock screen's request: the answer comes back to the activity under request code 1102.
     */
    public static void requestOverlayPermission(Activity activity) {
        // On versions below 6.0 nothing starts, so no result arrives under code 1102.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())), 1102);
        }
    }

    public static boolean shouldReloadAds() {
        return BaseApplication.isAppInForeground();
    }

    // ---- settings; the forms are those PreferenceHelper's and SharedPreference's writers use

    public static boolean isFahrenheitTemperature(Context context) {
        // The value is stored as text. A missing key gives null, and parseBoolean(null) is false,
        // as is any text other than "true" in any case.
        return Boolean.parseBoolean(PreferenceHelper.getStringSPR("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    public static boolean isTimeFormat12H(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringSPR("KEY_FORMAT_TIME_12H", context));
    }

    public static String getTimeFormat(Context context) {
        // "hh:mm a" gives "02:05 PM" and "HH:mm" gives "14:05".
        return isTimeFormat12H(context) ? "hh:mm a" : "HH:mm";
    }

    public static boolean isDailyNotificationEnabled(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringSPR("KEY_DAILY_NOTIFICATION", context));
    }

    public static boolean isLockScreenEnabled(Context context) {
        // Unlike its neighbours, this key is read as a real boolean, so it must be written with
        // saveBooleanSPR; SharedPreferences throws ClassCastException when the stored value is a
        // String.
        return PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
    }

    public static boolean isOngoingNotificationEnabled(Context context) {
        // This and the next two settings come from the SharedPreference store, not from
        // PreferenceHelper's default file, and default to false.
        return SharedPreference.getBoolean(context, "KEY_ONGOING_NOTIFICATION", false);
    }

    public static boolean isWeatherAlertEnabled(Context context) {
        return SharedPreference.getBoolean(context, "KEY_WEATHER_ALERT", false);
    }

    public static boolean isFullAddressEnabled(Context context) {
        return SharedPreference.getBoolean(context, "KEY_FULL_ADDRESS_NAME", false);
    }

    /**
     * After a change of temperature unit or time format the widgets redraw.
     */
    public static void onDisplayFormatChanged(Context context) {
        updateAllWidgets(context);
    }

    /**
     * Sends an update to every widget of this app's providers.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            // getInstalledProviders lists the widget providers of every installed app, so those of
            // other packages are skipped.
            if (!info.provider.getPackageName().equals(context.getPackageName())) {
                continue;
            }
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.setComponent(info.provider);
            // The explicit component delivers the broadcast only to that provider, and the id
            // array makes it redraw all of its placed widgets.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(info.provider));
            context.sendBroadcast(intent);
        }
    }

    // ---- units: the forecast comes in °F, mph, hPa (= mbar) and inches

    public static double toCelsius(double fahrenheit) {
        // The multiplication runs first on a double, so 5 / 9 is never integer division. For
        // example, 212 °F gives 100 and 32 °F gives 0.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double mphToKmh(double mph) {
        // 10 mph gives 16.09344 km/h.
        return mph * 1.609344;
    }

    public static double mphToMs(double mph) {
        // 10 mph gives 4.4704 m/s.
        return mph * 0.44704;
    }

    public static double mphToKnot(double mph) {
        return mph * 0.868976;
    }

    public static double mphToFts(double mph) {
        // 5280 feet per mile over 3600 seconds per hour, so 10 mph gives about 14.67 ft/s.
        return mph * 5280 / 3600;
    }

    public static double toMmHg(double hPa) {
        // 1013.25 hPa gives about 760.0 mmHg.
        return hPa * 0.750062;
    }

    public static double toInHg(double hPa) {
        // 1013.25 hPa gives about 29.92 inHg.
        return hPa * 0.02953;
    }

    public static double toMm(double inches) {
        // 0.5 in gives 12.7 mm.
        return inches * 25.4;
    }

    public static String getWindSpeedLabel(Context context, WindSpeed unit) {
        // Kmh and any unit not listed fall to the km/h label, and Mph uses the distance_mi string.
        // A null unit throws NullPointerException in the switch.
        switch (unit) {
            case Mph:
                return context.getString(R.string.distance_mi);
            case Ms:
                return context.getString(R.string.distance_ms);
            case Knot:
                return context.getString(R.string.distance_knot);
            case Fts:
                return context.getString(R.string.distance_fts);
            default:
                return context.getString(R.string.distance_km);
        }
    }

    public static String getPressureLabel(Context context, Pressure unit) {
        switch (unit) {
            case mmHg:
                return context.getString(R.string.unit_mmHg);
            case inHg:
                return context.getString(R.string.unit_inHg);
            case hPa:
                return context.getString(R.string.unit_hPa);
            default:
                // mbar and any unit not listed share the mbar label.
                return context.getString(R.string.unit_mbar);
        }
    }

    public static String getPrecipitationLabel(Context context, Precipitation unit) {
        // Every unit except in gets the mm label.
        return context.getString(unit == Precipitation.in ? R.string.unit_in : R.string.unit_mm);
    }

    /**
     * The speed (mph) in the stored wind unit; a stored value that names no unit counts as km/h.
     */
    public static String formatWindSpeed(Context context, double mph) {
        WindSpeed unit = storedUnit(context, "WIND_SPEED_UNIT", WindSpeed.Kmh);
        // Mph is the last branch and passes the value through unchanged. With Knot, 10 mph becomes
        // 8.68976, which is shown as "8.7" plus the knot label.
        double value = unit == WindSpeed.Kmh ? mphToKmh(mph) : unit == WindSpeed.Ms ? mphToMs(mph)
                : unit == WindSpeed.Knot ? mphToKnot(mph) : unit == WindSpeed.Fts ? mphToFts(mph) : mph;
        return formatDecimal(context, value) + " " + getWindSpeedLabel(context, unit);
    }

    /**
     * The pressure (hPa, which equals mbar) in the stored unit; a stored value that names no unit
     * counts as mbar.
     */
    public static String formatPressure(Context context, double hPa) {
        Pressure unit = storedUnit(context, "PRESSURE_UNIT", Pressure.mbar);
        // hPa and mbar both keep the value as it is, since the two units are equal.
        double value = unit == Pressure.mmHg ? toMmHg(hPa) : unit == Pressure.inHg ? toInHg(hPa) : hPa;
        return formatDecimal(context, value) + " " + getPressureLabel(context, unit);
    }

    private static <T extends Enum<T>> T storedUnit(Context context, String key, T fallback) {
        try {
            // The stored text must be the constant's exact, case-sensitive name, such as "Knot".
            // The fallback's name is the default when nothing is stored. getDeclaringClass() still
            // gives the enum type when a constant has its own body.
            return Enum.valueOf(fallback.getDeclaringClass(), SharedPreference.getString(context, key, fallback.toString()));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    // ---- texts and icons

    /**
     * The app ships English texts only, so the backend's summary is shown as it comes.
     */
    public static String translateSummary(String summary, Context context) {
        // A null summary becomes "", so callers can always show the result.
        return summary == null ? "" : summary;
    }

    public static String formatDecimal(Context context, double value) {
        // "0.#" keeps at most one decimal, drops a trailing zero and adds no grouping: 8.69 gives
        // "8.7", 10.0 gives "10" and 1234.5 gives "1234.5". Rounding is half-even, so 0.25 gives
        // "0.2". The decimal separator follows the default locale.
        return new DecimalFormat("0.#").format(value);
    }

    /**
     * The date in the format chosen in the units dialog; none or "SYSTEM_DATE_FORMAT" gives the
     * system's.
     */
    public static String formatDate(Context context, long millis) {
        String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");
        // The "SYSTEM_DATE_FORMAT" marker is turned into "", the same as having no stored pattern.
        return UtilsLib.getDateTime(millis, "SYSTEM_DATE_FORMAT".equals(pattern) ? "" : pattern);
    }

    public static String getUvIndexText(Context context, double uvIndex) {
        int level;
        // Each bound is exclusive: 2.9 is low, 3 moderate, 6 high, 8 very high and 11 extreme. For
        // example, 7.4 gives "7.4 (" + high text + ")".
        if (uvIndex < 3) {
            level = R.string.uv_low;
        } else if (uvIndex < 6) {
            level = R.string.uv_moderate;
        } else if (uvIndex < 8) {
            level = R.string.uv_high;
        } else if (uvIndex < 11) {
            level = R.string.uv_very_high;
        } else {
            level = R.string.uv_extreme;
        }
        return formatDecimal(context, uvIndex) + " (" + context.getString(level) + ")";
    }

    public static String getPrecipTypeText(Context context, String precipType) {
        // Calling equals on the literal handles null. Null and any type other than snow or sleet
        // are shown as rain.
        if ("snow".equals(precipType)) {
            return context.getString(R.string.precip_snow);
        } else if ("sleet".equals(precipType)) {
            return context.getString(R.string.precip_sleet);
        }
        return context.getString(R.string.precip_rain);
    }

    /**
     * The texts must stay index for index with MOON_ICONS, going from new moon round to waning
     * crescent.
     */
    private static final int[] MOON_TEXTS = {R.string.moon_new, R.string.moon_waxing_crescent,
            R.string.moon_first_quarter, R.string.moon_waxing_gibbous, R.string.moon_full,
            R.string.moon_waning_gibbous, R.string.moon_last_quarter, R.string.moon_waning_crescent};
    private static final int[] MOON_ICONS = {R.drawable.ic_moon_new, R.drawable.ic_moon_waxing_crescent,
            R.drawable.ic_moon_first_quarter, R.drawable.ic_moon_waxing_gibbous, R.drawable.ic_moon_full,
            R.drawable.ic_moon_waning_gibbous, R.drawable.ic_moon_last_quarter, R.drawable.ic_moon_waning_crescent};

    /**
     * The lunation fraction (0 new, 0.5 full) to one of eight phases.
     */
    private static int moonPhaseIndex(double phase) {
        // 0.5 gives round(4.0), which is 4 (full); 0.24 gives round(1.92), which is 2 (first
        // quarter). 0.97 gives round(7.76), which is 8, and % 8 wraps it to 0 (new), so the end of
        // the cycle counts as new moon.
        return (int) Math.round(phase * 8) % 8;
    }

    public static String getMoonPhaseText(double phase, Context context) {
        return context.getString(MOON_TEXTS[moonPhaseIndex(phase)]);
    }

    public static int getMoonPhaseIcon(double phase) {
        return MOON_ICONS[moonPhaseIndex(phase)];
    }

    public static int getWeatherIconResource(String icon) {
        // The null check is needed because a switch on a null String throws NullPointerException.
        if (icon == null) {
            return R.drawable.ic_cloudy;
        }
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_clear_day;
            case "clear-night":
                return R.drawable.ic_clear_night;
            case "partly-cloudy-day":
                return R.drawable.ic_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.ic_partly_cloudy_night;
            case "rain":
                return R.drawable.ic_rain;
            case "snow":
            // Sleet shares the snow art. "cloudy" and unknown codes go to the default.
            case "sleet":
                return R.drawable.ic_snow;
            case "wind":
                return R.drawable.ic_wind;
            case "fog":
                return R.drawable.ic_fog;
            default:
                return R.drawable.ic_cloudy;
        }
    }

    /**
     * A humid summary shows the humidity icon, as on the widgets; the notification's small and
     * large icons share the same art.
     */
    public static int getWeatherIcon(String summary, String icon, boolean small) {
        // contains() is case-sensitive, so only a summary with "Humid" in that form shows the
        // humidity icon. The small flag does not change the result.
        if (summary != null && summary.contains("Humid")) {
            return R.drawable.humidity;
        }
        return getWeatherIconResource(icon);
    }

    // ---- screens

    public static void showProgress(Context context, String message) {
        hideProgress();
        // If show() fails, for example when the context has no window to attach to, the failure is
        // only logged and no dialog appears.
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public static void hideProgress() {
        try {
            // dismiss() can fail once the window is gone. The field is cleared afterwards in every
            // case, so the next call starts fresh.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        progressDialog = null;
    }

    public static void setFullScreen(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void loadBackground(Activity activity, int drawableRes, ImageView imageView) {
        imageView.setImageResource(drawableRes);
    }

    /**
     * Width as a percentage of the screen width, height as given (a size or a LayoutParams
     * constant).
     */
    public static void setDialogSize(Context context, View view, int widthPercent, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The product is taken before the division, so the percentage is not truncated. For
        // example, 1080 px at 90 gives 972 px.
        int width = context.getResources().getDisplayMetrics().widthPixels * widthPercent / 100;
        // A view that is not yet attached has no LayoutParams, so plain ones are created for it.
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        }
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    // ---- widgets

    /**
     * The widget's hourly and daily list services reload their rows.
     */
    public static void refreshWidgetList(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager != null) {
            // Both list ids are notified, so each list's RemoteViewsFactory reloads its data.
            manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
            manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
        }
    }

    /**
     * In power save mode the widgets are not redrawn while the screen is off.
     */
    public static boolean canUpdateWidgets(Context context) {
        // False only when power saver is on and the screen is off.
        return !isPowerSaveMode(context) || isScreenOn(context);
    }

    /**
     * In power save mode the widgets fetch no weather while the screen is off.
     */
    public static boolean canRefreshWidgets(Context context) {
        // Uses the same test as canUpdateWidgets.
        return !isPowerSaveMode(context) || isScreenOn(context);
    }

    public static boolean isPowerSaveMode(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isPowerSaveMode exists from Android 5.0; earlier versions always report false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager != null
                && powerManager.isPowerSaveMode();
    }

    /**
     * The calendar at today; started from a widget's receiver, hence a new task.
     */
    public static void openCalendar(Context context) {
        // CONTENT_URI plus "/time/" and the current milliseconds asks the calendar app to open at
        // this moment.
        Uri.Builder uri = CalendarContract.CONTENT_URI.buildUpon().appendPath("time");
        ContentUris.appendId(uri, System.currentTimeMillis());
        startFromReceiver(context, new Intent(Intent.ACTION_VIEW).setData(uri.build()));
    }

    public static void openAlarm(Context context) {
        startFromReceiver(context, new Intent(AlarmClock.ACTION_SHOW_ALARMS));
    }

    private static void startFromReceiver(Context context, Intent intent) {
        try {
            // A context that is not an activity can start an activity only with
            // FLAG_ACTIVITY_NEW_TASK. A device with no matching app only logs the error.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            DebugLog.loge(e);
        }
    }

    public static void showToast(Context context, int resId) {
        UtilsLib.showToast(context, resId);
    }
}
