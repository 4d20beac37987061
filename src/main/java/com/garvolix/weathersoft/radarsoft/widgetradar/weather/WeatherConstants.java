/*
 * Holds process-wide static state that screens share: ad views that are loaded once and reused, a
 * few counters and flags, and three listener registries. Each registry keeps a static list and
 * adds a listener only if it is not already there. On notify it walks a copy of the list, so a
 * listener may register or unregister inside its own callback without breaking the loop. A
 * listener stays in its list until it is unregistered, so a screen that registers must unregister
 * before it goes away.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather;

import com.garvolix.weathersoft.radarsoft.widgetradar.weather.events.time.TimeTickListener;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.events.update.WeatherUpdateListener;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.LockScreenListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared between the screens: the loaded ads, counters, and the listeners told of screen
 * off, weather updates and minute ticks.
 */
public class WeatherConstants {

    public static AdView bannerAdView;
    public static AdView mediumBannerAdView;
    public static AdView exitBannerAdView;
    public static InterstitialAd searchInterstitial;
    /**
     * Handed to ExitAdManager.showExitAd.
     */
    public static Object exitAdData;
    /**
     * Static, so it falls back to false only when the process starts again.
     */
    public static boolean lockScreenPrompted = false;
    public static int listScreenCount = 0;
    /**
     * WeatherListAdapter's list types.
     */
    public static int hourlyListType = 0;
    public static int dailyListType = 1;
    /**
     * MainActivity's minute tick, handed to every registered TimeTickListener.
     */
    public static final TimeRegistry timeTickListener = new TimeRegistry();

    /**
     * Screen-off listeners are kept apart from the weather and minute-tick listeners, and each
     * kind has its own list.
     */
    public static class ScreenStateRegistry {
        private static final List<LockScreenListener> listeners = new ArrayList<>();

        public static void register(LockScreenListener listener) {
            // contains compares with equals, so registering the same listener twice still gives it
            // one call per notify.
            if (!listeners.contains(listener)) listeners.add(listener);
        }

        public static void unregister(LockScreenListener listener) {
            listeners.remove(listener);
        }

        public static void notifyScreenOff() {
            for (LockScreenListener listener : new ArrayList<>(listeners)) listener.onScreenOff();
        }
    }

    public static class WeatherRegistry {
        private static final List<WeatherUpdateListener> listeners = new ArrayList<>();

        public static void register(WeatherUpdateListener listener) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }

        public static void unregister(WeatherUpdateListener listener) {
            listeners.remove(listener);
        }

        public static void notifyWeatherUpdated() {
            for (WeatherUpdateListener listener : new ArrayList<>(listeners)) listener.onWeatherUpdated();
        }
    }

    public static class TimeRegistry {
        private static final List<TimeTickListener> listeners = new ArrayList<>();

        public static void register(TimeTickListener listener) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }

        public static void unregister(TimeTickListener listener) {
            listeners.remove(listener);
        }

        /**
         * This is an instance method over a static list, so every TimeRegistry instance,
         * timeTickListener included, ticks the same listeners.
         */
        public void onTimeTick() {
            for (TimeTickListener listener : new ArrayList<>(listeners)) listener.updateTime();
        }
    }
}
