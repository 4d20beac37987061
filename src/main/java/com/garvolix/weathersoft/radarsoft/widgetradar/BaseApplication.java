/*
 * Application singleton that, on its first start only, stores a first-run marker and turns current
 * location on. It also builds one shared Volley queue lazily, with no response cache, and counts
 * resumed activities to tell whether the app is in front. It starts the screen-state service on
 * request. The foreground count holds only if every screen pairs activityResumed with
 * activityPaused.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.PreferenceHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.service.CheckScreenStateService;

public class BaseApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null before that runs.
     */
    private static BaseApplication instance;
    /**
     * Number of resumed activities; activityPaused clamps it at zero, so an unmatched pause cannot
     * drive it negative.
     */
    private static int resumedActivities = 0;
    public static boolean mainScreenOpen = false;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // First run: look the current place up.
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains("KEY_FIRT_SETTINGS")) {
            // Once the marker is written, later starts skip this block, so a user who turned
            // current location off keeps that choice.
            PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, this);
            PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, this);
        }
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // With NoCache every request goes to the network; start() runs the dispatcher threads,
            // once, when the queue is first built.
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    public void addToRequestQueue(Request<?> request, String tag) {
        // The tag lets callers cancel all requests carrying it through the shared queue.
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    public static boolean isAppInForeground() {
        return resumedActivities > 0;
    }

    public static void activityResumed() {
        resumedActivities++;
    }

    public static void activityPaused() {
        resumedActivities = Math.max(0, resumedActivities - 1);
    }

    public static void startLockScreenService(Context context) {
        context.startService(new Intent(context, CheckScreenStateService.class));
    }
}
