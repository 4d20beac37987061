/*
 * Global switches held as mutable static fields with their starting values; being non-final, other
 * code can change them while the app runs.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar;

/**
 * Build flags.
 */
public class AppConfig {
    public static boolean adsEnabled = true;
    /**
     * Swaps the ad ids for the test ids.
     */
    public static boolean testMode = false;
    public static boolean isProVersion = false;
    /**
     * Base address of the backend; ApiUrls builds every request on it.
     */
    public static String apiHost = "http://api.backend.example";
}
