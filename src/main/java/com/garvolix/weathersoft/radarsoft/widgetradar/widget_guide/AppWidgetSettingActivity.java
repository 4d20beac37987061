package com.garvolix.weathersoft.radarsoft.widgetradar.widget_guide;

import android.support.v7.app.AppCompatActivity;

// staging skeleton: issue 8 fills it
public class AppWidgetSettingActivity extends AppCompatActivity {
}
