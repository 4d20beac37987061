package com.garvolix.weathersoft.radarsoft.widgetradar.custom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

// staging skeleton: issue 8 fills it
public class BlurDrawable extends Drawable {
    public BlurDrawable(Bitmap bitmap) {
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        return null;
    }

    public void setRadius(float radius) {
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
