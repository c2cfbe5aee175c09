package com.milatro.softphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A row that slides its front view (the last child) left to show the view behind it (the first
 * child, e.g. a delete button). Written for this app because the swipe-reveal library is not
 * available; it keeps only what NoteAdapter and TaskAdapter use through SwipeBinder.
 */
public class SwipeRevealLayout extends FrameLayout {

    interface StateListener {
        void onStateChanged(SwipeRevealLayout layout, boolean open);
    }

    private boolean open;
    private float downX;
    private StateListener stateListener;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isOpened() {
        return open;
    }

    public void open(boolean animate) {
        setOpen(true);
    }

    public void close(boolean animate) {
        setOpen(false);
    }

    void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    private void setOpen(boolean open) {
        this.open = open;
        if (getChildCount() < 2) {
            return;
        }
        View front = getChildAt(getChildCount() - 1);
        front.setTranslationX(open ? -getChildAt(0).getWidth() : 0);
        // The view behind takes taps only while it shows.
        getChildAt(0).setVisibility(open ? VISIBLE : INVISIBLE);
        if (stateListener != null) {
            stateListener.onStateChanged(this, open);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() >= 2) {
            // Lays the view behind at the right edge, then reapplies the state to its width.
            View behind = getChildAt(0);
            int width = behind.getMeasuredWidth();
            behind.layout(right - left - width, behind.getTop(), right - left, behind.getBottom());
            View front = getChildAt(getChildCount() - 1);
            front.setTranslationX(open ? -width : 0);
            behind.setVisibility(open ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handleSwipe(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleSwipe(event) || super.onTouchEvent(event);
    }

    /** A horizontal move of a quarter of the width opens (leftwards) or closes (rightwards). */
    private boolean handleSwipe(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return false;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                if (Math.abs(dx) < getWidth() / 4f) {
                    return false;
                }
                setOpen(dx < 0);
                return true;
            default:
                return false;
        }
    }
}
