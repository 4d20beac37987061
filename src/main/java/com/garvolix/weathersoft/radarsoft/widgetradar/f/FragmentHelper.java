package com.garvolix.weathersoft.radarsoft.widgetradar.f;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentHelper {

    public static void showFragment(Fragment fragment, boolean putInBackstack, String tag,
                                    FragmentManager fragmentManager, int containerId) {
        FragmentTransaction transaction = fragmentManager.a();
        transaction.b(containerId, fragment, tag);
        if (putInBackstack) {
            transaction.addToBackStack(tag);
        } else {
            popAllBackStack(fragmentManager);
        }
        transaction.c();
    }

    public static void popAllBackStack(FragmentManager fragmentManager) {
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.c();
        }
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.a(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
