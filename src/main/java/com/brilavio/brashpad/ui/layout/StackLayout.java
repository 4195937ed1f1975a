/*
 * Shows one child at a time and animates switches between children. The layout's height eases from
 * its old height to the new child's height while the incoming and outgoing children slide
 * vertically past each other. A ValueAnimator running from 0 to 1 calls requestLayout on each
 * frame, so onMeasure interpolates the height and onLayout places both views from the animated
 * fraction. The outgoing view stays visible during the switch and is hidden in the first measure
 * pass after the animator stops. The add and remove overrides keep activeChild on the same child
 * or a neighbour, and clear animFromView when that view is removed.
 */
package com.brilavio.brashpad.ui.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;

public class StackLayout extends ViewGroup {
    private static final int DIR_UP = -1;
    private static final int DIR_DOWN = 1;
    /**
     * Index of the shown child, and 0 when there are no children.
     */
    private int activeChild;
    private int animDir;
    /**
     * Own height when the switch began, which is where the height interpolation starts.
     */
    private int animSizeFrom;
    /**
     * Outgoing child that stays visible while it slides out, or null when no switch is pending.
     */
    private View animFromView;
    private ValueAnimator anim;


    public StackLayout(Context context) {
        super(context);
        init(context);
    }

    public StackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void init(Context context) {
        int animDur = context.getResources().getInteger(android.R.integer.config_shortAnimTime);

        anim = new ValueAnimator();
        anim.setInterpolator(new DecelerateInterpolator(1));
        anim.setDuration(animDur);
        anim.setFloatValues(0, 1);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
                requestLayout();
            }
        });
    }

    @Override
    public void addView(@NonNull View child, int index, LayoutParams params) {
        super.addView(child, index, params);

        // Only the first child starts visible; later children stay hidden until they are made
        // active.
        if (getChildCount() == 1) {
            child.setVisibility(VISIBLE);
        } else {
            child.setVisibility(GONE);
        }

        // Inserting at or before the active index shifts it, so the same view stays active. Index
        // -1 appends and changes nothing, and so does the first child.
        if (index >= 0 && activeChild >= index && getChildCount() > 1) {
            activeChild++;
        }
    }

    private void setActiveChildHelper(int newChild) {
        // Cancelling first means an interrupted switch starts from the current, partly animated
        // height. A higher target index gives DIR_DOWN.
        anim.cancel();
        animDir = newChild > activeChild ? DIR_DOWN : DIR_UP;
        animFromView = getChildAt(activeChild);
        animSizeFrom = getHeight();
        int n = getChildCount();
        // The old active child stays visible so it can slide out. Every other child is hidden,
        // including the outgoing view of an interrupted switch.
        for (int i = 0; i < n; i++) {
            if (i == newChild) {
                getChildAt(i).setVisibility(VISIBLE);
            } else if (i != activeChild) {
                getChildAt(i).setVisibility(GONE);
            }
        }
        activeChild = newChild;
        anim.start();
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        // Stops any switch and resets state, so the next child added becomes index 0.
        anim.cancel();
        activeChild = 0;
        animFromView = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Once the animator has stopped, the outgoing view is hidden for good.
        if (!anim.isStarted() && animFromView != null) {
            animFromView.setVisibility(GONE);
            animFromView = null;
        }

        // An unspecified height lets each child report its full natural height.
        measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        int myWidth = getSuggestedMinimumWidth();
        int myHeight = getSuggestedMinimumHeight();

        if (getChildCount() > 0) {
            View activeView = getActiveView();
            if (anim.isStarted()) {
                // Example: going from 300 to a 100px child at fraction 0.5 gives 300 + (−200)·0.5
                // = 200.
                myHeight = (int) (animSizeFrom +
                    (activeView.getMeasuredHeight() - animSizeFrom) * (Float) anim.getAnimatedValue());
            } else {
                myHeight = activeView.getMeasuredHeight();
            }
        }

        // The offered width is used whenever it is larger than the minimum, so the layout fills
        // the width it is given.
        if (MeasureSpec.getSize(widthMeasureSpec) > myWidth) {
            myWidth = MeasureSpec.getSize(widthMeasureSpec);
        }

        setMeasuredDimension(
            resolveSizeAndState(myWidth, widthMeasureSpec, 0),
            resolveSizeAndState(myHeight, heightMeasureSpec, 0));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (getChildCount() == 0) {
            return;
        }

        View activeView = getActiveView();

        int activeChildY = 0;
        if (anim.isStarted()) {
            // For a higher index, the new child slides down from above: y runs from −height to 0
            // (height 200 at fraction 0.25 gives −150), and the outgoing view sits right below it.
            // For a lower index, the new child rises from the old bottom edge to 0, and the
            // outgoing view sits right above it.
            if (animDir == DIR_DOWN) {
                float activeHeight = activeView.getMeasuredHeight();
                activeChildY = (int) (activeHeight * (Float) anim.getAnimatedValue() - activeView.getMeasuredHeight());
            } else {
                activeChildY = (int) (animSizeFrom - animSizeFrom * (Float) anim.getAnimatedValue());
            }
        }

        if (animFromView != null) {
            int animFromY = activeChildY;
            if (animDir == DIR_DOWN) {
                animFromY += activeView.getMeasuredHeight();
            } else {
                animFromY += -animFromView.getMeasuredHeight();
            }

            animFromView.layout(
                0, animFromY,
                animFromView.getMeasuredWidth(),
                animFromY + animFromView.getMeasuredHeight());
        }

        activeView.layout(
            0, activeChildY,
            activeView.getMeasuredWidth(),
            activeChildY + activeView.getMeasuredHeight());
    }

    @Override
    public void removeView(@NonNull View view) {
        int idx = indexOfChild(view);
        if (idx >= 0) {
            removeViewAt(idx);
        }
    }

    @Override
    public void removeViewAt(int index) {
        // Cleared before removal so the removed view is not hidden or laid out later.
        if (getChildAt(index) == animFromView) {
            animFromView = null;
        }
        super.removeViewAt(index);
        int childCount = getChildCount();
        if (childCount == 0) {
            activeChild = 0;
        } else if (activeChild > index) {
            activeChild--;
        } else if (activeChild == index) {
            // The child that took its place, or the new last one, shows at once.
            activeChild = Math.min(activeChild, childCount - 1);
            showActiveChild();
        }
    }

    @Override
    public void removeViewInLayout(@NonNull View view) {
        // Routed through removeView so the active index and the outgoing view are updated.
        removeView(view);
    }

    @Override
    public void removeViews(int start, int count) {
        // The scan runs before the views are removed, while the indices still match.
        for (int i = start; i < start + count; i++) {
            if (getChildAt(i) == animFromView) {
                animFromView = null;
                break;
            }
        }
        super.removeViews(start, count);
        if (getChildCount() == 0) {
            activeChild = 0;
        } else if (activeChild >= start + count) {
            activeChild -= count;
        } else if (activeChild >= start) {
            activeChild = Math.min(start, getChildCount() - 1);
            showActiveChild();
        }
    }

    private void showActiveChild() {
        // A running switch must not hide it when it ends.
        if (getActiveView() == animFromView) {
            animFromView = null;
        }
        getActiveView().setVisibility(VISIBLE);
    }

    @Override
    public void removeViewsInLayout(int start, int count) {
        // Routed through removeViews for the same index bookkeeping.
        removeViews(start, count);
    }

    public View getActiveView() {
        return getChildAt(activeChild);
    }

    public int getActiveChild() {
        return activeChild;
    }

    public void setActiveChild(int child) {
        if (child == activeChild) {
            return;
        }
        if (child < 0 || child >= getChildCount()) {
            throw new IndexOutOfBoundsException();
        }
        // Focus is checked before the switch because the focused child may be hidden by it. Focus
        // is then requested again with FOCUS_DOWN.
        boolean hasFocus = getFocusedChild() != null;
        setActiveChildHelper(child);
        if (hasFocus) requestFocus(FOCUS_DOWN);
    }

    @Override
    public int getBaseline() {
        // getChildAt returns null when there are no children, and then the base baseline is used.
        return getActiveView() != null ? getActiveView().getBaseline() : super.getBaseline();
    }

    @Override
    public void onInitializeAccessibilityEvent(@NonNull AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(StackLayout.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(@NonNull AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(StackLayout.class.getName());
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Every touch that reaches the layout is consumed, so none passes to views behind it.
        return true;
    }
}
