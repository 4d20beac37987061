/*
 * Replaces the fragment in a container. When putInBackstack is false, the back stack is emptied
 * first, so the new fragment becomes the root with nothing behind it.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.f;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentHelper {

    public static void showFragment(Fragment fragment, boolean putInBackstack, String tag,
                                    FragmentManager fragmentManager, int containerId) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerId, fragment, tag);
        if (putInBackstack) {
            transaction.addToBackStack(tag);
        } else {
            // Runs synchronously before commit, so the replace is applied after the old entries
            // are gone.
            popAllBackStack(fragmentManager);
        }
        transaction.commit();
    }

    public static void popAllBackStack(FragmentManager fragmentManager) {
        // The count is read again each pass while i grows, so this loop pops only about half. With
        // 4 entries: pop to 3 at i=0, pop to 2 at i=1, then it stops at i=2 with 2 left.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStackImmediate();
        }
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Clears whatever the loop left, including the bottom entry. This pop is asynchronous,
            // unlike the immediate pops above.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
