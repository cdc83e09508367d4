/*
 * ViewPager whose swiping can be turned off. When it is disabled, touch interception and touch
 * handling both return false without reaching the ViewPager logic. Scroll offsets are forwarded to
 * a single listener held by a weak reference, so the pager does not keep that listener alive. One
 * lock guards both the enabled flag and the listener.
 */
package com.obmelio.jp.bleapp.view.main.control;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

/**
 *  ViewPager whose swiping can be disabled and which reports scroll offsets to a weakly held listener.
 */
public class ControlViewPager extends ViewPager {
    public interface PageScrollListener {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
    }

    /**
     * Guards both the enabled flag and the listener reference.
     */
    private final Object lock = new Object();
    private boolean enabled = true;

    WeakReference<PageScrollListener> listener;

    public ControlViewPager(Context context) {
        super(context);
    }

    public ControlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        synchronized (lock) {
            // If the listener was never set or has been garbage collected, the scroll is not
            // reported.
            PageScrollListener l = listener != null ? listener.get() : null;
            if (l != null) {
                l.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        synchronized (lock) {
            // The && short-circuits, so the ViewPager gesture handling is skipped entirely while
            // disabled.
            return enabled && super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        synchronized (lock) {
            return enabled && super.onTouchEvent(ev);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        synchronized (lock) {
            this.enabled = enabled;
            super.setEnabled(enabled);
        }
    }

    public void setListener(PageScrollListener listener) {
        synchronized (lock) {
            // Replaces any earlier listener. Passing null stops reports, because get() then
            // returns null.
            this.listener = new WeakReference<>(listener);
        }
    }
}
