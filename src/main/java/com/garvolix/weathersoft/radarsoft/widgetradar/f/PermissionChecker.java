/*
 * Gives access to one lazily created shared instance that checks location permissions.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.f;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionChecker {
    private static PermissionChecker instance;

    public PermissionChecker() {
    }

    public static PermissionChecker getInstance() {
        // The instance is created on the first call and reused afterwards.
        if (instance == null) {
            instance = new PermissionChecker();
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int fineLocationResult = android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationResult = android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Returns true only when both fine and coarse location are granted; coarse alone gives
        // false.
        return fineLocationResult == PackageManager.PERMISSION_GRANTED && coarseLocationResult == PackageManager.PERMISSION_GRANTED;
    }

}
