/*
 * Builds the radar screen's drawer, which has two rows. One goes back to MainActivity with its
 * drawer opened; the other is an auto-start row, shown only when AutoStartChecker says the device
 * needs it. The views are bound with ButterKnife in onCreateView and released in onDestroyView.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.activities.radar.RadarActivity;
import com.garvolix.weathersoft.radarsoft.widgetradar.f.AutoStartChecker;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.Event;

import org.greenrobot.eventbus.EventBus;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * The radar screen's drawer: back to the main menu, and the auto-start row on phones that need it.
 */
public class NavigationMenuRadar extends Fragment {
    LinearLayout llAutoStartManager;
    RelativeLayout rlAutoStartManager;

    /**
     * Released in onDestroyView, so the bound views are not held after the view is gone.
     */
    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_menu_radar, container, false);
        unbinder = ButterKnife.bind(this, view);
        view.findViewById(R.id.tv_main_menu_radar).setOnClickListener(v -> openMainMenu());
        // Decided once each time the view is created; the dialog's callback in onViewClicked can
        // hide it later.
        rlAutoStartManager.setVisibility(AutoStartChecker.shouldShowEnableAutoStart(getContext())
                ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * MainActivity opens its drawer on OPEN_NAV_MENU; the radar screen goes back to it.
     */
    private void openMainMenu() {
        // The event goes out before returnToMain; the host must be a RadarActivity, or the cast on
        // the next line fails.
        EventBus.getDefault().post(Event.OPEN_NAV_MENU);
        ((RadarActivity) getActivity()).returnToMain();
    }

    void onViewClicked() {
        AutoStartChecker.showEnableAutoStartDialog(getContext(), (dialog, which) -> {
            // Once the user answers the dialog, the row is hidden and CHECK_AUTO_START_MANAGER is
            // posted for its subscribers.
            rlAutoStartManager.setVisibility(View.GONE);
            EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
        });
    }
}
