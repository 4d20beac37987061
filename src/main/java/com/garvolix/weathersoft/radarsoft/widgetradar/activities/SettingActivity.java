/*
 * A trampoline: builds a MainActivity intent asking for the settings drawer, forwards the tapped
 * place when the launching intent names one, starts it as a fresh task, and finishes at once
 * without showing anything.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.garvolix.weathersoft.radarsoft.widgetradar.MainActivity;

/**
 * The settings entry of the widgets and the ongoing notification: the main screen with its
 * drawer open, on the place that was tapped when there is one.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("OPEN_APP_SETTINGS", true);
        String place = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        // An empty or missing place leaves both extras out, so MainActivity opens with no place to
        // select.
        if (!TextUtils.isEmpty(place)) {
            intent.putExtra("KEY_LOCATION_WIDGET", place);
            intent.putExtra("KEY_HAS_WIDGET", true);
        }
        // MainActivity reads these extras only when it is created, so a running one is replaced.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
