/*
 * Runs the app's home screen: a pager of saved weather places that always ends with an
 * advertisement item, a navigation drawer, and a toolbar with title, lock and current-location
 * controls, plus the splash, interstitial, banner and exit-ad flows. onCreate registers five
 * receivers and an EventBus subscriber, builds the views, starts the open-app interstitial load
 * and a splash countdown; when the splash ends, or the ad shown on it closes, requestLocationSetup
 * runs the permission, GPS and service steps. Places reach addressList from ApplicationModules,
 * Preference or the IP lookup handled in onSuccess and onFailure, and each refill passes through
 * ensureAdItem before the pager sees it. Activity results are told apart by request code: 110,
 * 115, 116, 1102 and 888.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bisoft.lib.AppTracker;
import com.bisoft.lib.ExitAdManager;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.garvolix.weathersoft.radarsoft.widgetradar.activities.BaseActivity;
import com.garvolix.weathersoft.radarsoft.widgetradar.adapter.WeatherPagerAdapter;
import com.garvolix.weathersoft.radarsoft.widgetradar.activities.MyLocationActivity;
import com.garvolix.weathersoft.radarsoft.widgetradar.activities.radar.RadarActivity;
import com.garvolix.weathersoft.radarsoft.widgetradar.custom.CustomViewPager;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.Preference;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.PreferenceHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.helper.AppOpenHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.network.LocationIpHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestType;
import com.garvolix.weathersoft.radarsoft.widgetradar.news.NewsSettings;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppIntents;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AdFactory;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AutoStartChecker;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.ContextUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.GeoPlaceCache;
import com.garvolix.weathersoft.radarsoft.widgetradar.fragments.NavigationDrawerFragment;
import com.garvolix.weathersoft.radarsoft.widgetradar.fragments.DailyFragment;
import com.garvolix.weathersoft.radarsoft.widgetradar.fragments.HourlyFragment;
import com.garvolix.weathersoft.radarsoft.widgetradar.fragments.HourlyListFragment;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.Event;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.FamousCity;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.LocationNetwork;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Geometry;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Location;
import com.garvolix.weathersoft.radarsoft.widgetradar.service.CheckScreenStateService;
import com.garvolix.weathersoft.radarsoft.widgetradar.service.LocationService;
import com.garvolix.weathersoft.radarsoft.widgetradar.service.OngoingNotificationService;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.WeatherConstants;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.customview.WeatherPageChangeListener;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.OnLockChangedListener;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.OnSingleClickListener;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.indicator.CirclePageIndicator;
import com.garvolix.weathersoft.radarsoft.widgetradar.widget_guide.AppWidgetSettingActivity;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends BaseActivity implements android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback,
        NavigationDrawerFragment.DrawerCallbacks, OnLockChangedListener {
    /**
     * Assigned in onCreate; getInstance returns it and constructs one with new only while it is
     * still null.
     */
    public static MainActivity instance;
    /**
     * Static reference looked up in initViews; outside initViews each use here checks it for null,
     * because updateAutoStartWarning and showNetworkError can be reached through events and
     * callbacks.
     */
    public static NavigationDrawerFragment navigationDrawer;
    /**
     * These three fragment references are only ever set to null in this class, by handleBackPress
     * after a pop; refreshFragments touches each one only while it is non-null.
     */
    public HourlyFragment hourlyFragment;
    public HourlyListFragment hourlyListFragment;
    public DailyFragment dailyFragment;
    Handler handler;
    @BindView(R.id.iv_warning_auto_start_manager)
    AppCompatImageView ivWarningAutoStartManager;
    @BindView(R.id.progress_loading)
    FrameLayout mProgressLoading;
    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;
    /**
     * Minimum splash length in milliseconds. The same value delays onSplashFinished in onCreate,
     * and startSplashTimer adds 5000 ms on top of it when the build is not the pro version, to
     * leave time for the interstitial.
     */
    private static int splashDelayMs = 2000;

    private TextView titleText, lockText;
    private Toolbar toolbar;
    private LinearLayout locationLayout, titleToolbarLayout, lockLayout;
    private RelativeLayout optionLayout;
    private ImageView homeImage, locationImage, giftImage, lockImage;
    private View splashView;
    private CirclePageIndicator pageIndicator;
    private ProgressDialog progressDialog;
    private boolean currentLocationEnabled;
    /**
     * Backing list for the pager. Each path that refills it calls ensureAdItem afterwards, so it
     * always holds at least the advertisement item and setupPager can read index 0.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    private boolean lockScreenEnabled = false;
    /**
     * Both come from the launching intent extras KEY_LOCATION_WIDGET and KEY_HAS_WIDGET; while
     * hasWidget is true, the pager is moved to the place whose name equals locationWidgetKey after
     * reloads and IP results.
     */
    private String locationWidgetKey;
    private boolean hasWidget;
    /**
     * In-memory copy of the persisted KEY_FIRT_SETTINGS flag; requestLocationSetup clears both
     * copies the first time it shows the GPS prompt, so that prompt appears only on that first
     * run.
     */
    private boolean isFirstSettings = false;
    /**
     * True while a move to the current place is wanted; the IP result in onSuccess moves the pager
     * to position 1 and then clears it, and cancelling the low-accuracy dialog or denying
     * permission also clears it.
     */
    private boolean moveToCurrentLocation = false;
    private LocationIpHelper locationIpHelper;
    /**
     * Failure counters for each ad slot. The interstitial and banner slots switch to a retry_1 and
     * then a retry_2 unit id on the first and second failure; the search slot reloads the same
     * request instead.
     */
    private int searchAdRetries = 0;
    private int bannerAdRetries = 0;
    private int bannerPageAdRetries = 0;
    private String currentTitle;
    private int exitBannerAdRetries = 0;
    private int interstitialRetries = 0;
    /**
     * Counts back-navigations out of detail fragments; showInterstitialAdIfDue offers an
     * interstitial only when it is 0 or a multiple of 3.
     */
    private int adShowCount = 0;
    /**
     * Set by showNetworkError and never cleared in this class. Once it is true, handleBackPress
     * skips the ExitAdManager exit ad, and openRadar passes the value to the radar screen as
     * HIDE_RATE.
     */
    public boolean networkError = false;
    /**
     * Set from the OPEN_APP_SETTINGS launch extra; it makes the home screen open the drawer 200 ms
     * later and stops the pro-version prompt from being scheduled.
     */
    public boolean openAppSettingsRequested = false;
    private WeatherPagerAdapter pagerAdapter;
    private CountDownTimer splashTimer;
    private InterstitialAd interstitialAd;
    /**
     * True between onStop and the next onResume. While it is set, onSplashTimeout will not show
     * the interstitial and refreshFragments will not refresh the current pager page.
     */
    public volatile boolean stopped = false;
    /**
     * Set by localeReceiver; onRestoreInstanceState relaunches the activity in a fresh task when
     * it finds this flag set.
     */
    public volatile boolean restartRequested = false;
    /**
     * Cleared in onDestroy; onFailure and onSuccess ignore IP-lookup results once it is false, so
     * late network callbacks do not touch a destroyed screen.
     */
    public volatile boolean alive = true;
    /**
     * Set when showInterstitialAdIfDue has shown the interstitial; onExitRequested then goes
     * straight to the exit dialog instead of showing the interstitial again.
     */
    public volatile boolean interstitialShownAfterLoad = false;
    /**
     * Set when the splash shows the interstitial. It is consumed in the listener's onAdClosed() callback to
     * continue setup.
     */
    private volatile boolean interstitialPending = false;
    /**
     * Set when back shows the interstitial. It is consumed in the listener's onAdOpened() callback to open
     * the exit dialog.
     */
    private volatile boolean exitAdPending = false;
    /**
     * Posts exitRunnable every 100 ms after an ExitAdManager exit ad is shown, until that ad
     * reports that it has finished.
     */
    private Handler exitHandler = new Handler();
    /**
     * Passed to the auto-start dialog; pressing its button hides both the toolbar warning icon and
     * the drawer's warning.
     */
    public MaterialDialog.SingleButtonCallback autoStartListener = new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(MaterialDialog dialog, DialogAction which) {
            ivWarningAutoStartManager.setVisibility(View.GONE);
            if (navigationDrawer != null) {
                navigationDrawer.hideAutoStartWarning();
            }
        }
    };
    private MaterialDialog newsPermissionDialog;
    private MaterialDialog proVersionDialog;
    private OnLockChangedListener lockListener;
    private ConnectivityManager connectivityManager;
    private CustomViewPager viewPager;
    private WeatherPageChangeListener pageChangeListener;
    private android.support.v7.app.AlertDialog networkDialog, exitDialog;

    /**
     * The lock toggle, the 1102 result and confirmLockOff all call lockListener without a null
     * check, so it has to be set before any of them runs.
     */
    public void setLockListener(OnLockChangedListener listener) {
        lockListener = listener;
    }

    public static MainActivity getInstance() {
        if (instance == null) instance = new MainActivity();
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the support FragmentActivity restores
        // no saved fragments, so the pager and its pages are always built fresh, even after
        // recreate() or process death.
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);
        // ExitAdManager receives the device language so its exit ad can match the current locale.
        ExitAdManager.language = ContextUtils.getLocale(getResources()).getLanguage();

        // Cleared again in onDestroy, so the flag is true only while this screen exists.
        BaseApplication.mainScreenOpen = true;
        UtilsLib.preventCrashError(this);

        locationIpHelper = new LocationIpHelper(this);
        isFirstSettings = PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);

        // Each receiver registered here is unregistered in onDestroy; adding a receiver means
        // adding both calls.
        registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(
                Intent.ACTION_LOCALE_CHANGED));
        // Custom actions: locationReceiver refreshes places or starts an IP lookup, and
        // unlockReceiver resyncs the lock icon with the stored preference.
        registerReceiver(locationReceiver, new IntentFilter(
                "com.garvolix.weathersoft.radarsoft.widgetradarBROADCAST_LOCATION_SERVICE_ACTION"));
        registerReceiver(unlockReceiver, new IntentFilter(
                "com.garvolix.weathersoft.radarsoft.widgetradar.weather.unlock"));
        // ACTION_TIME_TICK arrives once a minute and is only delivered to receivers registered in
        // code, as this one is.
        registerReceiver(timeTickReceiver, new IntentFilter(
                Intent.ACTION_TIME_TICK));

        // Stored before initViews so code that reaches the activity through getInstance during
        // view setup gets this object.
        instance = this;

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // initViews loads places and may already start an IP lookup or show the network dialog
        // before the splash timer begins.
        initViews();
        updateAutoStartWarning();

        // Calling run() instead of start() runs the load on the current thread before
        // startSplashTimer, so interstitialAd is either assigned or still null when the timer's
        // first tick checks it; with ads disabled or no network it stays null and the splash ends
        // on that first tick.
        new Thread(() -> showInterstitialOnStart()).run();
        startSplashTimer();
        // Opens the widget settings screen at once when the launch extra asks for it; the extra is
        // removed afterwards so it is acted on only once.
        openWidgetSettingsIfRequested();
        // Runs on an RxJava io thread, so the main thread does not wait for the famous-city asset
        // to be read.
        checkFamousCities();

        // Fires 2000 ms after creation, whatever state the splash timer is in; it stops AppTracker
        // and starts the banner loads.
        new Handler().postDelayed(() -> onSplashFinished(), splashDelayMs);
        AppUtils.loadBackground(this, R.drawable.bg1, homeImage);
        // Only schedules clearOldHourlyWeather 3 s later; no ad is involved.
        scheduleAdCheck();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

        // The network-error flag is raised right away when the app starts offline; this turns off
        // the exit ad and marks the drawer and pager as offline.
        if (!UtilsLib.isNetworkConnect(this)) showNetworkError();
    }

    private void showInterstitialOnStart() {
        // Uses the open-app unit id; loadInterstitialAd moves on to the retry ids by itself when
        // loading fails.
        loadInterstitialAd(getString(R.string.interstitial_open_app));
    }

    private void onSplashFinished() {
        stopAppTracking();
        loadAllAds();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.DARK_BACKGROUND_ENABLE) {
            updateDarkBackground();
        } else if (event == Event.RECREATE_APP) {
            // RECREATE_APP rebuilds the activity; since onCreate passes null to super, the
            // fragments are rebuilt from scratch.
            recreate();
        } else if (event == Event.OPEN_NAV_MENU) {
            // OPEN_NAV_MENU goes through goBack, which pops a detail fragment if one is open and
            // otherwise toggles the drawer.
            goBack();
        } else if (event == Event.CHECK_AUTO_START_MANAGER) {
            updateAutoStartWarning();
        }
    }

    public void updateAutoStartWarning() {
        // With none of the four background features enabled, auto-start does not matter, so both
        // warnings are hidden and the method returns.
        if (!AppUtils.isOngoingNotificationEnabled(getContext())
                && !AppUtils.isLockScreenEnabled(getContext())
                && !AppUtils.isDailyNotificationEnabled(getContext())
                && !AppUtils.isWeatherAlertEnabled(getContext())
                ) {
            DebugLog.loge("RETURN when do not any background running function have enabled");
            if (ivWarningAutoStartManager != null) ivWarningAutoStartManager.setVisibility(View.GONE);
            if (navigationDrawer != null) navigationDrawer.hideAutoStartWarning();
            return;
        }
        // A warning icon already on screen is left as it is, so the checks below do not run again
        // for each event.
        if (ivWarningAutoStartManager != null && ivWarningAutoStartManager.getVisibility() == View.VISIBLE) {
            return;
        }
        if (AutoStartChecker.shouldShowEnableAutoStart(getContext())) {
            DebugLog.loge("shouldShowEnableAutoStart");
            // Devices with a supported auto-start screen get the tappable toolbar icon, which
            // opens the dialog through showDialogAutoStartManager; other devices only get the
            // drawer warning.
            if (AutoStartChecker.isAutoStartSupported(getContext())) {
                ivWarningAutoStartManager.setVisibility(View.VISIBLE);
            } else {
                if (navigationDrawer != null) {
                    navigationDrawer.showAutoStartWarning();
                }
            }
        } else {
            ivWarningAutoStartManager.setVisibility(View.GONE);
            if (navigationDrawer != null) {
                navigationDrawer.hideAutoStartWarning();
            }
        }
    }

    /**
     * Runs once per splash, after the interstitial closes or right away when none is shown. The
     * location steps need a network; the lock-screen sync, settings extra, pro prompt, news prompt
     * and app-open hook run either way.
     */
    private void requestLocationSetup() {
        if (AppUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                // The GPS prompt is shown only on the first run (KEY_FIRT_SETTINGS). The flag is
                // cleared both in memory and in preferences before the dialog is shown, so later
                // splashes start the location service even with GPS off.
                if (!isGpsEnabled() && isFirstSettings) {
                    isFirstSettings = false;
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationService();
                }
            } else {
                // The result comes back through onRequestPermissionsResult with code 1004.
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        updateLockScreenService();
        // Must run before scheduleProVersionPrompt, which reads openAppSettingsRequested set here
        // to skip the pro prompt on a settings launch.
        checkAppSettingsIntent();
        scheduleProVersionPrompt();
        // true marks an automatic show, which may turn the news feature off instead of asking
        // again.
        showNewsPermissionDialog(true);
        AppOpenHelper.onAppOpened(this);
    }

    private void onSplashTimeout() {
        // On the ad path, location setup waits for the listener's onAdClosed() callback, which acts only
        // while interstitialPending is set and hides the progress overlay itself. The other path
        // does both right away, so requestLocationSetup runs once per splash.
        if (!stopped && interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialPending = true;
            interstitialAd.show();
        } else {
            requestLocationSetup();
            mProgressLoading.setVisibility(View.GONE);
        }
        // Hidden on both paths; on the ad path the progress overlay stays up until onAdClosed
        // hides it.
        splashView.setVisibility(View.GONE);
    }

    /**
     * Example: a non-pro build with ads gets totalMs = 7000 and ticks about every 100 ms. The
     * first tick that finds interstitialAd null, or loaded while the app is in the foreground,
     * ends the splash early. Otherwise the splash image goes after 2000 ms, the progress overlay
     * stays, and onFinish ends it at 7000 ms.
     */
    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);
        // The overlay also blocks back presses, since handleBackPress returns early while it is
        // visible.
        mProgressLoading.setVisibility(View.VISIBLE);
        // Pro builds get only splashDelayMs, 2000 ms, with no extra wait for an ad.
        final long totalMs = splashDelayMs + (AppConfig.isProVersion ? 0 : 5000);
        splashTimer = new CountDownTimer(totalMs, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // A null ad means nothing is loading or loading gave up, so there is nothing to
                // wait for; a loaded ad is only shown while the app is in the foreground.
                if (interstitialAd == null
                        || (interstitialAd != null && interstitialAd.isLoaded() && BaseApplication.isAppInForeground())) {
                    // Cancelling first keeps onFinish from calling onSplashTimeout a second time.
                    splashTimer.cancel();
                    onSplashTimeout();
                } else if (totalMs - millisUntilFinished >= splashDelayMs) {
                    splashView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFinish() {
                // Reached only when no tick ended the splash early, for example when the ad was
                // still loading or the app was in the background at 7000 ms.
                onSplashTimeout();
            }
        };
        splashTimer.start();
    }

    public void openWidgetSettingsIfRequested() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_WIDGET_SETTINGS")) {
            startActivity(new Intent(getContext(), AppWidgetSettingActivity.class));
            getIntent().removeExtra("OPEN_WIDGET_SETTINGS");
        }
    }

    public void checkAppSettingsIntent() {
        // Unlike the widget extra, this one is not removed, so every later call of this method
        // from the same intent sets the flag again.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
            openAppSettingsRequested = true;
        }
        // The 200 ms delay lets the first layout pass finish before goBack opens the drawer.
        new Handler().postDelayed(() -> openAppSettingsIfRequested(), 200);
    }

    private void openAppSettingsIfRequested() {
        // With an empty back stack, goBack toggles the drawer, which opens it from the home
        // screen.
        if (openAppSettingsRequested) goBack();
    }

    /**
     * If showInterstitialAdIfDue has already shown an interstitial, none is shown on exit.
     * Otherwise the exit dialog waits for the listener's onAdOpened() callback, which checks exitAdPending.
     */
    public void onExitRequested() {
        if (interstitialAd != null && interstitialAd.isLoaded() && !interstitialShownAfterLoad) {
            exitAdPending = true;
            interstitialAd.show();
        } else {
            showExitDialog();
        }
    }

    private void incrementOverlayCancelCount() {
        // Persistent count of cancels on the news overlay-permission dialog; it is never reset
        // here.
        SharedPreference.setInt(this, "com.garvolix.weathersoft.radarsoft.widgetradarCOUNT_CANCEL_OVERLAY_PERMISSION",
                SharedPreference.getInt(this, "com.garvolix.weathersoft.radarsoft.widgetradarCOUNT_CANCEL_OVERLAY_PERMISSION", 0) + 1);
    }

    private boolean shouldAskOverlayPermission() {
        // Example: after two cancels the count is 2, so this returns true and the next automatic
        // prompt turns the news feature off instead.
        return SharedPreference.getInt(this, "com.garvolix.weathersoft.radarsoft.widgetradarCOUNT_CANCEL_OVERLAY_PERMISSION", 0) >= 2;
    }

    public void showNewsPermissionDialog(boolean autoShow) {
        // Nothing to ask when news is off or overlay drawing is already allowed.
        if (!NewsSettings.isEnabled(getContext()) || AppUtils.canDrawOverlays(this)) {
            return;
        }
        // Stops a second dialog from stacking on one that is still showing.
        if (newsPermissionDialog != null && newsPermissionDialog
                .isShowing()) return;
        // Only automatic prompts give up after repeated cancels; a call with autoShow false still
        // shows the dialog.
        if (shouldAskOverlayPermission() && autoShow) {
            NewsSettings.setEnabled(getContext(), false);
            return;
        }
        newsPermissionDialog = new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_today_weather_news)
                .content(R.string.lbl_description_today_weather_news_permission)
                .negativeText(R.string.button_cancel)
                .onNegative((dialog, which) -> onNewsPermissionCancel(dialog, which))
                .positiveText(R.string.lbl_grant)
                .onPositive((dialog, which) -> onNewsPermissionGrant(dialog, which))
                .build();
        newsPermissionDialog.show();
    }

    private void onNewsPermissionCancel(MaterialDialog materialDialog, DialogAction which) {
        incrementOverlayCancelCount();
    }

    private void onNewsPermissionGrant(MaterialDialog materialDialog, DialogAction which) {
        // RuntimePermissions takes the user to grant overlay drawing; this dialog does not check
        // the outcome.
        RuntimePermissions.requestOverlayPermission(this);
    }

    private void loadInterstitialAd(final String adsId) {
        // With ads disabled or no network, interstitialAd keeps its previous value; on the first
        // call it stays null, which lets the splash end on its first tick.
        if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        // One listener serves three flows: failures run the retry chain, onAdOpened opens the exit
        // dialog when back triggered the ad, and onAdClosed goes on with setup when the splash
        // showed it.
        interstitialAd = AdFactory.createInterstitialAd(getContext(), adsId, new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // When reloading is not allowed, the field is cleared at once so the splash stops
                // waiting for this ad.
                if (!AppUtils.shouldReloadAds()) {
                    interstitialAd = null;
                    return;
                }
                DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadInterstitialOPA: " + interstitialRetries + "\n---");
                // Example: the first failure sets the counter to 1 and loads retry_1, the second
                // sets it to 2 and loads retry_2, and the third clears the ad and resets the
                // counter to 0. A success never resets this counter.
                if (interstitialRetries < 2) {
                    interstitialRetries++;
                    if (interstitialRetries == 1) {
                        loadInterstitialAd(getString(R.string.interstitial_open_app_retry_1));
                    } else if (interstitialRetries == 2) {
                        loadInterstitialAd(getString(R.string.interstitial_open_app_retry_2));
                    }
                } else {
                    interstitialAd = null;
                    interstitialRetries = 0;
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // The exit dialog is built while the interstitial is open, so it is already there
                // when the ad closes.
                if (exitAdPending) {
                    exitAdPending = false;
                    showExitDialog();
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // The flag is cleared before setup, so a later close of this same ad, for example
                // one shown on back, does not run requestLocationSetup again.
                if (interstitialPending) {
                    interstitialPending = false;
                    mProgressLoading.setVisibility(View.GONE);
                    requestLocationSetup();
                }
            }
        });
    }

    private void scheduleAdCheck() {
        // 3 s after launch, old hourly weather rows are cleared through ApplicationModules.
        new Handler().postDelayed(() -> clearOldHourlyWeather(), 3000);
    }

    private void clearOldHourlyWeather() {
        ApplicationModules.getInstance().clearOldDataOfHourlyWeather(getContext());
    }

    private void scheduleProVersionPrompt() {
        // Pro builds and launches that came to open the drawer skip the prompt; the 500 ms delay
        // leaves it after the other setup steps.
        if (AppConfig.isProVersion || openAppSettingsRequested) return;
        new Handler().postDelayed(() -> countProVersionPrompt(), 500);
    }

    private void countProVersionPrompt() {
        // Either button in the pro dialog except Later sets this flag, and then counting stops for
        // good.
        boolean isAppPurchased = SharedPreference.getBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", false);
        if (isAppPurchased) {
            return;
        }
        // Example: the stored count goes 1, 2, then 3, which shows the dialog and jumps the count
        // to 5; openings then store 6 to 10, and 10 shows it again, then 15, 20 and so on, so
        // after the third opening it appears every fifth.
        int countOpen = SharedPreference.getInt(getContext(), "GET_PRO_APP_VERSION", 0);
        countOpen += 1;
        SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", countOpen);
        boolean isShowProDialog = countOpen > 0 && (countOpen == 3 || countOpen % 5 == 0);
        if (isShowProDialog) {
            if (countOpen == 3)
                SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", 5);
            showProVersionDialog();
        }
    }

    public void showProVersionDialog() {
        // The field is never reset, so the dialog appears at most once while this activity exists.
        if (proVersionDialog != null) return;
        proVersionDialog = new MaterialDialog.Builder(this)
                .content(R.string.lbl_get_pro_version_title)
                .negativeText(getString(R.string.lbl_later))
                .positiveText(getString(R.string.lbl_ok))
                .onPositive((dialog, which) -> onProVersionConfirm(dialog, which))
                .neutralText(getString(R.string.lbl_no_thanks))
                .onNeutral((dialog, which) -> onProVersionDismiss(dialog, which))
                .build();
        // The catch absorbs failures from show, such as a window that is no longer attached.
        try {
            proVersionDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onProVersionConfirm(MaterialDialog materialDialog, DialogAction dialogAction) {
        // Opening the store also stops further prompts, the same as No thanks.
        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
        AppIntents.openSisterAppStore(getContext());
    }

    private void onProVersionDismiss(MaterialDialog dialog, DialogAction which) {
        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
    }

    public boolean startLocationService() {
        // GPS on but mode not high accuracy means the device is on GPS-only or another reduced
        // mode; the dialog suggests changing it while the service starts anyway.
        if (!isLocationModeOn() && isGpsEnabled()) {
            showLowAccuracyDialog();
        }
        // startService can throw on some platform versions, for example when the app is in the
        // background, and the catch absorbs that.
        try {
            startService(new Intent(this, LocationService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always returns true; the result carries no information.
        return true;
    }

    public boolean isLocationModeOn() {
        int enabled = 0;
        // KitKat and later read LOCATION_MODE. If the setting is missing, enabled stays 0, which
        // is LOCATION_MODE_OFF, so the method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                enabled = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            // Only LOCATION_MODE_HIGH_ACCURACY passes; sensors-only and battery-saving both return
            // false, and the check against OFF adds nothing once equality with high accuracy is
            // required.
            return enabled != Settings.Secure.LOCATION_MODE_OFF && (enabled == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        } else {
            // Older releases have no mode value, so any non-empty list of allowed providers counts
            // as on.
            String locationProviders = Settings.Secure.getString(getContext().getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    private void showLowAccuracyDialog() {
        // Not cancelable, so the user has to choose: Cancel drops the move-to-current request, and
        // Settings comes back as result 116.
        new MaterialDialog.Builder(getContext())
                .content(R.string.lbl_alert_gps_low_accuracy_mode)
                .cancelable(false)
                .negativeText(R.string.button_cancel)
                .onNegative((dialog, which) -> onLowAccuracyCancel(dialog, which))
                .positiveText(R.string.settings)
                .onPositive((dialog, which) -> onLowAccuracySettings(dialog, which))
                .build().show();
    }

    private void onLowAccuracyCancel(MaterialDialog materialDialog, DialogAction which) {
        moveToCurrentLocation = false;
        dismissLoadingDialog();
    }

    private void onLowAccuracySettings(MaterialDialog materialDialog, DialogAction which) {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 116);
    }

    private void refreshFragments() {
        // The page refresh is skipped while stopped, which is why onResume clears stopped before
        // it calls this method.
        if (pagerAdapter != null && viewPager != null && !stopped) {
            pagerAdapter.refreshPage(viewPager.getCurrentItem());
        }

        // Each detail fragment that is open gets its bottom banner shown again, for example after
        // a banner has just finished loading.
        if (hourlyListFragment != null) {
            hourlyListFragment.showBottomBanner();
        }
        if (hourlyFragment != null) {
            hourlyFragment.updateBottomBanner();
        }
        if (dailyFragment != null) {
            dailyFragment.showBottomBanner();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared before refreshFragments, which skips the page refresh while stopped is true.
        stopped = false;
        BaseApplication.activityResumed();
        updateLockIcon();

        refreshFragments();
        if (pagerAdapter != null) {
            // The current page is told it is visible again, for example to refresh its data.
            pagerAdapter.onPageResumed(viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.activityPaused();
    }

    @Override
    protected void onStop() {
        // Set before super.onStop so that a splash tick arriving during the stop does not show the
        // interstitial.
        stopped = true;
        // Leaves full-screen mode, which a detail fragment may have turned on, so the home screen
        // returns with normal bars.
        AppUtils.setFullScreen(this, false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        alive = false;
        // Cancelling keeps onFinish from calling onSplashTimeout on views that are being
        // destroyed.
        splashTimer.cancel();
        // The five unregister calls match the five registerReceiver calls in onCreate.
        unregisterReceiver(locationReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(unlockReceiver);
        unregisterReceiver(timeTickReceiver);
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        BaseApplication.mainScreenOpen = false;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A locale broadcast received while the activity existed sets the flag; the activity is
        // then replaced by a new task so every string is loaded again in the new language.
        if (restartRequested) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void loadAllAds() {
        // Runs from onSplashFinished 2000 ms after launch; the exit banner loaded here is what
        // showExitDialog later puts into the exit dialog.
        if (!AppConfig.adsEnabled) return;

        // run() on each Thread runs the three loads one after another on the current thread, in
        // this order.
        new Thread(() -> loadMainBannerAd()).run();
        new Thread(() -> loadMediumPageAd()).run();
        new Thread(() -> loadExitDialogAd()).run();
    }

    private void loadMainBannerAd() {
        loadBannerAd(getContext().getResources().getString(R.string.banner_ads));
    }

    private void loadMediumPageAd() {
        loadMediumBannerAd(getString(R.string.banner_medium_ads_page));
    }

    private void loadExitDialogAd() {
        loadExitBannerAd(getString(R.string.banner_medium_exit_dialog));
    }

    private void loadBannerAd(final String adsId) {
        // The banner view is kept in the static WeatherConstants field, and the detail fragments
        // take it from there for their bottom banners.
        WeatherConstants.bannerAdView = AdFactory.createBannerAd(getContext(),
                adsId, new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // The failed view is hidden before anything else, so an empty slot never
                        // shows.
                        if (WeatherConstants.bannerAdView != null) WeatherConstants.bannerAdView.setVisibility(View.GONE);
                        if (!AppUtils.shouldReloadAds()) return;

                        DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAds: " + bannerAdRetries + "\n---");
                        if (bannerAdRetries < 2) {
                            // The old view is taken out of its container before the static field
                            // is replaced, so the failed view is not left attached on screen.
                            if (WeatherConstants.bannerAdView != null && WeatherConstants.bannerAdView.getParent() != null) {
                                ((ViewGroup) WeatherConstants.bannerAdView.getParent()).removeView(WeatherConstants.bannerAdView);
                            }

                            bannerAdRetries++;
                            if (bannerAdRetries == 1) {
                                loadBannerAd(getString(R.string.banner_ads_retry_1));
                            } else if (bannerAdRetries == 2) {
                                loadBannerAd(getString(R.string.banner_ads_retry_2));
                            }
                        } else {
                            bannerAdRetries = 0;
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // A success resets the retry chain, and refreshFragments lets open
                        // fragments show the banner now that it is ready.
                        bannerAdRetries = 0;
                        WeatherConstants.bannerAdView.setVisibility(View.VISIBLE);
                        refreshFragments();
                    }
                });
    }

    private void loadMediumBannerAd(final String adsId) {
        // Same three-step retry chain as the main banner, with the page-ad unit ids.
        WeatherConstants.mediumBannerAdView = AdFactory.createInterstitialBannerAd(getContext(),
                adsId, new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // Unlike the other banners, this line does not check the static view for
                        // null before hiding it.
                        WeatherConstants.mediumBannerAdView.setVisibility(View.GONE);
                        if (!AppUtils.shouldReloadAds()) return;

                        DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAdsPage: " + bannerPageAdRetries + "\n---");
                        if (bannerPageAdRetries < 2) {
                            if (WeatherConstants.mediumBannerAdView != null && WeatherConstants.mediumBannerAdView.getParent() != null) {
                                ((ViewGroup) WeatherConstants.mediumBannerAdView.getParent()).removeView(WeatherConstants.mediumBannerAdView);
                            }

                            bannerPageAdRetries++;
                            if (bannerPageAdRetries == 1) {
                                loadMediumBannerAd(getString(R.string.banner_medium_ads_page_retry_1));
                            } else if (bannerPageAdRetries == 2) {
                                loadMediumBannerAd(getString(R.string.banner_medium_ads_page_retry_2));
                            }
                        } else {
                            bannerPageAdRetries = 0;
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        bannerPageAdRetries = 0;
                        WeatherConstants.mediumBannerAdView.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void loadExitBannerAd(final String adsId) {
        // Checked again here because each retry calls this method directly rather than going
        // through loadAllAds.
        if (!AppConfig.adsEnabled) return;

        WeatherConstants.exitBannerAdView = AdFactory.createInterstitialBannerAd(this,
                adsId, new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // Becomes visible on load; showExitDialog places this same view into the
                        // exit dialog.
                        if (WeatherConstants.exitBannerAdView != null) {
                            WeatherConstants.exitBannerAdView.setVisibility(View.VISIBLE);
                        }
                        exitBannerAdRetries = 0;
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        if (WeatherConstants.exitBannerAdView != null) {
                            WeatherConstants.exitBannerAdView.setVisibility(View.GONE);
                        }
                        if (!AppUtils.shouldReloadAds()) return;

                        DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerDialogQuitApp: " + exitBannerAdRetries + "\n---");
                        if (exitBannerAdRetries < 2) {
                            if (WeatherConstants.exitBannerAdView != null && WeatherConstants.exitBannerAdView.getParent() != null) {
                                ((ViewGroup) WeatherConstants.exitBannerAdView.getParent()).removeView(WeatherConstants.exitBannerAdView);
                            }

                            exitBannerAdRetries++;
                            if (exitBannerAdRetries == 1) {
                                loadExitBannerAd(getString(R.string.banner_medium_exit_dialog_retry_1));
                            } else if (exitBannerAdRetries == 2) {
                                loadExitBannerAd(getString(R.string.banner_medium_exit_dialog_retry_2));
                            }
                        } else {
                            exitBannerAdRetries = 0;
                        }
                    }
                });
    }

    /**
     * The gift icon is visible only while a search interstitial is loaded. After the listener's
     * onAdClosed() callback it reloads with the same request. Failures retry the same request up to 3
     * times, then the counter resets.
     */
    private void loadSearchAd() {
        // The gift icon stays hidden until an ad is loaded, so tapping it always has an ad to
        // show.
        giftImage.setVisibility(View.GONE);
        if (AppConfig.adsEnabled
                && UtilsLib.isNetworkConnect(this)) {
            WeatherConstants.searchInterstitial = AdFactory.createGiftInterstitial(getContext());
            WeatherConstants.searchInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    giftImage.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }

                @Override
                public void onAdClosed() {
                    giftImage.setVisibility(View.GONE);
                    searchAdRetries = 0;
                    // A fresh request is loaded right away after each close, so the next gift tap
                    // has an ad ready.
                    WeatherConstants.searchInterstitial.loadAd(AdFactory.buildAdRequest(getContext()));
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    giftImage.setVisibility(View.GONE);
                    if (searchAdRetries < 3) {
                        WeatherConstants.searchInterstitial.loadAd(AdFactory.buildAdRequest(getContext()));
                        searchAdRetries++;
                    } else {
                        searchAdRetries = 0;
                    }
                }
            });
        }
    }

    public boolean isGpsEnabled() {
        // Checks only the GPS provider; network-based location being on does not count.
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void showGpsSettingsDialog() {
        // Not cancelable. Settings comes back as result 116; Cancel falls back to the IP lookup if
        // the user asked for the current place, and otherwise starts the location service anyway.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 116);
                    }
                });
        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An explicit current-location request still gets an IP-based position
                        // without GPS, and the loading dialog is shown.
                        if (moveToCurrentLocation) {
                            requestLocationIp(true);
                        } else {
                            startService(new Intent(MainActivity.this, LocationService.class));
                        }
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1004:
                // An empty grantResults array, which is what a cancelled permission request
                // returns, counts as denied.
                boolean canReceiveLocationUpdate = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (canReceiveLocationUpdate) {
                    // Permission granted with GPS off shows the GPS prompt and clears
                    // KEY_FIRT_SETTINGS, so requestLocationSetup will not prompt again.
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        PreferenceHelper.saveBooleanSPR(
                                "KEY_FIRT_SETTINGS", false, getContext());
                    } else {
                        startLocationService();
                    }
                } else {
                    // Without location permission the app falls back to the IP lookup, and the
                    // move-to-current request is dropped.
                    moveToCurrentLocation = false;
                    requestLocationIp(true);
                }
                break;
            case 1010:
                boolean permissionGranted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!permissionGranted) {
                    // The toast appears only while the system still allows asking again, so after
                    // "don't ask again" the denial is silent.
                    if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                        UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                    }
                }
                break;
        }
    }

    public boolean openWifiSettings() {
        // Returns true only when there was no connected network and Wi-Fi settings were opened,
        // with result code 115.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info == null || !info.isConnected()) {
            startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 115);
            return true;
        }
        return false;
    }

    private void updateLockScreenService() {
        // The service state follows the stored KEY_LOCK_SCREEN preference on each splash, so a
        // lock-screen service that was stopped is started again.
        boolean enableLockScreen = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
        if (enableLockScreen) {
            startLockScreenService();
        } else {
            stopLockScreenService();
        }
    }

    private void startLockScreenService() {
        BaseApplication.startLockScreenService(getContext());
    }

    private void stopLockScreenService() {
        stopService(new Intent(this, CheckScreenStateService.class));
    }

    private void stopAppTracking() {
        // Exceptions from AppTracker.stop are caught so the banner loads after it still run.
        try {
            AppTracker.stop(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoadingDialog(String message) {
        try {
            // Any dialog already showing is dismissed first, so at most one loading dialog is on
            // screen.
            dismissLoadingDialog();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadAddressesAndLocate() {
        // The list is cleared and refilled in place, so the list object that setupPager will use
        // is the same field.
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getContext()));
        ensureAdItem(addressList);
        // Kept in the field for later; the value decides below whether an IP lookup is needed.
        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        // The IP lookup runs only when the stored current address has no geometry, and an address
        // that is already located is reused. The else branch covers both no network and current
        // location turned off.
        if (AppUtils.isNetworkAvailable(this) && currentLocationEnabled) {
            Address address = ApplicationModules.getCurrentAddress(getContext());
            if (address == null || address.getGeometry() == null) {
                requestLocationIp(true);
            }
        } else {
            showNetworkSettingsDialog();
        }
    }

    private void requestLocationIp(boolean showMessage) {
        // A lookup that is still running is not started again, so repeated triggers from receivers
        // and results do not pile up.
        if (locationIpHelper.isRequesting()) {
            return;
        }
        // A lookup needs both a network and the current-location preference; when either is
        // missing nothing happens, not even the loading dialog.
        if (AppUtils.isNetworkAvailable(this) && PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            DebugLog.loge("requestLocationIP");
            if (showMessage) {
                showLoadingDialog(getString(R.string.alert_detecting_data));
            }
            locationIpHelper.requestLocation(getContext());
        }
    }

    private void showNetworkSettingsDialog() {
        // The dialog is kept in networkDialog so the connectivity receiver and result 115 can
        // close it once a network appears.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // openWifiSettings opens settings only when there is still no connection,
                        // so a tap after reconnecting just closes the dialog.
                        openWifiSettings();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        networkDialog = builder.create();
        networkDialog.show();
    }

    /**
     * Builds a new adapter for the current addressList on every call. A list of two or more starts
     * on pager position 1; a list with only the advertisement item loads page 0 directly.
     * Exceptions are swallowed, which leaves the previous pager in place.
     */
    private void setupPager() {
        try {
            pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), addressList);
            viewPager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(viewPager);
            // The indicator radius is 5 dp in pixels; with a density of 3.0 that is 15 px.
            pageIndicator.setRadius(getResources().getDisplayMetrics().density * 5.0F);

            pageChangeListener = new WeatherPageChangeListener(viewPager, pagerAdapter, addressList);
            pageChangeListener.setPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    if (pagerAdapter != null) {
                        pagerAdapter.onPageSelected(position);
                    }
                }
            });
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            if (addressList.size() >= 2) {
                viewPager.setCurrentItem(1);
            }
            // The title shows the first list item's name; ensureAdItem keeps at least one item in
            // the list, so index 0 exists.
            setTitleText(addressList.get(0).getFormatted_address());
            if (addressList.size() == 1) {
                pagerAdapter.loadPage(0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Compares names without regard to case and selects the first match; without a match, or
     * before the pager exists, the page stays where it is.
     */
    private void selectAddressByName(String address) {
        if (viewPager == null) {
            return;
        }
        for (int i = 0; i < addressList.size(); i++) {
            if (addressList.get(i).getFormatted_address().equalsIgnoreCase(address)) {
                // pager positions are one ahead of the address list indexes
                viewPager.setCurrentItem(i + 1);
                break;
            }
        }
    }

    public void reloadAddresses() {
        // A new list object replaces the field, and setupPager builds a fresh adapter on it.
        ArrayList<Address> addresses = new ArrayList<>(
                ApplicationModules.getAddressList(getContext()));
        ensureAdItem(addresses);
        addressList = addresses;
        setupPager();

        // A widget launch keeps its chosen place selected after every reload.
        if (hasWidget) selectAddressByName(locationWidgetKey);
    }

    private void initViews() {
        final boolean isCurrentLocation;
        isCurrentLocation = PreferenceHelper.getBooleanSPR(
                "KEY_CURRENT_LOCATION", this);
        // Loads places before any view is looked up; setupPager runs further down, once the pager,
        // indicator and title view exist.
        loadAddressesAndLocate();

        locationWidgetKey = getIntent().getStringExtra(
                "KEY_LOCATION_WIDGET");
        hasWidget = getIntent().getBooleanExtra(
                "KEY_HAS_WIDGET", false);
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);

        // The widget's place is selected after 1 s, once the pager has laid out its pages.
        new Handler().postDelayed(() -> selectSavedAddress(), 1000);
        splashView = findViewById(R.id.rl_splash);
        locationLayout = (LinearLayout) findViewById(R.id.llLocation);
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View mDrawerView = findViewById(R.id.navigation_drawer);

        optionLayout = (RelativeLayout) findViewById(R.id.rl_option_home);

        titleToolbarLayout = (LinearLayout) findViewById(R.id.llTitleToolbar);

        homeImage = (ImageView) findViewById(R.id.ivHome);
        locationImage = (ImageView) findViewById(R.id.ivLocation);
        giftImage = (ImageView) findViewById(R.id.iv_gift_home);
        lockImage = (ImageView) findViewById(R.id.iv_lock_home);
        lockLayout = (LinearLayout) findViewById(R.id.ll_lock_home);
        lockText = (TextView) findViewById(R.id.tv_lock_home);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleText = (TextView) toolbar.findViewById(R.id.tvTitle);
        titleText.setText(getString(R.string.txt_advertisement));
        titleText.setSelected(true);
        // After the title view is looked up: setupPager titles the first place.
        setupPager();

        giftImage.setVisibility(View.GONE);
        ivWarningAutoStartManager.setVisibility(View.GONE);

        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(
                R.id.navigation_drawer);
        navigationDrawer.setOnLockChangedListener(this);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        assert mDrawerView != null;
        // The drawer takes 80% of the screen width, for example 864 px on a 1080 px screen;
        // integer arithmetic rounds down.
        mDrawerView.getLayoutParams().width = width * 8 / 10;

        if (isCurrentLocation)
            locationImage.setVisibility(View.VISIBLE);
        else
            locationImage.setVisibility(View.GONE);
        splashView.setVisibility(View.VISIBLE);
        // The drawer is set up with the toolbar before setSupportActionBar, and the menu icon is
        // set again afterwards.
        navigationDrawer.setUp(R.id.navigation_drawer, mDrawerLayout, toolbar);

        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_menu); // setDisplayHomeAsUpEnabled(false) dropped it
        // While the drawer is open the pager is made unclickable, so taps meant for the drawer do
        // not reach the pages.
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                viewPager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        titleToolbarLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Ignored while the drawer is open, so the place list cannot open on top of the
                // drawer.
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START))
                    return;
                if (AppUtils.isNetworkAvailable(MainActivity.this)) {
                    Intent intent = new Intent(MainActivity.this,
                            MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    // The drawer stays locked closed until onActivityResult sees request code 110,
                    // which unlocks it whatever the result.
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else
                    showNetworkSettingsDialog();
            }
        });
        assert locationLayout != null;
        locationImage.setOnClickListener(view -> onLocationClick(view));

        // This replaces the empty ButterKnife handler bound to iv_gift_home, because
        // setOnClickListener keeps only the last listener.
        giftImage.setOnClickListener(view -> onHomeClick(view));

        lockLayout.setOnClickListener(view -> onLockClick(view));

        // The lock icon and the dark overlay follow the stored preferences from the start.
        updateLockIcon();
        updateDarkBackground();
    }

    private void selectSavedAddress() {
        // Acts only on widget launches; the 1 s delayed post in initViews calls it.
        if (hasWidget) {
            selectAddressByName(locationWidgetKey);
        }
    }

    private void onNavigationClick(View v) {
        goBack();
    }

    private void onLocationClick(View v) {
        // A deliberate move to the current place cancels widget selection, so the later IP or
        // service result is not redirected to the widget's place.
        hasWidget = false;
        moveToCurrentLocation = true;
        if (AppUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                // With GPS on, the loading dialog covers the wait for the service; with GPS off
                // the GPS dialog decides between settings and the fallback.
                if (isGpsEnabled()) {
                    showLoadingDialog(getString(R.string.alert_detecting_data));
                    startLocationService();
                } else {
                    showGpsSettingsDialog();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        } else {
            showNetworkSettingsDialog();
        }
    }

    private void onHomeClick(View v) {
        if (AppUtils.isNetworkAvailable(getContext())) {
            // Online, the gift shows the loaded search interstitial or starts loading one; offline
            // it opens Wi-Fi settings.
            showSearchAd();
        } else {
            openWifiSettings();
        }
    }

    private void onLockClick(View v) {
        // The current state is read from preferences rather than the field, so changes made
        // elsewhere, such as in the drawer, are seen.
        lockScreenEnabled = PreferenceHelper.getBooleanSPR(
                "KEY_LOCK_SCREEN", getContext());
        // The WeatherConstants.lockScreenPrompted flag is cleared on every tap, before the on or
        // off branch.
        WeatherConstants.lockScreenPrompted = false;
        if (!lockScreenEnabled) {
            // Turning the lock screen on needs overlay drawing; without it, the permission is
            // requested and the result arrives as 1102.
            if (AppUtils.canDrawOverlays(this)) {
                PreferenceHelper.saveBooleanSPR(
                        "KEY_LOCK_SCREEN", true, getContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockListener.onLockChanged(true, "LOCK_HOME");
                Toast.makeText(getContext(),
                        R.string.msg_lock_screen_on,
                        Toast.LENGTH_LONG).show();
                startLockScreenService();
                updateAutoStartWarning();
            } else {
                AppUtils.requestOverlayPermission(this);
            }
        } else {
            // Turning it off always goes through a confirmation dialog.
            confirmLockOff();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Toolbar up follows the same rules as the back key: fragment first, then drawer, then
        // exit.
        handleBackPress();
        return super.onSupportNavigateUp();
    }

    public void updateDarkBackground() {
        // An absent preference means off, so the dark overlay stays hidden by default.
        boolean isEnable = SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
        if (!isEnable) {
            ivDarkBackground.setVisibility(View.GONE);
        } else {
            ivDarkBackground.setVisibility(View.VISIBLE);
        }
    }

    public TextView getLockText() {
        return lockText;
    }

    /**
     * The alert row opens the auto-start dialog; its button callback, autoStartListener, hides the
     * warnings.
     */
    @OnClick({R.id.ll_alert_auto_start_manager})
    void showDialogAutoStartManager() {
        AutoStartChecker.showEnableAutoStartDialog(getContext(), autoStartListener);
    }

    /**
     * Setting a listener makes rl_option_home clickable, so taps on the option bar stop there and
     * are not passed to views below; for iv_gift_home this empty handler is replaced in initViews.
     */
    @OnClick({R.id.rl_option_home, R.id.iv_gift_home})
    void fakeClick() {

    }

    private void confirmLockOff() {
        // Not cancelable; only "turn off" changes anything: it writes the preference, updates the
        // icon and listener, stops the service and rechecks the auto-start warning.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceHelper.saveBooleanSPR(
                                "KEY_LOCK_SCREEN", false, getContext());
                        lockImage.setImageResource(R.drawable.ic_unlock_home);
                        lockListener.onLockChanged(false, "LOCK_HOME");
                        stopLockScreenService();
                        updateAutoStartWarning();
                    }
                });
        builder.setNegativeButton(getString(R.string.txt_keep),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    private void updateLockIcon() {
        // The icon follows the stored KEY_LOCK_SCREEN value; onResume calls this so changes made
        // on other screens appear here.
        lockScreenEnabled = PreferenceHelper.getBooleanSPR(
                "KEY_LOCK_SCREEN", getContext());
        if (lockScreenEnabled)
            lockImage.setImageResource(R.drawable.ic_lock_home);
        else
            lockImage.setImageResource(R.drawable.ic_unlock_home);
    }

    public void setLocationClickable(boolean value) {
        // Both the location row and the toolbar title take the same value.
        locationLayout.setClickable(value);
        titleToolbarLayout.setClickable(value);
    }

    public void setNavigationIcon(Drawable icon) {
        toolbar.setNavigationIcon(icon);
    }

    public void setTitleText(String text) {
        // The text is kept in currentTitle, so leaving a detail fragment can restore the home
        // title.
        titleText.setText(text);
        startMarquee();
        currentTitle = text;
    }

    public void startMarquee() {
        // Starts with an end ellipsis; marqueeRunnable switches to scrolling 3 s later.
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setFocusable(true);
        if (handler == null) {
            handler = new Handler();
        }
        // Removing the pending runnable first means each title change starts the 3 s delay again
        // instead of keeping an earlier timer.
        handler.removeCallbacks(marqueeRunnable);
        handler.postDelayed(marqueeRunnable, 3000);
    }

    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 makes the marquee scroll without end; it scrolls only while the
            // view is selected, which initViews sets.
            titleText.setMarqueeRepeatLimit(-1);
            titleText.setSingleLine(true);
            titleText.setFocusable(true);
        }
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showHomeBackground(int id) {
        // Used when a detail screen takes over: the pager, location icon and option bar are hidden
        // behind the given background.
        homeImage.setBackgroundResource(id);
        locationImage.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        optionLayout.setVisibility(View.GONE);
    }

    /**
     * 0 means no background has been set yet; setHomeBackground then falls back to bg1.
     */
    private int backgroundResId;

    public void setHomeBackground(boolean isSearch) {
        // Search mode always uses the search image; otherwise the last value from
        // setHomeBackgroundRes is used, or bg1.
        if (!isSearch) {
            if (backgroundResId != 0)
                homeImage.setBackgroundResource(backgroundResId);
            else {
                homeImage.setBackgroundResource(R.drawable.bg1);
            }
        } else
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
    }

    public void setHomeBackgroundRes(int id) {
        // The id is kept so setHomeBackground and goBack can restore it after a detail screen.
        backgroundResId = id;
        homeImage.setImageResource(id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Read again here, since the user may have switched current location on or off in the
        // screen that just returned.
        boolean currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        // 115 is Wi-Fi settings from openWifiSettings. Back online, the network dialog closes and,
        // if the stored current address is missing, a location fix starts; otherwise the current
        // page reloads. Still offline, the network dialog is shown again.
        if (requestCode == 115) {
            Address address = ApplicationModules.getCurrentAddress(this);
            if (AppUtils.isNetworkAvailable(this)) {
                if (networkDialog != null && networkDialog.isShowing()) {
                    networkDialog.dismiss();
                }
                if (RuntimePermissions.checkAccessLocationPermission(getContext()) && currentLocationEnabled) {
                    // The first-run GPS prompt may appear here too, if permission exists and the
                    // first-settings flag is still set.
                    if (!isGpsEnabled() && isFirstSettings) {
                        showGpsSettingsDialog();
                    }
                }
                if ((address == null || address.getGeometry() == null) && currentLocationEnabled) {
                    // The device service is tried when location is on and permitted; otherwise the
                    // IP lookup is used.
                    if (AppUtils.isLocationEnabled(getContext())
                            && RuntimePermissions.checkAccessLocationPermission(getContext())
                            ) {
                        startLocationService();
                    } else {
                        requestLocationIp(true);
                    }
                } else {
                    if (pagerAdapter != null) {
                        pagerAdapter.loadPage(viewPager.getCurrentItem());
                    }
                }
            } else {
                showNetworkSettingsDialog();
            }
        }
        // 110 is MyLocationActivity: the drawer it locked is unlocked whatever the result; only
        // RESULT_OK is handled further, and data is assumed non-null.
        if (requestCode == 110) {
            NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        if (resultCode == RESULT_OK && requestCode == 110) {
            // The place list may have changed, so the list and the pager are rebuilt only when the
            // returned intent says so, and then the returned place is selected.
            updateLocationButton();
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                refreshAddressListFromResult();
                setupPager();
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                selectAddressByName(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }
        }
        // 116 is the location-settings screen. If GPS is on now, the service starts with a loading
        // dialog; otherwise the IP lookup is the fallback.
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showLoadingDialog(getString(R.string.alert_detecting_data));
                startLocationService();
            } else {
                requestLocationIp(true);
            }
        }
        // 1102 is handled as the result of the overlay-permission request. If permission is still
        // missing, the listener is told the lock is off; otherwise the lock screen is turned on,
        // the same as a direct tap.
        if (requestCode == 1102) {
            if (!AppUtils.canDrawOverlays(MainActivity.this)) {
                lockListener.onLockChanged(false, "LOCK_HOME");
            } else {
                PreferenceHelper.saveBooleanSPR(
                        "KEY_LOCK_SCREEN", true, getContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockListener.onLockChanged(true, "LOCK_HOME");
                Toast.makeText(
                        getContext(),
                        R.string.msg_lock_screen_on,
                        Toast.LENGTH_LONG)
                        .show();
                startLockScreenService();
                updateAutoStartWarning();
            }
            // Run at the end either way, so the icon matches the stored preference.
            updateLockIcon();
        }
        // 888 is RadarActivity, opened from openRadar.
        if (resultCode == RESULT_OK && requestCode == 888) {
            // Only a radar result that names a place changes the selection; the list is rebuilt
            // first if the radar screen marked it as changed.
            if (data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
                if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    refreshAddressListFromResult();
                    setupPager();
                }
                selectAddressByName(data.getExtras().getString("ADDRESS_NAME"));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshAddressListFromResult() {
        // Refilled in place; the caller runs setupPager afterwards.
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getContext()));
        ensureAdItem(addressList);
        // A current place without coordinates, for example one added before any fix, triggers the
        // IP lookup with a loading dialog.
        if (!addressList.isEmpty() && addressList.get(0).isCurrentAddress) {
            if (addressList.get(0).getGeometry() == null) {
                requestLocationIp(true);
            }
        }
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext())) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    private void dismissLoadingDialog() {
        // Safe to call when nothing is showing; the reference is cleared, so the next
        // showLoadingDialog starts fresh.
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSavedAddresses() {
        // The places come from Preference instead of ApplicationModules; onFailure uses this as
        // the fallback when no current address was ever stored.
        try {
            dismissLoadingDialog();
            addressList.clear();
            if (Preference.getAddressList(this) != null) {
                addressList.addAll(Preference.getAddressList(this));
            }
            ensureAdItem(addressList);
            setupPager();
        } catch (Exception e) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Any Volley error marks the app as offline and closes the loading dialog.
        super.onErrorResponse(error);
        showNetworkError();
        dismissLoadingDialog();
    }

    @Override
    public void onFailure(RequestType type, int statusCode, String error) {
        super.onFailure(type, statusCode, error);
        // Only failures of the IP lookup matter, and only while the activity is alive.
        if (type.equals(RequestType.CURRENT_LOCATION_IP) && alive) {
            showNetworkError();
            dismissLoadingDialog();
            Address currentAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
            }.getType(), getContext());
            // check empty current address
            if (currentAddress == null || currentAddress.getGeometry() == null) {
                loadSavedAddresses();
                UtilsLib.showToast(this, error);
            }
        }
    }

    @Override
    public void onSuccess(RequestType type, String result, String extra) {

        super.onSuccess(type, result, extra);
        try {
            // A result without "country_code" is treated as a network error rather than parsed.
            if (type.equals(RequestType.CURRENT_LOCATION_IP) && alive && result.contains("country_code")) {
                Address currentAddress;
                locationImage.setVisibility(View.VISIBLE);
                LocationNetwork locationNetwork = parseLocationNetwork(result);
                currentAddress = ApplicationModules.getCurrentAddress(getContext());
                // When no current place exists yet, a new one is created and marked as the current
                // address.
                if (currentAddress == null) {
                    currentAddress = new Address();
                    currentAddress.isCurrentAddress = true;
                }
                try {
                    // Example: city "Hanoi" and country "Vietnam" give "Hanoi,Vietnam", with no
                    // space. If parsing returned null, this call throws and the catch below fills
                    // in a generic name instead.
                    currentAddress.setFormatted_address(locationNetwork.getCity()
                            + "," + locationNetwork.getCountry());
                    currentAddress.setGeometry(new Geometry(new Location(
                            locationNetwork.getLatitude(), locationNetwork
                            .getLongitude())));
                    PreferenceHelper.saveObjectSPR(
                            currentAddress, "KEY_OBJECT_ADDRESS", getContext());
                    PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, this);
                } catch (Exception e) {
                    // fall back to a generic name when the lookup result is unusable
                    if (currentAddress.getFormatted_address() == null || currentAddress.getFormatted_address().isEmpty())
                        currentAddress.setFormatted_address(getString(R.string.txt_current_location));
                }
                // Saved again after the try, so a fallback name set in the catch is stored too.
                PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getContext());
                if (AppUtils.isOngoingNotificationEnabled(getContext())
                        && (!AppUtils.isEmpty(addressList) || addressList.get(0).isAdView())) {
                    Intent intentCurrentWeather = new Intent();
                    OngoingNotificationService.start(getContext(), intentCurrentWeather);
                }
                // The list is reread from ApplicationModules, which now includes the saved current
                // place, and then ends with the advertisement item as usual.
                addressList.clear();
                addressList.addAll(ApplicationModules.getAddressList(getContext()));
                ensureAdItem(addressList);
                dismissLoadingDialog();
                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
                // The move to position 1 happens once per request, since moveToCurrentLocation is
                // cleared here.
                if (viewPager != null && addressList.size() >= 2 && moveToCurrentLocation) {
                    moveToCurrentLocation = false;
                    viewPager.setCurrentItem(1);
                }
                // Page 1 is loaded explicitly, since it may already have been selected before the
                // data arrived.
                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.loadPage(1);
                }
                // A widget launch still ends on its own place.
                if (hasWidget) {
                    selectAddressByName(locationWidgetKey);
                }

                // The country from the lookup is also cached through GeoPlaceCache.
                GeoPlaceCache.saveCountry(this, locationNetwork.getCountry());

            } else {
                showNetworkError();
            }
        } catch (Exception e) {
            dismissLoadingDialog();
            showNetworkError();
        }
    }

    private LocationNetwork parseLocationNetwork(String responseResult) {
        // The response is parsed in two steps, JSON text to a JsonObject and then to
        // LocationNetwork; malformed input returns null, which onSuccess turns into a fallback or
        // an error.
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(responseResult,
                    JsonObject.class);

            Type type = new TypeToken<LocationNetwork>() {
            }.getType();
            return gson.fromJson(jsonObject, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces whatever is in fragment_container; with addBackStack, back and goBack can pop it.
     * Commit throws IllegalStateException after state is saved, and the catch swallows it.
     */
    public void showFragment(Fragment fragment, boolean addBackStack) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            if (addBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception e) {
        }
    }

    private void showInterstitialAdIfDue() {
        if (!AppConfig.adsEnabled) return;

        // Example: counts 0, 3, 6 and so on pass, so an interstitial is offered on the 1st, 4th
        // and 7th return from a detail screen; the counter grows even when no ad is loaded.
        if (adShowCount == 0 || adShowCount % 3 == 0) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                // Marks that an interstitial has been shown, so onExitRequested will not show one
                // again on exit.
                interstitialShownAfterLoad = true;
            }
        }
        adShowCount++;
    }

    @Override
    public synchronized void onBackAction() {
        // synchronized keeps overlapping back callbacks from running this body at the same time.
        handleBackPress();
    }

    public void handleBackPress() {
        try {
            // Back does nothing while the splash overlay is up, which also keeps it from exiting
            // before setup finishes.
            if (mProgressLoading != null && mProgressLoading.getVisibility() == View.VISIBLE)
                return;
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // popBackStack is asynchronous; the home views are shown here while the fragment
                // is removed on the next pass.
                getSupportFragmentManager().popBackStack();
                try {
                    hourlyListFragment = null;
                    hourlyFragment = null;
                    dailyFragment = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                AppUtils.setFullScreen(this, false);

                // Returning from a detail screen is where the throttled interstitial may appear.
                showInterstitialAdIfDue();
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                setHomeBackground(false);

                setTitleText(currentTitle);
                setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                updateLocationButton();
                optionLayout.setVisibility(View.VISIBLE);

                // false makes the location row and title clickable again.
                setLocationEnabled(false);
            } else {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else if (networkError || !ExitAdManager.showExitAd(this, 1, WeatherConstants.exitAdData,
                        getString(R.string.app_name))) {
                    SharedPreferences settings = getSharedPreferences("com.bisoft.weatherforecast.EXIT_APP_PREF", MODE_PRIVATE);
                    // EXIT_APP_SEL is the exit dialog's never-show-again box; once it is set, back
                    // on home finishes at once.
                    boolean silentMode = settings.getBoolean("EXIT_APP_SEL", false);
                    if (!silentMode) {
                        onExitRequested();
                    } else {
                        finish();
                    }
                } else {
                    moveTaskToBack();
                }
            }
            // Runs after every branch, so detail banners and the current page stay up to date.
            refreshFragments();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls every 100 ms until the exit ad reports that it is finished, then resets that
            // flag and finishes the activity.
            if (ExitAdManager.isExitAdFinished()) {
                ExitAdManager.setExitAdFinished(false);
                exitHandler.removeCallbacks(exitRunnable);
                exitRunnable = null;
                exitHandler = null;
                finish();
            } else {
                exitHandler.postDelayed(this, 100);
            }
        }
    };

    private void moveTaskToBack() {
        exitHandler.postDelayed(exitRunnable, 100);
    }

    private void updateLocationButton() {
        // Re-enables the title, and shows the location icon only when current location is turned
        // on.
        titleToolbarLayout.setEnabled(true);
        if (PreferenceHelper.getBooleanSPR(
                "KEY_CURRENT_LOCATION", this)) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    private void showExitDialog() {
        // Builds a new dialog each time. The exit banner loaded in loadAllAds goes into its
        // container, and the checkbox saves EXIT_APP_SEL, which handleBackPress reads.
        try {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.msg_exit_app);
            LayoutInflater inflater = getLayoutInflater();
            View exitDialogView = inflater.inflate(R.layout.dialog_exit_app, null);

            RelativeLayout adsBannerContainer = (RelativeLayout) exitDialogView.findViewById(R.id.ll_ads_container_exit);
            AdFactory.showAdView(adsBannerContainer, WeatherConstants.exitBannerAdView);

            CheckBox neverShowAgainCheckBox = (CheckBox) exitDialogView.findViewById(R.id.cb_never_show_again);
            // Each change is saved right away with apply, so unchecking before Yes also counts.
            neverShowAgainCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                SharedPreferences.Editor editor = getSharedPreferences(
                        "com.bisoft.weatherforecast.EXIT_APP_PREF",
                        MODE_PRIVATE).edit();
                editor.putBoolean("EXIT_APP_SEL", isChecked);
                editor.apply();
            });

            builder.setView(exitDialogView);
            // Yes closes the dialog and finishes 150 ms later, after the dismissal has started.
            builder.setPositiveButton(R.string.btn_yes, (dialog, which) -> {
                exitDialog.dismiss();
                finishAfterDelay();
            });
            builder.setNegativeButton(R.string.btn_no, (dialog, which) -> {
                dialog.cancel();
            });
            exitDialog = builder.create();
            exitDialog.show();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void showSearchAd() {
        // A loaded ad is shown now; otherwise loading starts, and the gift icon appears once it is
        // ready.
        if (WeatherConstants.searchInterstitial != null
                && WeatherConstants.searchInterstitial.isLoaded()) {
            WeatherConstants.searchInterstitial.show();
        } else {
            loadSearchAd();
        }
    }

    private void finishAfterDelay() {
        new Handler().postDelayed(() -> finishActivity(), 150);
    }

    private void finishActivity() {
        finish();
    }

    public void goBack() {
        try {
            // Unlike handleBackPress, this path shows no interstitial and, with nothing to pop,
            // opens or closes the drawer instead of exiting.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                homeImage.setBackgroundResource(backgroundResId);
                AppUtils.setFullScreen(this, false);
                // Because popBackStack is asynchronous, the count still includes the entry being
                // popped. Example: with 2 entries the count reads 2, the back icon stays, and 1
                // entry remains; with 1 entry it reads 1 and the home toolbar comes back.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackground(false);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButton();

                    setTitleText(currentTitle);
                    setLocationEnabled(false);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else {
                    NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDrawerItemSelected(int position) {
        // Item 0 opens the place list with the drawer locked until result 110; item 1 jumps to
        // pager position 1. Other positions do nothing.
        switch (position) {
            case 0:
                if (AppUtils.isNetworkAvailable(this)) {
                    Intent intent = new Intent(this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else
                    showNetworkSettingsDialog();
                break;

            case 1:
                viewPager.setCurrentItem(1);
                break;
        }
    }

    /**
     * Same launch as drawer item 0, but without the network check.
     */
    public void openMyLocation() {
        Intent intent = new Intent(this, MyLocationActivity.class);
        startActivityForResult(intent, 110);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void setLocationEnabled(boolean isEnable) {
        // true makes both views unclickable, and false makes them clickable.
        if (isEnable) {
            locationLayout.setClickable(false);
            titleToolbarLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleToolbarLayout.setClickable(true);
        }
    }

    // Moves the ad placeholder item to the end of the list, adding one when missing
    private void ensureAdItem(ArrayList<Address> addresses) {
        try {
            Address adItem = null;
            if (addresses == null)
                addresses = new ArrayList<>();
            // Example: [Ad, Hanoi, Paris] becomes [Hanoi, Paris, Ad], and an empty list becomes
            // [Ad]. Only the first advertisement item found is moved.
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i).isAdView()) {
                    adItem = addresses.remove(i);
                    break;
                }
            }
            if (adItem == null) {// no ad item found
                adItem = new Address(getString(R.string.txt_advertisement), true);
                addresses.add(adItem);
            } else {
                addresses.add(adItem);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onLockChanged(boolean isChecked, String sender) {
        // Keeps the toolbar icon in step when the drawer or another sender changes the lock state.
        if (isChecked) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    @SuppressLint("CheckResult")
    public void checkFamousCities() {
        // The asset is read on the io scheduler and the result is delivered on the main thread;
        // success does nothing further, and errors are only logged.
        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> prepareFamousCities(emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(prepared -> onCitiesLoaded(prepared), throwable -> logError(throwable));
    }

    private void prepareFamousCities(ObservableEmitter<Boolean> emitter) throws Exception {
        try {

            List<FamousCity> famousCities = ApplicationModules.getInstance().getFamousCities(this);
            // The asset is read only when no famous cities are cached yet, so later launches skip
            // the file.
            if (famousCities == null || famousCities.isEmpty()) {
                String jsonData = AppUtils.readAssetFile(this, "Famous_Cities");
                GeoPlaceCache.saveFamousCities(this, jsonData);
            }
            emitter.onNext(true);
        } catch (Exception e) {
            e.printStackTrace();
            emitter.onError(e);
        }
        emitter.onComplete();
    }

    /**
     * Intentionally empty success callback; the data is already cached by prepareFamousCities.
     */
    private static void onCitiesLoaded(Boolean prepared) throws Exception {
    }

    private static void logError(Throwable throwable) throws Exception {
        DebugLog.loge(throwable.getMessage());
    }

    public void showNetworkError() {
        // The flag is passed to the drawer and the pager adapter so both can show their offline
        // state.
        networkError = true;
        if (navigationDrawer != null) {
            navigationDrawer.setNetworkError(true);
        }
        if (pagerAdapter != null) {
            pagerAdapter.setNetworkError(true);
        }
    }

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A DETECT_LOCATION extra asks for an IP lookup; any other broadcast means the stored
            // places changed, so the list is reread and the pager updated.
            if (intent != null && intent.getExtras() != null
                    && intent.getExtras().containsKey("DETECT_LOCATION")) {
                requestLocationIp(true);
            } else {
                dismissLoadingDialog();
                List<Address> list = ApplicationModules.getAddressList(context);
                addressList.clear();
                addressList.addAll(list);
                ensureAdItem(addressList);
                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }

                // Unlike onSuccess, this move does not clear moveToCurrentLocation.
                if (viewPager != null && addressList.size() >= 2 && moveToCurrentLocation) {
                    viewPager.setCurrentItem(1);
                }
                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.loadPage(1);
                }
            }
        }

    };
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a flag is set; the restart itself waits for onRestoreInstanceState.
            restartRequested = true;
        }
    };

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isNetworkConnected = false;
            try {
                // Any exception from the check counts as offline.
                isNetworkConnected = AppUtils.isNetworkAvailable(MainActivity.this);
            } catch (Exception e) {
            }
            try {
                if (isNetworkConnected) {
                    if (networkDialog != null && networkDialog.isShowing())
                        networkDialog.dismiss();
                    boolean currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    // Back online: a missing current address with current location on triggers the
                    // IP lookup, and otherwise places and pager are rebuilt.
                    if (ApplicationModules.getCurrentAddress(getContext()) == null
                            && currentLocationEnabled) {
                        requestLocationIp(true);
                    } else {
                        reloadAddresses();
                    }
                } else {
                    // finish current loading process
                    dismissLoadingDialog();
                    // Going offline closes any pending loading dialog and shows a toast instead of
                    // the settings dialog.
                    Toast.makeText(getContext(), getContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
        }
    };

    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The icon and the drawer's lock state both follow KEY_LOCK_SCREEN each time this
            // broadcast arrives.
            if (PreferenceHelper.getBooleanSPR(
                    "KEY_LOCK_SCREEN", context)) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            }
            if (navigationDrawer != null) {
                navigationDrawer.updateLockScreenState();
            }
        }
    };

    public void openRadar() {
        // Radar needs a network and at least one saved place; otherwise a toast explains why.
        if (!UtilsLib.isNetworkConnect(this)) {
            UtilsLib.showToast(this, getString(R.string.network_not_found));
            return;
        }
        if (AppUtils.isEmpty(ApplicationModules.getAddressList(this))) {
            UtilsLib.showToast(this, R.string.lbl_location_not_found);
            return;
        }
        if (pagerAdapter != null) {
            try {
                int position = viewPager.getCurrentItem();
                // Pager positions are mapped back to list indexes through getRealPosition before
                // addressList is indexed.
                position = pagerAdapter.getRealPosition(position);
                Address address = addressList.get(position);
                // The advertisement page has no place, so the first list item is used instead when
                // one exists.
                if (address.isAdView() && addressList.size() >= 2) {
                    address = addressList.get(0);
                }
                if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
                    if (address == null) {
                        address = new Address();
                    }
                    // A place without coordinates gets 0,0, so the radar intent always has an
                    // address id.
                    Location location = new Location(0.0, 0.0);
                    address.setGeometry(new Geometry(location));
                }
                String addressId = ApplicationModules.getAddressId(address);

                Intent radarIntent = new Intent(getContext(), RadarActivity.class);
                radarIntent.putExtra("ADDRESS_ID", addressId);
                radarIntent.putExtra("HIDE_RATE", networkError);
                radarIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // SINGLE_TOP reuses a radar screen already on top; its result arrives as request
                // code 888.
                startActivityForResult(radarIntent, 888);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Called each minute; WeatherConstants.timeTickListener must be set before the first
            // tick, since it is not checked for null.
            WeatherConstants.timeTickListener.onTimeTick();
        }
    };
}
