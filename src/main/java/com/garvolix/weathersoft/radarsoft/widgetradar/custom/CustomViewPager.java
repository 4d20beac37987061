/*
 * A plain ViewPager subclass that adds only the constructor layout inflation needs, so it behaves
 * exactly as ViewPager.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The main screen's pager of places.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
