/*
 * Base tip view: it inflates the layout named by the tip's feature, fades in on attach and reports
 * its closing to the TipCallback supplied by TipManager. create picks a subclass from that layout
 * id. hide fades out and asks the manager to drop the entry, while dismiss hides at once and asks
 * it to keep the entry. Subclasses extend createView to wire child views and may override
 * showView, hide and dismiss.
 */
package com.obmelio.jp.bleapp.view.tips;

import android.content.Context;
import android.view.View;

import com.obmelio.jp.bleapp.view.BaseView;
import com.obmelio.jp.bleapp.view.ViewAnimations;
import com.obmelio.jp.bleapp.view.tips.TipManager.TipEntry;
import com.obmelio.pioneer.scsapp.R;

public class TipView extends BaseView {

    // =============================================================================================
    // Callbacks
    // =============================================================================================
    public interface TipCallback {
        void onDismissed(TipView tip, boolean disableFeature, boolean removeEntry);
    }

    // =============================================================================================
    // Fields
    // =============================================================================================
    private final TipEntry entry;
    /**
     * Protected so subclasses that override hide or dismiss can report the same onDismissed call.
     */
    protected TipCallback callback;

    // =============================================================================================
    // Constructor
    // =============================================================================================
    TipView(Context context, TipEntry entry, TipCallback callback) {
        super(context);
        this.entry = entry;
        this.callback = callback;
    }

    static TipView create(Context context, TipEntry entry, TipCallback callback) {
        // A layout id not listed here gets a plain TipView that only fades in and out.
        switch (entry.getFeature().getLayoutId()) {
            case R.layout.layout_tips_swipe: return new SwipeTip(context, entry, callback);
            case R.layout.layout_tips_infomation: return new CheckTip(context, entry, callback);
            case R.layout.layout_tips_control_light_chill: return new ChillTip(context, entry, callback);
            case R.layout.layout_tips_control_light_rave: return new RaveTip(context, entry, callback);

            default:
                return new TipView(context, entry, callback);
        }
    }

    // =============================================================================================
    // Public Methods
    // =============================================================================================
    @Override
    protected void onAttached(View view) {
        super.onAttached(view);
        // The fade-in is started from the attach hook, after BaseView's handling, not from
        // createView.
        showView(getView());
    }

    /**
     * Tipを削除する。再表示しない。
     */
    public void hide(final boolean disableFeature) {
        final View view = getView();
        // A tip that is not visible ignores hide, so no onDismissed arrives and TipManager still
        // counts it as shown.
        if (view.getVisibility() == View.VISIBLE) {
            ViewAnimations.fadeTo(view, 0, new ViewAnimations.AnimationCallback() {
                @Override
                public void onFinished(boolean completed) {
                    view.setVisibility(View.INVISIBLE);
                    // Alpha returns to 1 after hiding, so the view is left in a known state for
                    // the next showView, which sets alpha to 0 itself.
                    view.setAlpha(1);

                    if (callback != null) {
                        callback.onDismissed(TipView.this, disableFeature, true);
                    }
                }
            });
        }
    }

    @Override
    protected void onDetached(View view) {
        super.onDetached(view);
    }

    @Override
    public View createView() {
        View view = inflateLayout(entry.getFeature().getLayoutId());
        return view;
    }

    protected void showView(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            // Starts fully transparent and fades to alpha 1; a call while already visible does
            // nothing.
            view.setAlpha(0);
            ViewAnimations.fadeTo(view, 1, null);
        }
    }

    public void dismiss() {
        final View view = getView();
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(1);

        // removeEntry false: the manager removes the view but leaves the entry queued unless the
        // caller removes it.
        if (callback != null) {
            callback.onDismissed(this, false, false);
        }
    }

    TipEntry getEntry() {
        return entry;
    }
}
