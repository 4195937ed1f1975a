/*
 * Reads the FlowLayout orientation, debug-draw flag, default weight and gravity from XML
 * attributes and stores them through setters that normalize each value. The TypedArray is recycled
 * in a finally block even when a read throws.
 */
package com.brilavio.brashpad.ui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;

import com.brilavio.brashpad.R;

/**
 * Layout settings read from the FlowLayout XML attributes.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
class LayoutConfiguration {
    private int orientation = 0;
    private boolean debugDraw = false;
    private float weightDefault = 0;
    private int gravity = Gravity.START | Gravity.TOP;

    public LayoutConfiguration(Context context, AttributeSet attributeSet) {
        TypedArray arr = context.obtainStyledAttributes(attributeSet, R.styleable.FlowLayout);
        try {
            setOrientation(arr.getInteger(R.styleable.FlowLayout_android_orientation, 0));
            setDebugDraw(arr.getBoolean(R.styleable.FlowLayout_debugDraw, false));
            setWeightDefault(arr.getFloat(R.styleable.FlowLayout_weightDefault, 0));
            // NO_GRAVITY as the default lets setGravity fill in START and TOP.
            setGravity(arr.getInteger(R.styleable.FlowLayout_android_gravity, Gravity.NO_GRAVITY));
        } finally {
            arr.recycle();
        }
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        // Only 1 (vertical) is kept; everything else becomes 0 (horizontal)
        if (orientation == 1) {
            this.orientation = orientation;
        } else {
            this.orientation = 0;
        }
    }

    public boolean isDebugDraw() {
        return debugDraw;
    }

    public void setDebugDraw(boolean debugDraw) {
        this.debugDraw = debugDraw;
    }

    public float getWeightDefault() {
        return weightDefault;
    }

    public void setWeightDefault(float weightDefault) {
        // Negative default weights are stored as 0.
        this.weightDefault = Math.max(0, weightDefault);
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        // Each axis that has no gravity is filled separately: CENTER_VERTICAL alone gains START,
        // and NO_GRAVITY becomes START|TOP.
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.NO_GRAVITY) {
            gravity |= Gravity.START;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.NO_GRAVITY) {
            gravity |= Gravity.TOP;
        }
        this.gravity = gravity;
    }
}
