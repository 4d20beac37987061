package com.garvolix.weathersoft.radarsoft.widgetradar.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garvolix.weathersoft.radarsoft.widgetradar.weather.listener.OnLockChangedListener;

// staging skeleton: issue 3 fills it
public class NavigationDrawerFragment extends Fragment {
    public static DrawerLayout drawerLayout;
    public static View drawerView;
    LinearLayout llAutoStartManager;
    RelativeLayout rlAutoStartManager;

    public interface DrawerCallbacks {
        void onDrawerItemSelected(int position);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
    }

    public void setOnLockChangedListener(OnLockChangedListener listener) {
    }

    public void hideAutoStartWarning() {
    }

    public void showAutoStartWarning() {
    }

    public void setNetworkError(boolean networkError) {
    }

    public void updateLockScreenState() {
    }

    void onViewClicked() {
    }
}
