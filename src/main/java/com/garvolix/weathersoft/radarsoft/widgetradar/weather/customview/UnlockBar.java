/*
 * Draws a rounded track with a centred label and a round knob, and turns a sideways drag of the
 * knob into an unlock. A touch-down on the knob starts the drag, and each move sets knobX, clamped
 * to the track. On release the knob either snaps to the end and the listener is called, or the
 * knob animates back to zero over 200 ms. reset stops any running spring-back and puts the knob at
 * the start; touch-down calls it so that a new drag never fights the animation.
 */
package com.garvolix.weathersoft.radarsoft.widgetradar.weather.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garvolix.weathersoft.radarsoft.widgetradar.R;

/**
 * Slide to unlock: the knob is dragged along the track; let go at the end it unlocks, let go
 * before the end it springs back to the start.
 */
public class UnlockBar extends View {
    public interface OnUnlockListener {
        void onUnlock();
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final String label;
    private OnUnlockListener listener;
    /**
     * The running spring-back, kept so reset can cancel it; it stays null until the first release
     * short of the end.
     */
    private ValueAnimator springBack;
    // knob offset from the start of the track, in pixels
    private float knobX;
    /**
     * The x of the touch-down. reset has just put the knob at zero, so a move's x minus this value
     * is the knob's new offset.
     */
    private float touchOffset;
    private boolean dragging;

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(getResources().getColor(R.color.lock_unlock_track));
        knobPaint.setColor(getResources().getColor(R.color.lock_unlock_knob));
        textPaint.setColor(getResources().getColor(R.color.lock_text));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        label = context.getString(R.string.txt_slide_to_unlock);
    }

    public void reset() {
        if (springBack != null) {
            springBack.cancel();
        }
        dragging = false;
        knobX = 0;
        invalidate();
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.listener = listener;
    }

    /**
     * The knob's box is square and as tall as the view, so its width equals the view's height.
     */
    private float knobSize() {
        return getHeight();
    }

    /**
     * Clamped at zero so a view narrower than it is tall still gives a valid range. Example: 300
     * px wide and 60 px tall gives 240.
     */
    private float maxKnobX() {
        return Math.max(0, getWidth() - knobSize());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        track.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(track, radius, radius, trackPaint);
        // Centres the text vertically: ascent is negative, so subtracting half of descent plus
        // ascent moves the baseline below the middle by the right amount.
        canvas.drawText(label, getWidth() / 2f, radius - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        // The circle is drawn at 85% of the half height, so a rim of track shows around the knob.
        canvas.drawCircle(knobX + radius, radius, radius * 0.85f, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // only a touch on the knob starts a slide
                if (event.getX() < knobX || event.getX() > knobX + knobSize()) {
                    // Returning false on a down event leaves the whole gesture to the parent, so
                    // no move or up event of it comes back here.
                    return false;
                }
                // If a spring-back is still running, the knob jumps to zero here, and the slide is
                // measured from there.
                reset();
                dragging = true;
                touchOffset = event.getX();
                // the slide is the bar's: the pager around it must not take the drag
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Clamped to the range from 0 to maxKnobX.
                    knobX = Math.max(0, Math.min(maxKnobX(), event.getX() - touchOffset));
                    invalidate();
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                // the last few pixels count as the end
                if (event.getActionMasked() == MotionEvent.ACTION_UP && knobX >= maxKnobX() - knobSize() / 4) {
                    knobX = maxKnobX();
                    invalidate();
                    if (listener != null) {
                        listener.onUnlock();
                    }
                } else {
                    // Runs from wherever the knob was let go down to zero, and each frame writes
                    // knobX and redraws.
                    springBack = ValueAnimator.ofFloat(knobX, 0);
                    springBack.setDuration(200);
                    springBack.addUpdateListener(animation -> {
                        knobX = (float) animation.getAnimatedValue();
                        invalidate();
                    });
                    springBack.start();
                }
                return true;
            default:
                return false;
        }
    }
}
