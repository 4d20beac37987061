package com.garvolix.weathersoft.radarsoft.widgetradar.activities;

import android.support.v7.app.AppCompatActivity;

// staging skeleton: issue 5 fills it
public class MyLocationActivity extends AppCompatActivity {
}
