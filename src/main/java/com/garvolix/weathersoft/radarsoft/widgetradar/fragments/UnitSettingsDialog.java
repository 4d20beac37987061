/*
 * Shows a full-width dialog for choosing temperature unit, 12/24-hour time, date format, wind
 * speed, pressure and precipitation units. loadPreferences() copies the stored values into six
 * working fields and the matching views. The toggles and the chooser dialogs opened from onClick()
 * change only those fields and labels. Nothing is written until Done, when saveSettings() stores
 * all six values and fires each notifier. It also refreshes the ongoing notification and display
 * format if temperature or time format differ from before. Then it runs the activity's back
 * handling.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.fragments;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.PreferenceHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.Precipitation;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.Pressure;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.WindSpeed;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.utils.DateFormats;
import com.garvolix.weathersoft.radarsoft.widgetradar.utils.NotificationHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.notifier.DateTimeFormatNotifier;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.notifier.PrecipitationUnitNotifier;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.notifier.PressureUnitNotifier;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.notifier.TemperatureUnitNotifier;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.notifier.WindSpeedUnitNotifier;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UnitSettingsDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener {
    private Context context;
    private View rootView;

    private ToggleButton temperatureToggle, timeFormatToggle;
    private TextView dateFormatText, pressureText, precipitationText, distanceText;

    /**
     * Working copies of the settings: the toggles and chooser callbacks edit these, and only
     * saveSettings() persists them.
     */
    boolean isFahrenheit = false;
    boolean is12HourFormat = false;
    /**
     * Holds a DateFormats.PATTERNS entry, the SYSTEM_DATE_FORMAT marker, or empty when nothing was
     * stored. Empty and the marker both display the system label.
     */
    String dateFormat = "";
    String windSpeedUnit = "";
    String pressureUnit = "";
    String precipitationUnit = "";

    /**
     * Chooser labels, built on first use and reused for as long as this dialog instance lives.
     */
    private List<String> windSpeedUnits;
    private List<String> pressureUnits;
    private List<String> precipitationUnits;

    public UnitSettingsDialog() {
    }

    /**
     * Passes an empty Bundle; the dialog reads nothing from its arguments and takes all its state
     * from stored preferences.
     */
    static public UnitSettingsDialog newInstance() {
        Bundle args = new Bundle();
        UnitSettingsDialog fragment = new UnitSettingsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so every later method can use context.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews() must run before loadPreferences(), because the latter writes into the views
        // that the former looks up.
        rootView = inflater.inflate(R.layout.dialog_unit_settings, container, false);
        bindViews();
        loadPreferences();
        // Asked for here, before the dialog window receives this view, because window features
        // cannot be requested once content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    private void bindViews() {
        temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tg_temperature);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format);
        dateFormatText = (TextView) rootView.findViewById(R.id.tv_date_format);
        pressureText = (TextView) rootView.findViewById(R.id.tv_pressure_format);
        precipitationText = (TextView) rootView.findViewById(R.id.tv_precipitation_format);
        distanceText = (TextView) rootView.findViewById(R.id.tv_distance_format);
        TextView precipitation = (TextView) rootView.findViewById(R.id.tv_precipitation);
        View distanceLayout = rootView.findViewById(R.id.rl_distance_format);
        View pressureLayout = rootView.findViewById(R.id.rl_pressure_format);
        View precipitationLayout = rootView.findViewById(R.id.rl_precipitation_format);
        View dateFormatLayout = rootView.findViewById(R.id.rl_date_format);
        View done = rootView.findViewById(R.id.btn_done);

        dateFormatLayout.setOnClickListener(this);
        distanceLayout.setOnClickListener(this);
        pressureLayout.setOnClickListener(this);
        precipitationLayout.setOnClickListener(this);
        done.setOnClickListener(this);
        // The toggles only update the working fields; the stored values change only when Done
        // calls saveSettings().
        temperatureToggle.setOnCheckedChangeListener(this::onTemperatureToggled);
        timeFormatToggle.setOnCheckedChangeListener(this::onTimeFormatToggled);

        // Reuses the precipitation details text with every colon stripped; a text such as "Rain:"
        // would show as "Rain".
        precipitation.setText(context.getString(R.string.details_weather_precipitation).replaceAll(":", ""));
    }

    private void onTemperatureToggled(CompoundButton buttonView, boolean isChecked) {
        isFahrenheit = isChecked;
    }

    private void onTimeFormatToggled(CompoundButton buttonView, boolean isChecked) {
        is12HourFormat = isChecked;
    }

    private void loadPreferences() {
        // Boolean.parseBoolean gives true only for the text true, in any case, so a missing or
        // other value means not 12-hour and not Fahrenheit.
        is12HourFormat = Boolean.parseBoolean(PreferenceHelper.getStringSPR("KEY_FORMAT_TIME_12H", context));
        isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringSPR("KEY_FAHRENHEIT_TEMPERATURE", context));
        dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
        // Defaults used when a key was never written are Kmh, mbar and mm; the date format
        // defaults to empty, which shows as the system label.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());

        // setChecked fires the toggle listeners on a state change, and they just write the same
        // value back into the field.
        timeFormatToggle.setChecked(is12HourFormat);
        temperatureToggle.setChecked(isFahrenheit);

        dateFormatText.setText(dateFormat.isEmpty() || dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")
                ? context.getString(R.string.lbl_system)
                : UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        // Each valueOf needs the stored text to equal a constant name exactly; any other string
        // throws IllegalArgumentException here.
        distanceText.setText(AppUtils.getWindSpeedLabel(context, WindSpeed.valueOf(windSpeedUnit)));
        pressureText.setText(AppUtils.getPressureLabel(context, Pressure.valueOf(pressureUnit)));
        precipitationText.setText(AppUtils.getPrecipitationLabel(context, Precipitation.valueOf(precipitationUnit)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Copies the current window attributes first so that only size and placement change: full
        // screen width, height fitting the content, centred.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getDialog().getWindow().getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);

        // Each run of onResume() resets fields and views to stored values, dropping unsaved edits.
        loadPreferences();
    }

    private void saveSettings() {
        // Both checks compare against what AppUtils reports before any of the writes below.
        // Comparing the String forms gives the same result as comparing the booleans.
        boolean temperatureChanged = !String.valueOf(isFahrenheit).equals(String.valueOf(AppUtils.isFahrenheitTemperature(context)));
        boolean timeFormatChanged = !String.valueOf(is12HourFormat).equals(String.valueOf(AppUtils.isTimeFormat12H(context)));
        if (temperatureChanged || timeFormatChanged) {
            // The ongoing notification is redrawn only if the user has it enabled, and only when
            // temperature or time format changed.
            if (AppUtils.isOngoingNotificationEnabled(context)) {
                NotificationHelper.updateNotification(getActivity());
            }

            AppUtils.onDisplayFormatChanged(getContext());
        }

        // Every value is written and every notifier fired even when a value is unchanged, so
        // listeners such as WeatherFragment are called on each Done.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(isFahrenheit), getActivity());
        TemperatureUnitNotifier.notifyChanged();

        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(is12HourFormat), getActivity());
        DateTimeFormatNotifier.notifyTimeFormatChanged();

        SharedPreference.setString(getActivity(), "DATE_FORMAT", dateFormat);
        DateTimeFormatNotifier.notifyDateFormatChanged();

        SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", windSpeedUnit);
        WindSpeedUnitNotifier.notifyChanged();

        SharedPreference.setString(getActivity(), "PRESSURE_UNIT", pressureUnit);
        PressureUnitNotifier.notifyChanged();

        SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", precipitationUnit);
        PrecipitationUnitNotifier.notifyChanged();

        // Runs only after all six values are stored; cancelling a chooser never reaches this.
        getActivity().onBackPressed();
    }

    /**
     * Returns today's date rendered in the device's date setting, not a pattern; it serves as the
     * sample text for the first chooser entry.
     */
    private String getSystemDateFormat() {
        String sampleDate;
        String strDateFormat = Settings.System.getString(getContext().getContentResolver(), Settings.System.DATE_FORMAT);
        // With no date format in the system settings, falls back to the locale's medium date
        // format.
        if (TextUtils.isEmpty(strDateFormat)) {
            sampleDate = DateFormat.getMediumDateFormat(getContext().getApplicationContext()).format(System.currentTimeMillis()).trim();
        } else {
            // The system value is used as a SimpleDateFormat pattern; a pattern it rejects throws
            // IllegalArgumentException.
            sampleDate = new SimpleDateFormat(strDateFormat).format(System.currentTimeMillis()).trim();
        }

        return sampleDate;
    }

    private void showDateFormatDialog() {
        // The first entry stands for the system date format, the rest follow DateFormats.PATTERNS
        List<String> dateTimeFormats = new ArrayList<>();
        dateTimeFormats.add(getSystemDateFormat() + " (" + getContext().getString(R.string.lbl_system) + ")");

        for (int i = 0; i < DateFormats.PATTERNS.length; i++) {
            // Each entry is today's date in that pattern, followed by the pattern itself in
            // brackets.
            dateTimeFormats.add(UtilsLib.getDateTime(System.currentTimeMillis(), DateFormats.PATTERNS[i])
                    + " ("
                    + DateFormats.PATTERNS[i]
                    + ")");
        }

        // Entries are shifted by one because entry 0 is the system format. If dateFormat equals
        // PATTERNS[2], index becomes 3. If it matches no pattern, as with SYSTEM_DATE_FORMAT or
        // empty, entry 0 stays checked.
        int index = 0;
        for (int i = 0; i < DateFormats.PATTERNS.length; i++) {
            if (dateFormat.equals(DateFormats.PATTERNS[i])) {
                index = i + 1;
            }
        }

        // Opens with the current setting checked; only onDateFormatSelected changes dateFormat and
        // its label.
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_date_format)
                .items(dateTimeFormats)
                .itemsCallbackSingleChoice(index, this::onDateFormatSelected)
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    private boolean onDateFormatSelected(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int position, CharSequence text) {
        // Position 0 maps to the SYSTEM_DATE_FORMAT marker and position n to PATTERNS[n - 1],
        // mirroring the shifted list built above.
        if (position == 0) {
            dateFormat = "SYSTEM_DATE_FORMAT";
            dateFormatText.setText(getContext().getString(R.string.lbl_system));
        } else {
            dateFormat = DateFormats.PATTERNS[position - 1];
            dateFormatText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        }

        return true;
    }

    private void showWindSpeedDialog() {
        // Built once per dialog instance; later openings reuse the same label list.
        if (windSpeedUnits == null) {
            windSpeedUnits = WindSpeed.getList(context);
        }

        int index = 0;
        // There is no break, but enum constants have distinct names, so at most one index matches;
        // an unknown unit leaves entry 0 checked.
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (windSpeedUnit.equals(WindSpeed.values()[i].toString())) {
                index = i;
            }
        }

        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(windSpeedUnits)
                .itemsCallbackSingleChoice(index, this::onWindSpeedSelected)
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    private boolean onWindSpeedSelected(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int position, CharSequence text) {
        // Positions map to units by this fixed table, so it relies on WindSpeed.getList listing
        // Mph, Kmh, Ms, Knot, Fts in that order. A position above 4 changes nothing.
        if (position == 0) {
            windSpeedUnit = WindSpeed.Mph.toString();
            distanceText.setText(AppUtils.getWindSpeedLabel(context, WindSpeed.Mph));
        } else if (position == 1) {
            windSpeedUnit = WindSpeed.Kmh.toString();
            distanceText.setText(AppUtils.getWindSpeedLabel(context, WindSpeed.Kmh));
        } else if (position == 2) {
            windSpeedUnit = WindSpeed.Ms.toString();
            distanceText.setText(AppUtils.getWindSpeedLabel(context, WindSpeed.Ms));
        } else if (position == 3) {
            windSpeedUnit = WindSpeed.Knot.toString();
            distanceText.setText(AppUtils.getWindSpeedLabel(context, WindSpeed.Knot));
        } else if (position == 4) {
            windSpeedUnit = WindSpeed.Fts.toString();
            distanceText.setText(AppUtils.getWindSpeedLabel(context, WindSpeed.Fts));
        }

        return true;
    }

    private void showPressureDialog() {
        if (pressureUnits == null) {
            pressureUnits = Pressure.getList(context);
        }

        int index = 0;
        for (int i = 0; i < Pressure.values().length; i++) {
            if (pressureUnit.equals(Pressure.values()[i].toString())) {
                index = i;
            }
        }

        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_pressure_unit)
                .items(pressureUnits)
                .itemsCallbackSingleChoice(index, this::onPressureSelected)
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    private boolean onPressureSelected(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int position, CharSequence text) {
        // Fixed table of mmHg, inHg, hPa and mbar at positions 0 to 3, relying on Pressure.getList
        // using the same order.
        if (position == 0) {
            pressureUnit = Pressure.mmHg.toString();
            pressureText.setText(AppUtils.getPressureLabel(context, Pressure.mmHg));
        } else if (position == 1) {
            pressureUnit = Pressure.inHg.toString();
            pressureText.setText(AppUtils.getPressureLabel(context, Pressure.inHg));
        } else if (position == 2) {
            pressureUnit = Pressure.hPa.toString();
            pressureText.setText(AppUtils.getPressureLabel(context, Pressure.hPa));
        } else if (position == 3) {
            pressureUnit = Pressure.mbar.toString();
            pressureText.setText(AppUtils.getPressureLabel(context, Pressure.mbar));
        }

        return true;
    }

    private void showPrecipitationDialog() {
        if (precipitationUnits == null) {
            precipitationUnits = Precipitation.getList(context);
        }

        int index = 0;
        for (int i = 0; i < Precipitation.values().length; i++) {
            if (precipitationUnit.equals(Precipitation.values()[i].toString())) {
                index = i;
            }
        }

        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_precipitation_unit)
                .items(precipitationUnits)
                .itemsCallbackSingleChoice(index, this::onPrecipitationSelected)
                .negativeText(R.string.button_cancel)
                .build().show();
    }

    private boolean onPrecipitationSelected(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int position, CharSequence text) {
        // Only mm and in are mapped; any other position leaves the unit and label as they were.
        if (position == 0) {
            precipitationUnit = Precipitation.mm.toString();
            precipitationText.setText(AppUtils.getPrecipitationLabel(context, Precipitation.mm));
        } else if (position == 1) {
            precipitationUnit = Precipitation.in.toString();
            precipitationText.setText(AppUtils.getPrecipitationLabel(context, Precipitation.in));
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        // Only the four chooser rows and Done are handled; the toggles report through their own
        // listeners instead.
        switch (view.getId()) {
            case R.id.rl_date_format:
                showDateFormatDialog();
                break;
            case R.id.rl_distance_format:
                showWindSpeedDialog();
                break;
            case R.id.rl_pressure_format:
                showPressureDialog();
                break;
            case R.id.rl_precipitation_format:
                showPrecipitationDialog();
                break;
            case R.id.btn_done:
                saveSettings();
                break;
        }
    }
}
