/*
 * Stand-in for Google Mobile Ads (not served): the listener of the ad stand-ins, which never fill.
 */
package com.google.android.gms.ads;

/**
 * This stub lacks onAdClicked and onAdLeftApplication, which the real listener has.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
