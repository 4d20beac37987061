/*
 * Runs as a sticky service that waits for the screen to turn off, then adds a full-screen
 * ViewPager window showing the stored weather of the first saved place. If that data is missing or
 * older than 15 minutes and the place has coordinates, it fetches fresh weather, saves it,
 * notifies the registry and rebuilds the adapter on the open pager. The adapter reports back
 * through the lock screen, action and request interfaces; camera, share and rate taps launch their
 * target and then close the overlay. The shared state is viewPager, pagerAdapter and address: a
 * non-null viewPager means the window is attached. onLockDismissed tears the window down, and it
 * runs on dismissal and on service destruction.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestCallback;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.RequestType;
import com.garvolix.weathersoft.radarsoft.widgetradar.e.WeatherFetcher;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppIntents;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.lockscreen.LockScreenPagerAdapter;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.garvolix.weathersoft.radarsoft.widgetradar.utils.NotificationHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.WeatherConstants;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.ActionListener;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.WeatherCallback;
import com.utility.DebugLog;

import java.util.List;

/**
 * Hosts the lock screen while it is turned on: when the screen goes off, the first place's
 * weather is shown in an overlay window over everything else until it is slid open.
 */
public class CheckScreenStateService extends Service implements WeatherCallback,
        LockScreenPagerAdapter.LockScreenCallback, ActionListener, RequestCallback {

    /**
     * Obtained once in onCreate; it adds and removes the overlay window.
     */
    private WindowManager windowManager;
    private NotificationHelper notificationHelper;
    /**
     * Non-null exactly while the overlay is attached; showLockScreen checks it so a second
     * screen-off adds no second window.
     */
    private ViewPager viewPager;
    /**
     * Replaced whenever new weather arrives; the previous adapter's time receiver must be
     * unregistered before the replacement.
     */
    private LockScreenPagerAdapter pagerAdapter;
    /**
     * The first saved place when the overlay opened. It is not cleared on dismissal, so later
     * replies are still stored under its id.
     */
    private Address address;

    /**
     * Runs on every screen-off: it notifies the registry, then tries to show the overlay, which
     * does nothing if one is already attached.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WeatherConstants.ScreenStateRegistry.notifyScreenOff();
            showLockScreen();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        notificationHelper = new NotificationHelper(this);
        // ACTION_SCREEN_OFF reaches only receivers registered at runtime
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    /**
     * START_STICKY makes the system recreate the service after killing it, and the recreation runs
     * onCreate again, which re-registers the receiver. The start intent itself carries nothing
     * used here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistered first so no screen-off can add a window during teardown; onLockDismissed
        // then removes any window still attached.
        unregisterReceiver(screenOffReceiver);
        onLockDismissed();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding is refused with null.
        return null;
    }

    /**
     * Does nothing when the overlay is already up, when overlay permission is missing, or when no
     * place is saved. Cached weather, possibly null, is drawn at once, and a refresh follows only
     * when that data is stale.
     */
    private void showLockScreen() {
        if (viewPager != null || !AppUtils.canDrawOverlays(this)) {
            return;
        }
        List<Address> addresses = ApplicationModules.getAddressList(this);
        if (addresses.isEmpty()) {
            return;
        }
        address = addresses.get(0);
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(this,
                ApplicationModules.getAddressId(address));

        viewPager = new ViewPager(this);
        // The background is set before the window is added, so the first frame is never
        // see-through despite the TRANSLUCENT format.
        viewPager.setBackgroundResource(R.drawable.bg1);
        setPagerAdapter(weather);

        // TYPE_APPLICATION_OVERLAY is required from Android O on, with TYPE_SYSTEM_ALERT used
        // before that. FLAG_SHOW_WHEN_LOCKED keeps the window above the keyguard, and without
        // FLAG_NOT_FOCUSABLE the window takes touch input itself.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(viewPager, params);

        // data older than 15 minutes is fetched again
        if ((weather == null || System.currentTimeMillis() - weather.getUpdatedTime() > 15 * 60 * 1000)
                && address.getGeometry() != null && address.getGeometry().getLocation() != null
                && AppUtils.isNetworkAvailable(this)) {
            new WeatherFetcher(RequestType.LOCK_WEATHER, this).fetchWeather(
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng(), 0);
        }
    }

    /**
     * Requires viewPager and address to be non-null. The old adapter's time receiver is released
     * before the new adapter replaces it; the service serves as three of the adapter's listeners.
     */
    private void setPagerAdapter(WeatherEntity weather) {
        if (pagerAdapter != null) {
            pagerAdapter.unregisterTimeReceiver();
        }
        pagerAdapter = new LockScreenPagerAdapter(this, weather, address.getFormatted_address(), this,
                this, this, notificationHelper, viewPager);
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onSuccess(RequestType rType, String response, String extra) {
        // The reply is parsed before the type is checked; an unparsable reply or an unrelated type
        // is ignored.
        WeatherEntity weather = AppUtils.parseWeatherEntity(response);
        if (rType != RequestType.LOCK_WEATHER || weather == null || address == null) {
            return;
        }
        // The stamp is taken at arrival, so the next 15-minute staleness check counts from this
        // save.
        weather.setUpdatedTime(System.currentTimeMillis());
        weather.setAddressFormatted(address.getFormatted_address());
        ApplicationModules.getInstance().saveWeatherData(this, ApplicationModules.getAddressId(address), weather);
        WeatherConstants.WeatherRegistry.notifyWeatherUpdated();
        // the lock screen still showing is redrawn with the new data
        if (viewPager != null) {
            setPagerAdapter(weather);
        }
    }

    @Override
    public void onFailure(RequestType rType, int errorCode, String errorMessage) {
        // A failure is only logged, so the overlay keeps the cached data or the null-weather page.
        DebugLog.loge("lock screen weather failed: " + errorCode + " " + errorMessage);
    }

    @Override
    public void setViewSelected(View view, boolean selected) {
        // Deselection events are ignored; only a completed selection triggers an action.
        if (!selected) {
            return;
        }
        int id = view.getId();
        if (id == R.id.iv_camera_lock) {
            Intent camera = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            // NEW_TASK is required when an activity is started from a service context.
            camera.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // startActivity throws when no app handles the camera action; the overlay is closed
            // either way.
            try {
                startActivity(camera);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // Each launching action closes the overlay so the launched screen is not hidden behind
            // it.
            onLockDismissed();
        } else if (id == R.id.iv_share_details_lock) {
            AppIntents.shareApp(this);
            onLockDismissed();
        } else if (id == R.id.iv_rate_details_lock) {
            AppIntents.openPlayStore(this);
            onLockDismissed();
        }
        // iv_setting_lock: the adapter shows its settings dialog itself
    }

    @Override
    public void onUnlockStart() {
    }

    @Override
    public void onLockDismissed() {
        // Returns when nothing is shown, so a second call, for example onDestroy after a tap
        // already closed the overlay, does nothing.
        if (viewPager == null) {
            return;
        }
        // Released before the adapter is detached; setPagerAdapter does the same before replacing
        // an adapter.
        pagerAdapter.unregisterTimeReceiver();
        // destroying the pages takes the adapter out of the WeatherConstants registries
        viewPager.setAdapter(null);
        windowManager.removeView(viewPager);
        // Both references are cleared after removal, so the next screen-off passes the check in
        // showLockScreen and builds a fresh window.
        viewPager = null;
        pagerAdapter = null;
    }

    @Override
    public void onInteraction() {
    }
}
