/*
 * Feeds the place pager: getItem builds a WeatherPageFragment for the address at the real
 * position, and instantiateItem and destroyItem keep a map of live pages by pager position. The
 * refresh, load and network-error calls work only on pages in that map; a page not yet built is
 * skipped. The network-error flag is both stored for pages built later and pushed to the live
 * ones.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.garvolix.weathersoft.radarsoft.widgetradar.fragments.WeatherPageFragment;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;

import java.util.ArrayList;

/**
 * One page per address. With more than one address the pager loops: position 0 repeats the last
 * address and the position after the last repeats the first, so page 1 shows address 0
 * (WeatherPageChangeListener leaves the two copies when a scroll ends).
 */
public class WeatherPagerAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<Address> addresses;
    /**
     * Keyed by pager position, not address index, so the two loop copies are separate entries.
     */
    private final SparseArray<WeatherPageFragment> pages = new SparseArray<>();
    private boolean networkError;

    public WeatherPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;
    }

    @Override
    public Fragment getItem(int position) {
        WeatherPageFragment page = new WeatherPageFragment();
        page.address = addresses.get(getRealPosition(position));
        page.networkError = networkError;
        return page;
    }

    @Override
    public int getCount() {
        // E.g. 3 addresses give 5 pages, with copies of the last and first at 0 and 4; a single
        // address or none gets no copies.
        return addresses.size() > 1 ? addresses.size() + 2 : addresses.size();
    }

    public int getRealCount() {
        return addresses.size();
    }

    /**
     * Pages are built again after the address list changed, so each shows the address now at
     * its position.
     */
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE for every page makes notifyDataSetChanged rebuild them all, creating new
        // fragments each time.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        WeatherPageFragment page = (WeatherPageFragment) super.instantiateItem(container, position);
        pages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the entry only if it still holds this fragment, so a page already rebuilt at
        // this position is not dropped.
        if (pages.get(position) == object) {
            pages.remove(position);
        }
        super.destroyItem(container, position, object);
    }

    /**
     * Shows again what the page holds (units, banner).
     */
    public void refreshPage(int position) {
        WeatherPageFragment page = pages.get(position);
        if (page != null) {
            page.showWeather();
        }
    }

    public void onPageResumed(int position) {
        loadPage(position);
    }

    public void onPageSelected(int position) {
        loadPage(position);
    }

    /**
     * A page not built yet loads itself once it is the pager's current page.
     */
    public void loadPage(int position) {
        WeatherPageFragment page = pages.get(position);
        if (page != null) {
            page.load();
        }
    }

    public void setNetworkError(boolean networkError) {
        this.networkError = networkError;
        for (int i = 0; i < pages.size(); i++) {
            pages.valueAt(i).setNetworkError(networkError);
        }
    }

    public int getRealPosition(int position) {
        int count = addresses.size();
        // One address or none needs no shift; with none, getCount is 0 and no page is built.
        if (count <= 1) {
            return 0;
        }
        // Shifts back by one and wraps; the second modulo keeps a negative remainder positive.
        // With 3 addresses: 0 gives 2, 1 gives 0, 3 gives 2, 4 gives 0.
        return ((position - 1) % count + count) % count;
    }
}
