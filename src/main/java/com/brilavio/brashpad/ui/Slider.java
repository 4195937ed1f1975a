/*
 * Horizontal slider drawn as a faint track, a white filled part and a round thumb, holding an
 * integer value up to a maximum that is 100 by default. Touch DOWN and MOVE events map the
 * finger's x onto the value, redraw, and call the listener only when the value changed; setValue
 * and setMax redraw without calling it. onDraw, onTouchEvent and onMeasure all use the same 15dp
 * inset, so drawing and touch mapping agree.
 */
package com.brilavio.brashpad.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Slider extends View {

    public interface OnValueChangeListener {
        void onValueChange(Slider slider);
    }

    private int value;
    private int max;
    private Paint paint;
    private float pxInDP;
    private float padding;
    private OnValueChangeListener onValueChangeListener;

    public Slider(Context context) {
        super(context);
        init();
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Density turns dp into pixels. The thumb radius is half the padding, so at 0 or max the
        // thumb stays inside the view.
        pxInDP = getResources().getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(3 * pxInDP);
        padding = 15 * pxInDP;
        max = 100;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int newValue) {
        value = Math.min(max, newValue);
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int newMax) {
        if (newMax < 1) {
            throw new IllegalArgumentException("Max cannot be less than 1");
        }
        max = newMax;
        value = Math.min(max, value);
        invalidate();
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        onValueChangeListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();

        paint.setStyle(Paint.Style.STROKE);

        paint.setColor(Color.argb(80, 255, 255, 255));
        canvas.drawLine(padding, h / 2, w - padding, h / 2, paint);

        paint.setColor(Color.WHITE);
        // Example: width 230px and padding 15 give a 200px track, and value 25 of 100 ends the
        // fill at 15 + 200·0.25 = 65.
        canvas.drawLine(padding, h / 2, padding + (w - padding * 2) * ((float) value / max), h / 2, paint);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(
            padding + (w - padding * 2) * ((float) value / max), h / 2, padding / 2, paint);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        boolean consumed = false;
        int oldValue = value;
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // This reverses the drawing formula: x 115 in that 230px view gives (100/200)·100
                // = 50. Touches outside the track are clamped to 0 or max on the next line.
                value = Math.round((x - padding) / (getWidth() - padding * 2) * max);
                value = Math.min(max, Math.max(0, value));
                if (value != oldValue) {
                    invalidate();
                    if (onValueChangeListener != null) {
                        onValueChangeListener.onValueChange(this);
                    }
                }
                consumed = true;
                break;
        }
        return consumed;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default height is at least three paddings (45dp), enough for the thumb.
        setMeasuredDimension(
            getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
            getDefaultSize(Math.max(getSuggestedMinimumHeight(), Math.round(padding * 3)), heightMeasureSpec));
    }
}
