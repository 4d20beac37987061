package com.garvolix.weathersoft.radarsoft.widgetradar.activities.radar;

import android.support.v7.app.AppCompatActivity;

// staging skeleton: issue 5 fills it
public class RadarActivity extends AppCompatActivity {
}
