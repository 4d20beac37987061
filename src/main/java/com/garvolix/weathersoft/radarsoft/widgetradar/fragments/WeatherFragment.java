/*
 * A support-library fragment that takes request results, Volley errors and unit or format changes
 * through the interfaces it implements. onCreate(Bundle) stores the activity as context and
 * creates a WeatherPresenter, passing it this fragment. It also subscribes to the notifiers that
 * UnitSettingsDialog.saveSettings() fires. The getContext() override supplies that stored context
 * to the preference reads, which turn the 12-hour and Fahrenheit strings into booleans.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.fragments;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garvolix.weathersoft.radarsoft.widgetradar.MainActivity;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.PreferenceHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestCallback;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestType;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.datetime.DateTimeFormatListener;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.precipitation.PrecipitationUnitListener;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.pressure.PressureUnitListener;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.temperature.TemperatureUnitListener;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.windspeed.WindSpeedUnitListener;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.notifier.DateTimeFormatNotifier;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.notifier.PrecipitationUnitNotifier;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.notifier.PressureUnitNotifier;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.notifier.TemperatureUnitNotifier;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.notifier.WindSpeedUnitNotifier;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.presenter.WeatherPresenter;

/**
 * Listens to five unit and format notifiers from onCreate(Bundle) until onDestroy().
 */
public class WeatherFragment extends android.support.v4.app.Fragment implements Response.ErrorListener, RequestCallback,
        DateTimeFormatListener, TemperatureUnitListener, WindSpeedUnitListener, PressureUnitListener,
        PrecipitationUnitListener {

    public MainActivity mainActivity;
    public Context context;
    private WeatherPresenter weatherPresenter;

    public WeatherFragment() {
        // Read once, when the object is built, including when the framework re-creates the
        // fragment through this no-argument constructor; it is not refreshed later.
        mainActivity = MainActivity.getInstance();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // context is only set here, so getContext() returns null before onCreate(Bundle) has run.
        context = getActivity();
        weatherPresenter = new WeatherPresenter(this);
        // Each register here has a matching unregister in onDestroy(); keep the two lists in step when
        // adding a notifier.
        TemperatureUnitNotifier.register(this);
        WindSpeedUnitNotifier.register(this);
        DateTimeFormatNotifier.register(this);
        PressureUnitNotifier.register(this);
        PrecipitationUnitNotifier.register(this);
    }

    @Override
    public void onDestroy() {
        // Same five notifiers as registered in onCreate(Bundle), removed before super.onDestroy().
        TemperatureUnitNotifier.unregister(this);
        WindSpeedUnitNotifier.unregister(this);
        DateTimeFormatNotifier.unregister(this);
        PressureUnitNotifier.unregister(this);
        PrecipitationUnitNotifier.unregister(this);

        super.onDestroy();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {

    }

    @Override
    public void onFailure(RequestType requestType, int errorCode, String errorMessage) {

    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {

    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onTimeFormatChanged() {

    }

    public boolean isTimeFormat12H() {
        // Reads the same key that UnitSettingsDialog writes; Boolean.parseBoolean turns a missing
        // or non-true value into false, meaning 24-hour.
        return Boolean.parseBoolean(PreferenceHelper.getStringSPR("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isFahrenheitTemperature() {
        // Same rule for the Fahrenheit key: only the text true, in any case, yields Fahrenheit.
        return Boolean.parseBoolean(PreferenceHelper.getStringSPR("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    public void showToast(String message) {
        // Shown through the MainActivity instance rather than this fragment's context. Prefixing
        // the empty string turns a null message into the text null.
        Toast.makeText(MainActivity.getInstance(), "" + message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSettingsChanged() {

    }

    @Override
    public void onPrecipitationUnitChanged() {

    }

    @Override
    public void onDateFormatChanged() {

    }

    @Override
    public void onWindSpeedUnitChanged() {

    }

    @Override
    public void onPressureUnitChanged() {

    }

}
