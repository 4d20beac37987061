package com.garvolix.weathersoft.radarsoft.widgetradar.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the lock screen while it is turned on.
 */
public class CheckScreenStateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
