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
        void onAdded(BleFeature state);
        void onRemoved(BleFeature state);
    }

    public class ListenerList extends WeakSet<StateListener> {
        public void notifyAdded(BleFeature state) {
            for (StateListener listener : snapshot()) {
                listener.onAdded(state);
            }
        }

        public void notifyRemoved(BleFeature state) {
            for (StateListener listener : snapshot()) {
                listener.onRemoved(state);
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

    private List<TipEntry> queue;
    private HashSet<TipEntry> activeTips;
    private HashMap<TipEntry, TipView> shownTips = new HashMap<>();

    // =============================================================================================
    // Inner Types
    // =============================================================================================
    class TipEntry {
        private final BleFeature state;
        private final WeakReference<FrameLayout> layoutRef;

        TipEntry(BleFeature state, FrameLayout layout) {
            this.state = state;
            this.layoutRef = new WeakReference<>(layout);
        }

        BleFeature getState() {
            return state;
        }

        FrameLayout getLayout() {
            return layoutRef.get();
        }
    }

    public class TipHandle {
        private TipEntry entry; // the layout it refers to may already be cleared

        public TipHandle(BleFeature state, FrameLayout layout) {
            this.entry = new TipEntry(state, layout);
        }
        public void show() {
            synchronized (lock) {
                setTipQueued(entry, true);
                decrementPending();
            }
        }

        public boolean setVisible(boolean visible) {
            return setTipVisible(entry, visible);
        }

        public void dismiss() {
            synchronized (lock) {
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
            if (AppServices.getInstance().isTipEnabled(entry.getState())) {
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
        if (AppServices.getInstance().isTipEnabled(entry.getState())) {

            TipView.TipCallback callback = new TipView.TipCallback() {
                @Override
                public void onDismissed(final TipView tip, final boolean disableFeature, final boolean removeEntry) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listeners.notifyRemoved(tip.getTipState().getState());
                            if (tip.getTipState().getLayout() != null) {
                                entry.getLayout().removeView(tip.getView());
                            }
                            shownTips.remove(tip.getTipState());

                            if (disableFeature) {
                                AppServices.getInstance().disableTip(tip.getTipState().getState());
                                activeTips.remove(tip.getTipState());
                                queue.remove(tip.getTipState());
                            }
                            if (disableFeature || removeEntry) {
                                activeTips.remove(tip.getTipState());
                                queue.remove(tip.getTipState());
                            }
                            showNextTip();
                        }
                    });
                }
            };

            TipView tip = TipView.create(context, entry, callback);
            if (entry.getLayout() != null) {
                tip.createView();
                shownTips.put(entry, tip);

                entry.getLayout().addView(tip.getView(), new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                listeners.notifyAdded(entry.getState());
            }
            return shownTips.containsKey(entry);

        } else {
            return false;
        }
    }

    // Fades out the shown tip of the entry; returns false when it is not shown.
    private boolean setTipVisible(TipEntry entry, boolean disableFeature) {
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
