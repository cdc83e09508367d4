/*
 * Tip that fades in, then loops an animated hand across the screen and fades in a swipe guide. The
 * dismissed flag controls the loop. showView clears it once the fade-in ends; hide, dismiss and
 * detaching set it, which stops the next animateHand call. Between passes a one-slot
 * TimerScheduler waits 500 ms, and onDetached cancels that wait.
 */
package com.obmelio.jp.bleapp.view.tips;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.obmelio.jp.bleapp.util.TimerScheduler;
import com.obmelio.jp.bleapp.view.ViewAnimations;
import com.obmelio.jp.bleapp.view.tips.TipManager.TipEntry;
import com.obmelio.pioneer.scsapp.R;

public class SwipeTip extends TipView {
    private TimerScheduler hideTimer = new TimerScheduler(new Handler(), 1); // 手のスワイプアニメ制御タイマー
    private View swipeHand;
    private View swipeGuide;
    private boolean dismissed = false;

    SwipeTip(Context context, TipEntry entry, TipCallback callback) {
        super(context, entry, callback);
    }

    private void animateHand() {
        if (!dismissed) {
            // Width/5 sets the swing: on a 1000 px wide view w is 200, so the hand jumps to +200
            // px and slides to -200 px over 500 ms.
            int w = getView().getWidth() / 5;
            swipeHand.setTranslationX(w);

            // When the slide finishes, slot 0 is cancelled before the next 500 ms wait is
            // scheduled, so at most one repeat is pending at a time.
            ViewAnimations.slideToWithDuration(swipeHand, 500, -w, new ViewAnimations.AnimationCallback() {
                @Override
                public void onFinished(boolean completed) {
                    // 0.5 秒後にリピート
                    hideTimer.cancel(0);
                    hideTimer.scheduleDelayed(0, 500, new Runnable() {
                        @Override
                        public void run() {
                            animateHand();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void hide(final boolean disableFeature) {
        // Set before the fade so the hand loop ends. If the view is already hidden nothing else
        // happens and the manager gets no callback.
        dismissed = true;
        final View view = getView();
        if (view.getVisibility() == View.VISIBLE) {
            ViewAnimations.fadeTo(view, 0, new ViewAnimations.AnimationCallback() {
                @Override
                public void onFinished(boolean completed) {
                    // Visibility goes to INVISIBLE and alpha back to 1 so a later showView starts
                    // from a known state.
                    view.setVisibility(View.INVISIBLE);
                    view.setAlpha(1);
                    swipeGuide.setVisibility(View.INVISIBLE);
                    swipeGuide.setAlpha(1);

                    if (callback != null) {
                        callback.onDismissed(SwipeTip.this, disableFeature, true);
                    }
                }
            });
        }
    }

    @Override
    protected void onDetached(View view) {
        if (hideTimer != null) {
            hideTimer.cancelAll();
        }
        dismissed = true;
        super.onDetached(view);
    }

    @Override
    public View createView() {
        View view = super.createView();
        swipeGuide = view.findViewById(R.id.swipe_guide);
        swipeHand = view.findViewById(R.id.swipe_hand);

        return view;
    }

    @Override
    protected void showView(final View view) {
        if (view.getVisibility() != View.VISIBLE) {
            swipeGuide.setVisibility(View.INVISIBLE);

            view.setVisibility(View.VISIBLE);
            view.setAlpha(0);
            ViewAnimations.fadeTo(view, 1, new ViewAnimations.AnimationCallback() {
                @Override
                public void onFinished(boolean completed) {
                    // Cleared only after the fade-in completes, so the hand does not move while
                    // the tip is still appearing.
                    dismissed = false;
                    animateHand();

                    swipeGuide.setVisibility(View.VISIBLE);
                    swipeGuide.setAlpha(0);
                    ViewAnimations.fadeTo(swipeGuide, 1, null);
                }
            });
        }
    }

    @Override
    public void dismiss() {
        // Unlike hide, everything resets at once without animation, and removeEntry false tells
        // the manager to keep the entry queued.
        dismissed = true;
        super.dismiss();

        final View view = getView();
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(1);
        swipeGuide.setVisibility(View.INVISIBLE);
        swipeGuide.setAlpha(1);

        if (callback != null) {
            callback.onDismissed(this, false, false);
        }
    }
}
