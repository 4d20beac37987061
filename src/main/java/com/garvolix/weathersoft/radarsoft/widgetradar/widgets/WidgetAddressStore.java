/*
 * Keeps two kinds of state. For each widget id, the place it shows is stored in preferences as a
 * list index plus a place id, so it lasts beyond the process. For each place id, three in-memory
 * maps gate network work: which widget is refreshing which place, when a place without data was
 * last asked for, and when a refresh last failed. Every method that touches the maps is
 * synchronized on the class, so threads see them consistently. canRefresh stays false for a place
 * until finishRefreshing is called for it.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.widgets;

import android.content.Context;

import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Per widget: the place shown (index in ApplicationModules.getAddressList and its id), kept in
 * preferences. Per place, for this process: the refresh running for it, the last request for data
 * and the last failure, which pause the automatic requests.
 */
public class WidgetAddressStore {
    // a failed refresh pauses the automatic ones for this long
    private static final long FAILURE_PAUSE = 10 * 60 * 1000L;
    // a place without data is asked for at most this often
    private static final long REQUEST_PAUSE = 5 * 60 * 1000L;

    // widget ids (as text) whose list was tapped, read by the list services to show the next page
    public static final Collection<String> hourlyNextIds = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Both lists are synchronized, so single add, remove and contains calls need no further lock,
     * but iterating one must hold the list's own lock.
     */
    public static final Collection<String> dailyNextIds = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Keyed by widget id, with the place id as the value. Several widgets may hold the same place,
     * so one running refresh blocks that place for all of them.
     */
    private static final Map<Integer, String> refreshing = new HashMap<>();
    /**
     * Time of the last allowed request, from System.currentTimeMillis; only resetAddress removes
     * an entry.
     */
    private static final Map<String, Long> lastRequest = new HashMap<>();
    /**
     * Time of the last failure; only setRefreshSucceeded or resetAddress removes an entry.
     */
    private static final Map<String, Long> lastFailure = new HashMap<>();

    public static void setWidgetTall(Context context, boolean tall) {
        SharedPreference.setBoolean(context, "WIDGET_TALL", tall);
    }

    /**
     * Set by the last resized widget; a tall one has room for more list rows.
     */
    public static boolean isWidgetTall(Context context) {
        return SharedPreference.getBoolean(context, "WIDGET_TALL", false);
    }

    public static int getAddressIndex(Context context, int appWidgetId) {
        // Returns 0 for a widget that has never stored a place, so it starts on the first place.
        return SharedPreference.getInt(context, "WIDGET_ADDRESS_INDEX_" + appWidgetId, 0);
    }

    /**
     * The ApplicationModules.getAddressId value of the place the widget shows; "" before it showed one.
     */
    public static String getAddressId(Context context, int appWidgetId) {
        return SharedPreference.getString(context, "WIDGET_ADDRESS_ID_" + appWidgetId, "");
    }

    public static void setAddress(Context context, int appWidgetId, int addressIndex, String addressId) {
        SharedPreference.setInt(context, "WIDGET_ADDRESS_INDEX_" + appWidgetId, addressIndex);
        SharedPreference.setString(context, "WIDGET_ADDRESS_ID_" + appWidgetId, addressId);
    }

    /**
     * Stale data may be refreshed unless a refresh runs for the place or failed lately.
     */
    public static synchronized boolean canRefresh(String addressId) {
        // containsValue scans every widget's entry, so it finds a refresh for the place whichever
        // widget started it.
        return !refreshing.containsValue(addressId) && !isRecent(lastFailure, addressId, FAILURE_PAUSE);
    }

    /**
     * A place without data may be asked for unless it was asked for or failed lately; a yes counts
     * as the request.
     */
    public static synchronized boolean canRequestUpdate(String addressId) {
        // Example: a request at minute 0 blocks further requests until minute 5, and a failure at
        // minute 1 blocks them until minute 11, even after the request pause has ended.
        if (isRecent(lastRequest, addressId, REQUEST_PAUSE) || isRecent(lastFailure, addressId, FAILURE_PAUSE)) {
            return false;
        }
        // Recorded inside the same lock as the check, so two callers asking at once cannot both
        // get true.
        lastRequest.put(addressId, System.currentTimeMillis());
        return true;
    }

    /**
     * A refresh asked for by the user lifts the pauses.
     */
    public static synchronized void resetAddress(String addressId) {
        lastRequest.remove(addressId);
        lastFailure.remove(addressId);
    }

    public static synchronized void markRefreshing(int appWidgetId, String addressId) {
        refreshing.put(appWidgetId, addressId);
    }

    public static synchronized boolean isRefreshing(int appWidgetId) {
        return refreshing.containsKey(appWidgetId);
    }

    public static synchronized void finishRefreshing(String addressId) {
        // values().removeAll drops every entry holding this place, so a refresh shared by several
        // widgets ends for all of them.
        refreshing.values().removeAll(Collections.singleton(addressId));
    }

    public static synchronized void setRefreshSucceeded(String addressId) {
        lastFailure.remove(addressId);
    }

    public static synchronized void setRefreshFailed(String addressId) {
        lastFailure.put(addressId, System.currentTimeMillis());
    }

    private static boolean isRecent(Map<String, Long> times, String addressId, long pause) {
        Long time = times.get(addressId);
        // A place with no entry is never recent; otherwise the entry is recent while less than the
        // pause has passed since it was stored.
        return time != null && System.currentTimeMillis() - time < pause;
    }
}
