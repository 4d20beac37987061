/*
 * Draws its bitmap blurred with a separable box blur. draw reads the pixels, blurs each row into a
 * second buffer and then each column back into the first, and draws the result into the bounds, or
 * into the canvas clip when the bounds are empty. The whole blur is redone on every draw.
 * setRadius sets the window; radius 0 leaves every pixel unchanged, since each window is one
 * pixel.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.custom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

/**
 * A bitmap drawn blurred (a box blur across, then down). It replaces what is under it, so it may
 * be drawn onto its own bitmap.
 */
public class BlurDrawable extends Drawable {
    private final Bitmap bitmap;
    /**
     * FILTER_BITMAP_FLAG smooths scaling when the bounds differ from the bitmap's size.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int radius;

    public BlurDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    /**
     * A new mutable bitmap with the drawable drawn on it, at its own size or 100 x 100 when it
     * has none.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 100;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 100;
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return output;
    }

    public void setRadius(float radius) {
        // Rounded to whole pixels, e.g. 2.5 becomes 3 and 2.4 becomes 2.
        this.radius = Math.round(radius);
    }

    @Override
    public void draw(Canvas canvas) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] across = new int[pixels.length];
        // Rows: a line has width pixels one apart, and lines start width apart. Columns: height
        // pixels width apart, lines one apart. The column pass reads the row result, so the two
        // passes together blur in both directions.
        blur(pixels, across, width, height, 1, width);
        blur(across, pixels, height, width, width, 1);
        Bitmap blurred = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(blurred, null, getBounds().isEmpty() ? canvas.getClipBounds() : getBounds(), paint);
    }

    /**
     * Each pixel of each line becomes the mean of the pixels within the radius on that line (edges
     * repeated). step: from one pixel of a line to the next; lineStep: from one line to the next.
     */
    private void blur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        // Capping at length - 1 bounds the window, e.g. radius 10 on a 4-pixel line becomes 3.
        int r = Math.min(radius, length - 1);
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, red = 0, green = 0, blue = 0;
                for (int k = i - r; k <= i + r; k++) {
                    // Positions past a line's ends read the end pixel, so edges weigh more; with r
                    // = 1 the first pixel p0 becomes (p0 + p0 + p1) / 3.
                    int pixel = in[start + Math.max(0, Math.min(length - 1, k)) * step];
                    // The unsigned shift reads alpha without sign extension; the other channels
                    // are masked, so the signed shift is harmless there.
                    a += pixel >>> 24;
                    red += (pixel >> 16) & 0xFF;
                    green += (pixel >> 8) & 0xFF;
                    blue += pixel & 0xFF;
                }
                // Integer division rounds each channel down; e.g. r = 2 averages 5 pixels, and
                // sums of 0, 0, 255, 255, 255 give 153.
                int n = 2 * r + 1;
                out[start + i * step] = (a / n) << 24 | (red / n) << 16 | (green / n) << 8 | blue / n;
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, since the blurred alpha may fall below full.
        return PixelFormat.TRANSLUCENT;
    }
}
