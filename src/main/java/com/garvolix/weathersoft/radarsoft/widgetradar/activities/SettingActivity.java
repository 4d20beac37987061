package com.garvolix.weathersoft.radarsoft.widgetradar.activities;

import android.support.v7.app.AppCompatActivity;

// staging skeleton: issue 3 fills it
public class SettingActivity extends AppCompatActivity {
}
