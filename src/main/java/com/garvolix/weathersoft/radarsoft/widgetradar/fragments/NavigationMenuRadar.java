package com.garvolix.weathersoft.radarsoft.widgetradar.fragments;

import android.support.v4.app.Fragment;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

// staging skeleton: issue 5 fills it
public class NavigationMenuRadar extends Fragment {
    LinearLayout llAutoStartManager;
    RelativeLayout rlAutoStartManager;

    void onViewClicked() {
    }
}
