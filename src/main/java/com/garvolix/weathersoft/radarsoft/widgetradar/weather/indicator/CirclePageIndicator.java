/*
 * Draws a row of evenly spaced dots, centred in the view, with one dot per page and the current
 * page's dot filled. setViewPager makes this view the pager's page-change listener and an observer
 * of the pager's adapter. Page selections and adapter data changes therefore both trigger a
 * redraw, and all three page events are passed on to the listener set with
 * setOnPageChangeListener. For a WeatherPagerAdapter, the count and position come from its real
 * count and real position, so extra pages it holds get no dots.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.indicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;
import com.garvolix.weathersoft.radarsoft.widgetradar.adapter.WeatherPagerAdapter;

/**
 * One dot per place, the current one filled; it listens to the pager and passes every event on.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private float radius;
    /**
     * Redraws when the adapter's data changes, so the number of dots follows added or removed
     * pages.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidate();
        }
    };

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp converted to pixels for the default dot radius.
        radius = 4 * getResources().getDisplayMetrics().density;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Replaces whatever page-change listener the pager had; other code that needs page events
        // must register through this view instead.
        viewPager.setOnPageChangeListener(this);
        // The pager must already have its adapter when this is called for data changes to be
        // observed.
        if (viewPager.getAdapter() != null) {
            viewPager.getAdapter().registerDataSetObserver(observer);
        }
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before setViewPager or while the pager has no adapter.
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        int current = viewPager.getCurrentItem();
        if (adapter instanceof WeatherPagerAdapter) {
            count = ((WeatherPagerAdapter) adapter).getRealCount();
            current = ((WeatherPagerAdapter) adapter).getRealPosition(current);
        }
        // Example: a 4 px radius gives a 12 px gap, and 3 dots in a 100 px view start at (100 -
        // 24) / 2 = 38, so the centres fall at 38, 50 and 62.
        float gap = radius * 3;
        float x = (getWidth() - gap * (count - 1)) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(ContextCompat.getColor(getContext(),
                    i == current ? R.color.indicator_selected : R.color.indicator_normal));
            canvas.drawCircle(x + i * gap, getHeight() / 2f, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Redraws before forwarding, so the filled dot moves on every selection.
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
