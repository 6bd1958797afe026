/*
 * Draws a 0 to 100 dial and turns touches into progress values, reported to a single listener.
 * onDraw works out the ring from the view's current size on every draw and places the arc and
 * pointer from progress. onTouchEvent turns each touch point into an angle and then a progress
 * value, stores it, redraws and notifies. setProgress uses the same field and listener but flags
 * the change as not from the user.
 */
package com.st.bluetooth.Constant;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round dial from 0 to 100: a ring, the progress arc from the top clockwise, and a pointer at
 * its end. A drag sets the progress from the touch's angle around the centre.
 */
public class CircularSeekBar extends View {

    /**
     * fromUser is true for changes from touches and false for changes from setProgress.
     */
    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circleProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleRect = new RectF();
    private final float strokeWidth;
    private int progress = 0;
    private boolean isTouchEnabled = true;
    private OnCircularSeekBarChangeListener listener;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Eight density-independent pixels in real pixels: at density 2 that is 16 px. It sizes
        // both the ring stroke and the pointer.
        strokeWidth = 8 * getResources().getDisplayMetrics().density;
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setColor(0xFFEEEEEE);
        circleProgressPaint.setStyle(Paint.Style.STROKE);
        circleProgressPaint.setStrokeWidth(strokeWidth);
        circleProgressPaint.setColor(Color.DKGRAY);
        pointerPaint.setColor(Color.DKGRAY);
        pointerHaloPaint.setColor(Color.GRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Two stroke widths come off the half size so the pointer halo, 1.5 strokes in radius,
        // stays inside the view; a 300 by 400 view at density 2 gives 150 - 32 = 118.
        float radius = Math.min(getWidth(), getHeight()) / 2f - 2 * strokeWidth;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        circleRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(circleRect, 0, 360, false, circlePaint);
        // The sweep starts at -90 degrees, the top, and grows clockwise: progress 25 sweeps 90
        // degrees, a quarter turn.
        canvas.drawArc(circleRect, -90, progress * 360 / 100f, false, circleProgressPaint);
        double angle = Math.toRadians(progress * 360 / 100f);
        // sin gives x and minus cos gives y because screen y grows downward. At progress 25 the
        // angle is 90 degrees, so the pointer sits at cx + radius, cy.
        float px = cx + (float) (radius * Math.sin(angle));
        float py = cy - (float) (radius * Math.cos(angle));
        // The halo is drawn first so the smaller pointer lands on top of it.
        canvas.drawCircle(px, py, 1.5f * strokeWidth, pointerHaloPaint);
        canvas.drawCircle(px, py, strokeWidth, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isTouchEnabled) {
            // Returning false leaves the gesture to other views and makes no listener calls.
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onStartTrackingTouch(this);
        }
        // The angle is measured clockwise from the top, so the top is 0 and a full turn is 100.
        double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
        // atan2 is negative on the left half, so 360 is added. A touch straight left of centre
        // gives -90, then 270, then progress 75; a touch just left of the top at 358.5 degrees
        // rounds 99.58 up to 100.
        progress = (int) Math.round((angle < 0 ? angle + 360 : angle) * 100 / 360);
        invalidate();
        // onProgressChanged fires for every touch event, moves included, while onStopTrackingTouch
        // fires only on ACTION_UP.
        if (listener != null) {
            listener.onProgressChanged(this, progress, true);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                listener.onStopTrackingTouch(this);
            }
        }
        return true;
    }

    public void setProgress(int progress) {
        // The value is stored and drawn as given, with no rounding or range check.
        this.progress = progress;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, false);
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setCircleProgressColor(int color) {
        circleProgressPaint.setColor(color);
        invalidate();
    }

    public void setPointerColor(int color) {
        pointerPaint.setColor(color);
        invalidate();
    }

    public void setPointerHaloColor(int color) {
        pointerHaloPaint.setColor(color);
        invalidate();
    }

    public void setIsTouchEnabled(boolean isTouchEnabled) {
        // Only touch input is affected; setProgress still moves the dial.
        this.isTouchEnabled = isTouchEnabled;
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }
}
