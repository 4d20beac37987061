/*
 * Wraps the pager's page-change callbacks to make the list of places loop. With more than one
 * place, each end holds a copy: position 0 stands for the last place and position count+1 for the
 * first. When a scroll comes to rest on a copy, the pager jumps without animation to the page it
 * copies. Selections of copies are not forwarded, so the forwarded listener sees only positions 1
 * to count. With one place nothing is remapped.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.customview;

import android.support.v4.view.ViewPager;

import com.garvolix.weathersoft.radarsoft.widgetradar.adapter.WeatherPagerAdapter;
import com.garvolix.weathersoft.radarsoft.widgetradar.custom.CustomViewPager;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;

import java.util.ArrayList;

/**
 * Makes the pager loop: when a scroll ends on one of the adapter's two copies, it moves to the
 * page it copies. Only real pages' selections reach the forwarded listener.
 */
public class WeatherPageChangeListener implements ViewPager.OnPageChangeListener {
    private final CustomViewPager viewPager;
    private final ArrayList<Address> addresses;
    private ViewPager.OnPageChangeListener listener;

    public WeatherPageChangeListener(CustomViewPager viewPager, WeatherPagerAdapter adapter, ArrayList<Address> addresses) {
        this.viewPager = viewPager;
        this.addresses = addresses;
    }

    public void setPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        int count = addresses.size();
        // Example with 3 places: positions 0 and 4 are copies, and 1 to 3 are real.
        boolean copy = count > 1 && (position == 0 || position == count + 1);
        if (listener != null && !copy) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int count = addresses.size();
        // The jump happens only once the scroll is idle, so it is not seen mid-swipe; the scroll
        // state is still forwarded afterwards.
        if (state == ViewPager.SCROLL_STATE_IDLE && count > 1) {
            if (viewPager.getCurrentItem() == 0) {
                viewPager.setCurrentItem(count, false);
            } else if (viewPager.getCurrentItem() == count + 1) {
                viewPager.setCurrentItem(1, false);
            }
        }
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
