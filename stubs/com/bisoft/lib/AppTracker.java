/*
 * Stand-in for the maker's tracking library (com.bisoft.lib), which is not served: it tracks nothing.
 */
package com.bisoft.lib;

import android.content.Context;

public class AppTracker {

    public static void stop(Context context) {
    }
}
