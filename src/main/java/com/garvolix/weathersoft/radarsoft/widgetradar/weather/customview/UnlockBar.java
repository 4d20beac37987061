package com.garvolix.weathersoft.radarsoft.widgetradar.weather.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// staging skeleton: issue 7 fills it
public class UnlockBar extends View {
    public interface OnUnlockListener {
        void onUnlock();
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void reset() {
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
    }
}
