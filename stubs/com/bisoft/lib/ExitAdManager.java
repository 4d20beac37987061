/*
 * Stand-in for the maker's exit-ad library (com.bisoft.lib), which is not served: there is no exit
 * ad, so showExitAd always returns false and the app shows its own exit dialog.
 */
package com.bisoft.lib;

import android.app.Activity;

public class ExitAdManager {

    public static String language;
    private static boolean exitAdFinished;

    public static boolean showExitAd(Activity activity, int type, Object data, String appName) {
        return false;
    }

    public static boolean isExitAdFinished() {
        return exitAdFinished;
    }

    public static void setExitAdFinished(boolean finished) {
        exitAdFinished = finished;
    }
}
