/*
 * Shows one feature tip at a time, in the order TipHandle.show was called. Each handle wraps a
 * TipEntry that holds a feature and a weakly held FrameLayout. show queues the entry, marking it
 * active if AppServices still has that tip enabled; dismiss removes it. Nothing appears until
 * pendingCount drops from 1 to 0 on the first show; after that showNextTip picks the first queued
 * active entry whenever no tip is on screen. A closing tip's callback is posted to the main
 * thread, which removes the view, updates the queue, shows the next tip and notifies listeners.
 */
package com.obmelio.jp.bleapp.view.tips;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.AppServices.BleFeature;
import com.obmelio.jp.bleapp.util.WeakSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class TipManager {

    // =============================================================================================
    // Listener interface
    // =============================================================================================
    public interface StateListener {
        void onFeatureAdded(BleFeature feature);
        void onFeatureRemoved(BleFeature feature);
    }

    /**
     * Iterates snapshot() so listeners that add or remove themselves during a callback do not
     * disturb the loop.
     */
    public class ListenerList extends WeakSet<StateListener> {
        public void notifyAdded(BleFeature feature) {
            for (StateListener listener : snapshot()) {
                listener.onFeatureAdded(feature);
            }
        }

        public void notifyRemoved(BleFeature feature) {
            for (StateListener listener : snapshot()) {
                listener.onFeatureRemoved(feature);
            }
        }
    }

    private final ListenerList listeners = new ListenerList();
    public void addListener(StateListener listener) { listeners.add(listener); }
    public void removeListener(StateListener listener) { listeners.remove(listener); }

    // =============================================================================================
    // Fields
    // =============================================================================================
    private final Object lock = new Object();
    private Context context;
    private int pendingCount;

    /**
     * Kept in the order show() was called; showing one handle twice adds it twice, and remove
     * drops only the first occurrence.
     */
    private List<TipEntry> queue;
    /**
     * TipEntry keeps Object equality, so this set and the map below match entries by identity, one
     * per TipHandle.
     */
    private HashSet<TipEntry> activeTips;
    /**
     * Tip on screen, keyed by entry. showTip runs only from showNextTip, which requires this map
     * to be empty, so it holds at most one tip.
     */
    private HashMap<TipEntry, TipView> shownTips = new HashMap<>();

    // =============================================================================================
    // Inner Types
    // =============================================================================================
    class TipEntry {
        private final BleFeature feature;
        /**
         * Weak, so a queued tip does not keep a layout alive; every use must allow getLayout() to
         * return null.
         */
        private final WeakReference<FrameLayout> layoutRef;

        TipEntry(BleFeature feature, FrameLayout layout) {
            this.feature = feature;
            this.layoutRef = new WeakReference<>(layout);
        }

        BleFeature getFeature() {
            return feature;
        }

        FrameLayout getLayout() {
            return layoutRef.get();
        }
    }

    public class TipHandle {
        private TipEntry entry; // the layout it refers to may already be cleared

        public TipHandle(BleFeature feature, FrameLayout layout) {
            this.entry = new TipEntry(feature, layout);
        }
        public void show() {
            // The entry is queued while pendingCount may still block showing, and then the count
            // drops. For the first handle that takes 1 to 0 and shows its tip; later calls leave
            // the count at 0.
            synchronized (lock) {
                setTipQueued(entry, true);
                decrementPending();
            }
        }

        public boolean hide(boolean disableFeature) {
            return hideTip(entry, disableFeature);
        }

        public void dismiss() {
            synchronized (lock) {
                // Closes the tip at once if it is the one on screen, then removes the entry before
                // the posted dismiss callback runs, so that callback finds nothing to re-show.
                setTipQueued(entry, false);
            }
        }
    }

    // =============================================================================================
    // Constructor
    // =============================================================================================
    public TipManager(Context context) {
        this.context = context;
        this.pendingCount = 1; // the first show() brings this to zero and starts showing tips
        this.queue = new ArrayList<>();
        this.activeTips = new HashSet<>();
    }

    // =============================================================================================
    // Private Methods
    // =============================================================================================


    private void setTipQueued(TipEntry entry, boolean queued) {
        if (queued) {
            queue.add(entry);
            // A disabled feature is still queued but never becomes active, so showNextTip never
            // picks it.
            if (AppServices.getInstance().isTipEnabled(entry.getFeature())) {
                activeTips.add(entry);
                showNextTip();
            }

        } else {
            TipView view = shownTips.get(entry);
            if (view != null) {
                view.dismiss();
            }
            activeTips.remove(entry);
            queue.remove(entry);
        }
    }

    private boolean showTip(final TipEntry entry) {
        // Checked again because a tip can be disabled between queueing and showing.
        if (AppServices.getInstance().isTipEnabled(entry.getFeature())) {

            TipView.TipCallback callback = new TipView.TipCallback() {
                @Override
                public void onDismissed(final TipView tip, final boolean disableFeature, final boolean removeEntry) {
                    // Posted to the main looper so view removal and the follow-up showNextTip run
                    // on the UI thread after the tip's own callback returns.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listeners.notifyRemoved(tip.getEntry().getFeature());
                            if (tip.getEntry().getLayout() != null) {
                                entry.getLayout().removeView(tip.getView());
                            }
                            shownTips.remove(tip.getEntry());

                            // disableFeature turns the tip off and drops the entry; removeEntry
                            // alone only drops the entry. When both are false, as after dismiss(),
                            // the entry stays queued and the showNextTip below may show it again.
                            if (disableFeature) {
                                AppServices.getInstance().disableTip(tip.getEntry().getFeature());
                                activeTips.remove(tip.getEntry());
                                queue.remove(tip.getEntry());
                            }
                            if (disableFeature || removeEntry) {
                                activeTips.remove(tip.getEntry());
                                queue.remove(tip.getEntry());
                            }
                            showNextTip();
                        }
                    });
                }
            };

            TipView tip = TipView.create(context, entry, callback);
            // If the layout has been collected, no view is made and showTip returns false, so
            // showNextTip tries the next entry; the stale entry stays queued.
            if (entry.getLayout() != null) {
                tip.createView();
                shownTips.put(entry, tip);

                entry.getLayout().addView(tip.getView(), new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                listeners.notifyAdded(entry.getFeature());
            }
            return shownTips.containsKey(entry);

        } else {
            return false;
        }
    }

    // Fades out the shown tip of the entry; returns false when it is not shown.
    private boolean hideTip(TipEntry entry, boolean disableFeature) {
        TipView view = shownTips.get(entry);
        if (view != null) {
            view.hide(disableFeature);
            return true;
        } else {
            return false;
        }
    }

    private void decrementPending() {
        synchronized (lock) {
            if (pendingCount > 0) {
                pendingCount--;
                showNextTip();
            }
        }
    }

    // =============================================================================================
    // Public API
    // =============================================================================================
    public void showNextTip() {
        // Example: with queue [A, B], both active and nothing shown, A is shown and the loop
        // stops; if A's layout is gone it moves on to B.
        if (pendingCount == 0 && !activeTips.isEmpty() && shownTips.isEmpty()) {
            Iterator<TipEntry> iterator = queue.iterator();
            while (iterator.hasNext()) {
                TipEntry entry = iterator.next();
                if (activeTips.contains(entry)) {
                    if (showTip(entry)) {
                        return;
                    }
                }
            }
        }
    }

    public boolean hasVisibleTip() {
        return !shownTips.isEmpty();
    }
}
