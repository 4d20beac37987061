/*
 * Creates Mobile Ads banners and interstitials and starts loading them. Each creator replaces the
 * ad unit id with a test id from resources when AppConfig.testMode is set, picks a size and
 * attaches the listener if one is given. It then starts a load with the shared request from
 * buildAdRequest. Banner views come back set to GONE. showAdView later moves such a view into a
 * layout, or hides the layout when AppConfig.adsEnabled is off.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.f;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.garvolix.weathersoft.radarsoft.widgetradar.AppConfig;
import com.garvolix.weathersoft.radarsoft.widgetradar.R;

public class AdFactory {

    /**
     * Every creator uses this request, so every load registers the same fixed test device.
     */
    public static AdRequest buildAdRequest(Context context) {

        AdRequest.Builder builder = new AdRequest.Builder()
                .addTestDevice("173F3A082ED6C5F6639B18A0959F7737");
        return builder.build();
    }

    /**
     * If the view is already in this layout, it returns and leaves the layout's visibility
     * unchanged. A view can have only one parent, so a view held by another layout is detached
     * first. That old parent's removeAllViews also drops its other children. The ad view's own
     * visibility is not changed here, and the creators leave it GONE.
     */
    public static void showAdView(ViewGroup adLayout, AdView adView) {
        try {
            if (AppConfig.adsEnabled && adView != null) {
                if (adView.getParent() != null) {
                    if (adView.getParent() == adLayout) {
                        return;
                    } else {
                        ((ViewGroup) adView.getParent()).removeAllViews();
                    }
                }
                adLayout.setVisibility(View.VISIBLE);
                adLayout.removeAllViews();
                adLayout.addView(adView);
            } else {
                // This branch also runs when adView is null, so a null ad simply hides the slot.
                adLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    /**
     * MEDIUM_RECTANGLE (300x250) banner built on the given context. A null context returns null,
     * and a null bannerAdId is passed on as it is.
     */
    public static AdView createBannerAd(Context context, String bannerAdId, AdListener adListener) {
        if (context == null) {
            return null;
        }

        //If test mode is enabled, change BannerAdId to test Banner ID
        if (AppConfig.testMode) {
            bannerAdId = context.getString(R.string.banner_test_id);
        }

        AdView tempAdView = new AdView(context);
        tempAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        tempAdView.setAdUnitId(bannerAdId);
        if (adListener != null) {
            tempAdView.setAdListener(adListener);
        }
        tempAdView.setVisibility(View.GONE);
        AdRequest adRequest = buildAdRequest(context);
        tempAdView.loadAd(adRequest);

        return tempAdView;
    }

    /**
     * Standard BANNER (320x50), built on the application context rather than the given context.
     */
    public static AdView createBannerAdForApp(Context context, String bannerAdId, AdListener adListener) {
        if (context == null) {
            return null;
        }

        //If test mode is enabled, change BannerAdId to test Banner ID
        if (AppConfig.testMode) {
            bannerAdId = context.getString(R.string.banner_test_id);
        }

        AdView tempAdView = new AdView(context.getApplicationContext());
        tempAdView.setAdSize(AdSize.BANNER);
        tempAdView.setAdUnitId(bannerAdId);
        if (adListener != null) {
            tempAdView.setAdListener(adListener);
        }
        tempAdView.setVisibility(View.GONE);
        AdRequest adRequest = buildAdRequest(context);
        tempAdView.loadAd(adRequest);

        return tempAdView;
    }

    /**
     * LARGE_BANNER (320x100). This is the only banner creator that also returns null when
     * bannerAdId is null.
     */
    public static AdView createInterstitialBannerAd(Context context, String bannerAdId,
                                                    AdListener adListener) {
        if (context == null || bannerAdId == null) {
            return null;
        }

        //If test mode is enabled, change BannerAdId to test Banner ID
        if (AppConfig.testMode) {
            bannerAdId = context.getString(R.string.banner_test_id);
        }

        AdView tempAdView = new AdView(context);
        tempAdView.setAdSize(AdSize.LARGE_BANNER);
        tempAdView.setAdUnitId(bannerAdId);
        if (adListener != null) {
            tempAdView.setAdListener(adListener);
        }
        tempAdView.setVisibility(View.GONE);
        AdRequest adRequest = buildAdRequest(context);
        tempAdView.loadAd(adRequest);

        return tempAdView;
    }

    /**
     * Takes its unit id from the interstitial_gift resource and sets no listener; loading starts
     * at once.
     */
    public static InterstitialAd createGiftInterstitial(Context context) {
        if (context == null) {
            return null;
        }
        String id = context.getString(R.string.interstitial_gift);

        //If test mode is enabled, change the ad ID to test Interstitial ID
        if (AppConfig.testMode) {
            id = context.getString(R.string.interstitial_test_id);
        }

        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(id);
        AdRequest adRequest = AdFactory.buildAdRequest(context);
        interstitialAd.loadAd(adRequest);

        return interstitialAd;
    }

    /**
     * Unlike createGiftInterstitial, takes the unit id from the caller and attaches the listener
     * if one is given.
     */
    public static InterstitialAd createInterstitialAd(Context context, String adId, AdListener adListener) {
        //If test mode is enabled, change the ad ID to test Interstitial ID
        if (AppConfig.testMode) {
            adId = context.getString(R.string.interstitial_test_id);
        }

        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adId);
        if (adListener != null) {
            interstitialAd.setAdListener(adListener);
        }
        AdRequest adRequest = AdFactory.buildAdRequest(context);
        interstitialAd.loadAd(adRequest);

        return interstitialAd;
    }

}
