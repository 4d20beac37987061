package com.garvolix.weathersoft.radarsoft.widgetradar.weather.customview;

import android.support.v4.view.ViewPager;

import com.garvolix.weathersoft.radarsoft.widgetradar.adapter.WeatherPagerAdapter;
import com.garvolix.weathersoft.radarsoft.widgetradar.custom.CustomViewPager;
import com.garvolix.weathersoft.radarsoft.widgetradar.models.location.Address;

import java.util.ArrayList;

// staging skeleton: issue 3 fills it
public class WeatherPageChangeListener implements ViewPager.OnPageChangeListener {
    public WeatherPageChangeListener(CustomViewPager viewPager, WeatherPagerAdapter adapter, ArrayList<Address> addresses) {
    }

    public void setPageChangeListener(ViewPager.OnPageChangeListener listener) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
