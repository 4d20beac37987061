/*
 * Stand-in for Google Mobile Ads (not served): the ad sizes the app asks for.
 */
package com.google.android.gms.ads;

public class AdSize {

    /**
     * These sizes carry no width or height, unlike the real ones.
     */
    public static final AdSize BANNER = new AdSize();
    public static final AdSize LARGE_BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
}
