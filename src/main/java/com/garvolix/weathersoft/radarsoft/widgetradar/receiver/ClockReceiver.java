package com.garvolix.weathersoft.radarsoft.widgetradar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// staging skeleton: issue 6 fills it
public class ClockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
