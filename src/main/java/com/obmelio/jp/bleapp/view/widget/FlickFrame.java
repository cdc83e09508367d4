/*
 * Detects single-direction flick gestures over a FrameLayout and calls a callback, taking the
 * touch stream away from child views once a flick is recognised. A down event records the start
 * point and arms the gesture. Move, up and outside events then go through handleFlick, which
 * compares the current point with that start point against the threshold. onInterceptTouchEvent
 * and onTouchEvent share the start point and the flicking flag, and onTouchEvent relies on the
 * start point stored by onInterceptTouchEvent for the same down. Only one direction listener is
 * held at a time.
 */
package com.obmelio.jp.bleapp.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class FlickFrame extends FrameLayout {


    /**
     * Each direction has its own single-method interface, so the setListener overload that is
     * called decides which direction is watched.
     */
    public interface DownListener {
        void onFlick();
    }

    public interface LeftListener {
        void onFlick();
    }

    public interface RightListener {
        void onFlick();
    }

    public interface UpListener {
        void onFlick();
    }


    private UpListener upListener;
    private DownListener downListener;
    private LeftListener leftListener;
    private RightListener rightListener;
    /**
     * Minimum movement in pixels, compared strictly; setDistance never lets it drop below 10.
     */
    private float threshold = 10f; //default
    private float startX, startY;
    /**
     * True from the down until a flick fires or the gesture ends; clearing it on firing stops
     * later moves in the same gesture from firing again.
     */
    boolean flicking;
    private boolean disabled = false;

    public FlickFrame(Context context) {
        super(context);
    }

    public FlickFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlickFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Returns true only when a listener was called. With threshold 10 and start (100,100), a point
     * at (100,85) is an up flick. When movement goes against the watched direction on its axis,
     * the start point is dragged along instead. With only a down listener, moving to y=80 sets
     * startY to 80, so a later y=95 fires (80+10<95) even though it is above the original 100.
     */
    private boolean handleFlick(MotionEvent event) {
        if (flicking) {
            float x = event.getX();
            float y = event.getY();

            // 上フリック
            if (startY > y + threshold) {
                if (upListener != null) {
                    flicking = false;
                    upListener.onFlick();
                    return true;
                }
                // Reset reference point
                if (downListener != null) {
                    startY = y;
                }
            }

            // 下フリック
            if (startY + threshold < y) {
                if (downListener != null) {
                    flicking = false;
                    downListener.onFlick();
                    return true;
                }
                // Reset reference point
                if (upListener != null) {
                    startY = y;
                }
            }

            // 左フリック
            if (startX > x + threshold) {
                if (leftListener != null) {
                    flicking = false;
                    leftListener.onFlick();
                    return true;
                }
                // Reset reference point
                if (rightListener != null) {
                    startX = x;
                }
            }

            // 右フリック
            if (startX + threshold < x) {
                if (rightListener != null) {
                    flicking = false;
                    rightListener.onFlick();
                    return true;
                }
                // Reset reference point
                if (leftListener != null) {
                    startX = x;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (disabled) {
            return super.onInterceptTouchEvent(event);
        }
        boolean handled = false;
        switch (event.getAction()) {
            // Records the start point and arms the gesture without consuming the down, so children
            // still receive it.
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                flicking = true;
                break;
            case MotionEvent.ACTION_UP:
                handled = handleFlick(event);
                flicking = false;
                break;
            case MotionEvent.ACTION_MOVE:
                handled = handleFlick(event);
                break;
            case MotionEvent.ACTION_OUTSIDE:
                handled = handleFlick(event);
                flicking = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            // getAction() includes pointer index bits, so a second finger's pointer actions land
            // here and end the gesture.
            default:
                flicking = false;
                break;
        }
        // Returning true steals the gesture from the child that had it: the child gets a cancel
        // and later events go to onTouchEvent.
        if (handled || super.onInterceptTouchEvent(event)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (disabled) {
            return super.onTouchEvent(event);
        }
        boolean handled = false;
        switch (event.getAction()) {
            // Claims the down when no child did, so this view keeps receiving the moves; the start
            // point was already stored by onInterceptTouchEvent for the same down.
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                handled = handleFlick(event);
                flicking = false;
                break;
            case MotionEvent.ACTION_MOVE:
                handled = handleFlick(event);
                break;
            case MotionEvent.ACTION_OUTSIDE:
                handled = handleFlick(event);
                flicking = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            default:
                flicking = false;
                break;
        }
        if (handled || super.onTouchEvent(event)) {
            return true;
        }
        return false;
    }

    /* Setter */
    public void setDisable(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Values of 10 or less become 10; for example 4 gives 10 and 25 stays 25.
     */
    public void setDistance(float threshold) {
        if (threshold > 10f) {
            this.threshold = threshold;
        } else {
            this.threshold = 10f;
        }
    }

    /**
     * Every overload clears the other three listeners, so only the last direction registered is
     * watched; passing null leaves none.
     */
    public void setListener(DownListener listener) {
        this.upListener = null;
        this.downListener = listener;
        this.leftListener = null;
        this.rightListener = null;
    }

    public void setListener(LeftListener listener) {
        this.upListener = null;
        this.downListener = null;
        this.leftListener = listener;
        this.rightListener = null;
    }

    public void setListener(RightListener listener) {
        this.upListener = null;
        this.downListener = null;
        this.leftListener = null;
        this.rightListener = listener;
    }

    public void setListener(UpListener listener) {
        this.upListener = listener;
        this.downListener = null;
        this.leftListener = null;
        this.rightListener = null;
    }
}
