package com.garvolix.weathersoft.radarsoft.widgetradar.weather.indicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

// staging skeleton: issue 3 fills it
public class CirclePageIndicator extends View {
    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
    }

    public void setRadius(float radius) {
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    }
}
