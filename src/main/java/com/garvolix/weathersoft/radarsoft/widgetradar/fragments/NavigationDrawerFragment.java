/*
 * Builds the main screen's side drawer, routes each tap on it, and keeps its switches in step with
 * the stored settings. onCreateView wires every id in CLICKABLE_IDS to onClick and keeps the
 * switches, and onResume reads the settings back into them. setUp must run before any row is
 * tapped: it stores the DrawerLayout and drawer view in static fields and registers this fragment
 * with MainActivity. A tapped row closes the drawer and hands off to DrawerCallbacks or
 * MainActivity, while a tapped switch writes its new state and then schedules, posts or starts
 * whatever depends on it. Lock changes travel out through lockChangedListener and come back in
 * through onLockChanged.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.garvolix.weathersoft.radarsoft.widgetradar.BaseApplication;
import com.garvolix.weathersoft.radarsoft.widgetradar.MainActivity;
import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.database.PreferenceHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppIntents;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AppUtils;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AutoStartChecker;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.Event;
import com.garvolix.weathersoft.radarsoft.widgetradar.news.NewsSettings;
import com.garvolix.weathersoft.radarsoft.widgetradar.service.CheckScreenStateService;
import com.garvolix.weathersoft.radarsoft.widgetradar.utils.NotificationHelper;
import com.garvolix.weathersoft.radarsoft.widgetradar.utils.NotificationScheduler;
import com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.OnLockChangedListener;
import com.garvolix.weathersoft.radarsoft.widgetradar.widget_guide.AppWidgetSettingActivity;
import com.utility.SharedPreference;

import org.greenrobot.eventbus.EventBus;

/**
 * MainActivity's side menu: places, radar, units, widget settings, the feature toggles, and the
 * app's links. Its lock toggle and MainActivity's lock icon tell each other of changes.
 */
public class NavigationDrawerFragment extends Fragment implements View.OnClickListener, OnLockChangedListener {
    /**
     * Static, so other screens can reach the drawer (WeatherPageFragment locks it while a list is
     * open); only setUp sets it, so it is null until setUp has run.
     */
    public static DrawerLayout drawerLayout;
    /**
     * The drawer pane that onClick passes to closeDrawer; setUp looks it up in the activity by the
     * fragment id it is given.
     */
    public static View drawerView;
    LinearLayout llAutoStartManager;
    RelativeLayout rlAutoStartManager;
    /**
     * The host activity, cast in onAttach; a host that does not implement DrawerCallbacks fails
     * there with a ClassCastException.
     */
    private DrawerCallbacks callbacks;
    /**
     * Told when the drawer's switch changes the lock setting; set through setOnLockChangedListener
     * and called from setLockScreen.
     */
    private OnLockChangedListener lockChangedListener;
    /**
     * Kept so that setNetworkError can hide the rate row.
     */
    private View rateItem;
    private SwitchCompat lockSwitch, ongoingSwitch, dailySwitch, darkSwitch, fullAddressSwitch, newsSwitch;

    /**
     * Every row and switch that onClick handles; each id must exist in fragment_navigation_drawer,
     * or onCreateView throws a NullPointerException when it sets the listener.
     */
    private static final int[] CLICKABLE_IDS = {R.id.tv_drawer_locations, R.id.tv_drawer_first_place,
            R.id.tv_drawer_radar, R.id.tv_drawer_units, R.id.tv_drawer_widget_settings, R.id.sw_drawer_lock_screen,
            R.id.sw_drawer_ongoing_notification, R.id.sw_drawer_daily_notification, R.id.sw_drawer_dark_background,
            R.id.sw_drawer_full_address, R.id.sw_drawer_news, R.id.tv_drawer_share, R.id.tv_drawer_rate,
            R.id.tv_drawer_report, R.id.tv_drawer_privacy, R.id.tv_drawer_pro_version};

    /**
     * Implemented by the host activity; onClick sends 0 for the places list and 1 for the first
     * place.
     */
    public interface DrawerCallbacks {
        void onDrawerItemSelected(int position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callbacks = (DrawerCallbacks) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        ButterKnife.bind(this, view);
        // The switches get a click listener rather than a checked-change listener, so only a
        // user's tap reaches onClick; setChecked calls from onResume or onLockChanged never call
        // back into it.
        for (int id : CLICKABLE_IDS) {
            view.findViewById(id).setOnClickListener(this);
        }
        rateItem = view.findViewById(R.id.tv_drawer_rate);
        lockSwitch = (SwitchCompat) view.findViewById(R.id.sw_drawer_lock_screen);
        ongoingSwitch = (SwitchCompat) view.findViewById(R.id.sw_drawer_ongoing_notification);
        dailySwitch = (SwitchCompat) view.findViewById(R.id.sw_drawer_daily_notification);
        darkSwitch = (SwitchCompat) view.findViewById(R.id.sw_drawer_dark_background);
        fullAddressSwitch = (SwitchCompat) view.findViewById(R.id.sw_drawer_full_address);
        newsSwitch = (SwitchCompat) view.findViewById(R.id.sw_drawer_news);
        return view;
    }

    /**
     * The toggles show the stored settings (the lock screen's dialog may have changed some).
     */
    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        lockSwitch.setChecked(AppUtils.isLockScreenEnabled(context));
        ongoingSwitch.setChecked(AppUtils.isOngoingNotificationEnabled(context));
        dailySwitch.setChecked(AppUtils.isDailyNotificationEnabled(context));
        // The dark-background flag is read straight from the same key that onClick writes, with
        // false when the key is unset.
        darkSwitch.setChecked(SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false));
        fullAddressSwitch.setChecked(AppUtils.isFullAddressEnabled(context));
        newsSwitch.setChecked(NewsSettings.isEnabled(context));
    }

    /**
     * The host calls this after the fragment's view exists; onClick depends on the static fields
     * set here to close the drawer.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        NavigationDrawerFragment.drawerLayout = drawerLayout;
        drawerView = getActivity().findViewById(fragmentId);
        mainActivity().setLockListener(this);
    }

    public void setOnLockChangedListener(OnLockChangedListener listener) {
        lockChangedListener = listener;
    }

    public void hideAutoStartWarning() {
        // Does nothing while rlAutoStartManager is null; showAutoStartWarning below follows the
        // same rule.
        if (rlAutoStartManager != null) rlAutoStartManager.setVisibility(View.GONE);
    }

    public void showAutoStartWarning() {
        if (rlAutoStartManager != null) rlAutoStartManager.setVisibility(View.VISIBLE);
    }

    /**
     * Without a network there is nothing to rate on, as on the radar screen (HIDE_RATE).
     */
    public void setNetworkError(boolean networkError) {
        // Does nothing before onCreateView has set rateItem.
        if (rateItem != null) rateItem.setVisibility(networkError ? View.GONE : View.VISIBLE);
    }

    /**
     * Re-reads the stored lock flag and pushes it into the switch, tagged as coming from the
     * drawer.
     */
    public void updateLockScreenState() {
        onLockChanged(AppUtils.isLockScreenEnabled(getContext()), "LOCK_DRAWER");
    }

    /**
     * MainActivity's lock icon or its overlay-permission result changed the lock screen.
     */
    @Override
    public void onLockChanged(boolean isChecked, String sender) {
        // Only moves the switch: setChecked does not fire onClick, so nothing is stored and no
        // service is started from here. Before onCreateView there is no switch, and the call is
        // ignored.
        if (lockSwitch != null) lockSwitch.setChecked(isChecked);
    }

    void onViewClicked() {
        AutoStartChecker.showEnableAutoStartDialog(getContext(), mainActivity().autoStartListener);
    }

    /**
     * Assumes the host is MainActivity; any other host fails with a ClassCastException on the
     * first call.
     */
    private MainActivity mainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        int id = v.getId();
        // On a switch, isChecked already holds the new state, because a compound button toggles
        // before its click listener runs. For rows, "on" is simply false.
        boolean on = v instanceof SwitchCompat && ((SwitchCompat) v).isChecked();
        // Rows close the drawer and switches leave it open; both need setUp to have filled the
        // static drawer fields.
        if (!(v instanceof SwitchCompat)) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (id == R.id.tv_drawer_locations) {
            callbacks.onDrawerItemSelected(0);
        } else if (id == R.id.tv_drawer_first_place) {
            callbacks.onDrawerItemSelected(1);
        } else if (id == R.id.tv_drawer_radar) {
            mainActivity().openRadar();
        } else if (id == R.id.tv_drawer_units) {
            // The dialog is shown through a transaction put on the back stack, so popping that
            // transaction removes it.
            UnitSettingsDialog.newInstance().show(getFragmentManager().beginTransaction().addToBackStack(null), "UnitSettingsDialog");
        } else if (id == R.id.tv_drawer_widget_settings) {
            startActivity(new Intent(context, AppWidgetSettingActivity.class));
        } else if (id == R.id.sw_drawer_lock_screen) {
            setLockScreen(context, on);
        } else if (id == R.id.sw_drawer_ongoing_notification) {
            // The flag is written first because updateNotification then rebuilds the notification
            // from the stored settings.
            SharedPreference.setBoolean(context, "KEY_ONGOING_NOTIFICATION", on);
            NotificationHelper.updateNotification(context);
            // Each switch for a background feature ends by letting MainActivity re-check its
            // auto-start warning.
            mainActivity().updateAutoStartWarning();
        } else if (id == R.id.sw_drawer_daily_notification) {
            // The daily flag is stored through PreferenceHelper as the string "true" or "false",
            // not as a boolean.
            PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", String.valueOf(on), context);
            if (on) {
                // On schedules the alarm and off cancels it, so the stored flag and the alarm stay
                // in agreement.
                NotificationScheduler.schedule(context);
            } else {
                NotificationScheduler.cancel(context);
            }
            mainActivity().updateAutoStartWarning();
        } else if (id == R.id.sw_drawer_dark_background) {
            SharedPreference.setBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", on);
            // The flag is written before the event is posted, so subscribers that read it see the
            // new value.
            EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        } else if (id == R.id.sw_drawer_full_address) {
            // Only stored; no event is posted for this setting.
            SharedPreference.setBoolean(context, "KEY_FULL_ADDRESS_NAME", on);
        } else if (id == R.id.sw_drawer_news) {
            NewsSettings.setEnabled(context, on);
            if (on) {
                // Turning news on also opens MainActivity's permission dialog; turning it off only
                // stores the flag.
                mainActivity().showNewsPermissionDialog(false);
            }
        } else if (id == R.id.tv_drawer_share) {
            AppIntents.shareApp(context);
        } else if (id == R.id.tv_drawer_rate) {
            AppIntents.openPlayStore(context);
        } else if (id == R.id.tv_drawer_report) {
            AppIntents.sendProblemReport(context);
        } else if (id == R.id.tv_drawer_privacy) {
            AppIntents.openPrivacyPolicyFetched(context);
        } else if (id == R.id.tv_drawer_pro_version) {
            mainActivity().showProVersionDialog();
        }
    }

    /**
     * As MainActivity's lock icon: on needs the overlay permission (asked for under 1102, whose
     * result MainActivity handles and reports back), then the lock screen service runs.
     */
    private void setLockScreen(Context context, boolean on) {
        // Without the overlay permission, the switch goes back to off and nothing is stored or
        // started; the tap only takes effect once the permission result comes back through
        // onLockChanged.
        if (on && !AppUtils.canDrawOverlays(context)) {
            lockSwitch.setChecked(false);
            AppUtils.requestOverlayPermission(getActivity());
            return;
        }
        // Stored before the listener is told and the service is started, so both see the new
        // value.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", on, context);
        lockChangedListener.onLockChanged(on, "LOCK_DRAWER");
        if (on) {
            Toast.makeText(context, R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
            BaseApplication.startLockScreenService(context);
        } else {
            // Off stops the screen-state service, named directly by its class.
            context.stopService(new Intent(context, CheckScreenStateService.class));
        }
        // Runs for both on and off, but not when the permission request returned early above.
        mainActivity().updateAutoStartWarning();
    }
}
