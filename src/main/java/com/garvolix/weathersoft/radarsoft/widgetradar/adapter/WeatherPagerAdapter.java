package com.garvolix.weathersoft.radarsoft.widgetradar.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;

import java.util.ArrayList;

// staging skeleton: issue 3 fills it
public class WeatherPagerAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<Address> addresses;

    public WeatherPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;
    }

    @Override
    public Fragment getItem(int position) {
        return new Fragment();
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    public void refreshPage(int position) {
    }

    public void onPageResumed(int position) {
    }

    public void onPageSelected(int position) {
    }

    public void loadPage(int position) {
    }

    public void setNetworkError(boolean networkError) {
    }

    public int getRealPosition(int position) {
        return position;
    }
}
