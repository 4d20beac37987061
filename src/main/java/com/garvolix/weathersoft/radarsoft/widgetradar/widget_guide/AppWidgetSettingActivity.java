/*
 * A screen for settings shared by all home-screen widgets. Four check boxes and a seek bar are
 * filled from WidgetOptions' current values, and each change is written straight to preferences
 * under its key. A check box change asks all widgets to redraw at once; the seek bar asks only
 * when the finger lifts. The Done button only closes the screen, since everything is already
 * saved.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.widget_guide;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.widgets.WidgetOptions;
import com.utility.SharedPreference;

/**
 * The widget settings, for all widgets, in the preferences WidgetOptions reads. The widgets redraw
 * after each change.
 */
public class AppWidgetSettingActivity extends AppCompatActivity {
    private TextView tvBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_settings);

        bindOption(R.id.cb_widget_settings_icon, "WIDGET_SETTINGS_ICON", WidgetOptions.isSettingsIconVisible(this));
        bindOption(R.id.cb_widget_calendar, "WIDGET_CLICK_CALENDAR", WidgetOptions.isCalendarClickEnabled(this));
        bindOption(R.id.cb_widget_alarm, "WIDGET_CLICK_ALARM", WidgetOptions.isAlarmClickEnabled(this));
        bindOption(R.id.cb_widget_address_name, "WIDGET_SHOW_ADDRESS_NAME", WidgetOptions.isShowAddressName(this));

        tvBackground = findViewById(R.id.tv_widget_background);
        SeekBar sbBackground = findViewById(R.id.sb_widget_background);
        // The alpha is read as a fraction and shown as a whole percent. Example: 0.6 becomes
        // progress 60.
        int alpha = Math.round(WidgetOptions.getBackgroundAlpha(this) * 100);
        sbBackground.setProgress(alpha);
        showBackgroundAlpha(alpha);
        // The listener is attached after setProgress, so showing the stored value does not write
        // it back.
        sbBackground.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saved on every step as a percent, so the value is kept even if the screen closes
                // mid-drag; redrawing waits for onStopTrackingTouch.
                SharedPreference.setInt(AppWidgetSettingActivity.this, "WIDGET_BACKGROUND_ALPHA", progress);
                showBackgroundAlpha(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AppUtils.updateAllWidgets(AppWidgetSettingActivity.this);
            }
        });

        findViewById(R.id.btn_widget_settings_done).setOnClickListener(v -> finish());
    }

    private void bindOption(int checkBoxId, final String key, boolean checked) {
        CheckBox checkBox = findViewById(checkBoxId);
        // The box is checked before its listener is attached, so the initial state is neither
        // saved nor redrawn.
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The key must match the one WidgetOptions reads for the same option, or the widget
            // will not see the change.
            SharedPreference.setBoolean(this, key, isChecked);
            AppUtils.updateAllWidgets(this);
        });
    }

    private void showBackgroundAlpha(int percent) {
        tvBackground.setText(getString(R.string.widget_settings_background, percent));
    }
}
