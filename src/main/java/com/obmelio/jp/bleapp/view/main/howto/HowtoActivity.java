/*
 * Runs a step-by-step tutorial screen whose steps come from the subclass through getSteps(). A
 * position index moves forward or back through that array. Each move builds a new page, adds it to
 * the content frame, animates it over the old page, picks one of three button bars and fills in
 * the explanation text. A GIF or image is shown only once viewBounds has been measured from the
 * dummy frame in onWindowFocusChanged. Until then, showContent is put off and is called later,
 * either from there or after a swap. Every way out goes through exitHowto.
 */
package com.obmelio.jp.bleapp.view.main.howto;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.jp.bleapp.control.DapDevice;
import static com.obmelio.jp.bleapp.LogConfig.LogChannel.appTag;
import com.obmelio.jp.bleapp.view.ScreenNavigator;
import com.obmelio.jp.bleapp.view.ViewAnimations;
import com.obmelio.jp.bleapp.view.main.BaseDeviceActivity;
import com.obmelio.pioneer.scsapp.R;

import java.util.Locale;

/**
 * This is the HowTo screen controller.
 */
public abstract class HowtoActivity extends BaseDeviceActivity {

    /** One step of the HowTo process. */
    protected class HowtoStep {
        /**
         * Asset path of the step's GIF; when non-null, navigateStep builds a HowtoExplainPage for
         * the step, otherwise a HowtoFinishPage.
         */
        String gifPath;
        /**
         * Drawable shown only when gifPath is null; tapping it leaves the tutorial.
         */
        Integer drawableId;
        /**
         * String resource ids joined by showExplanation, each followed by a newline.
         */
        int[] textIds;

        public HowtoStep(String gif, Integer drawable, int[] ids) {
            gifPath = gif;
            drawableId = drawable;
            textIds = ids;
        }
    }

    /** Reference rectangle passed along with the view bounds when a GIF is shown. */
    private RectF referenceRect = new RectF(0f, 0f, 750f, 750f);
    /** Bounds of the dummy frame, set once the window has got focus. */
    private RectF viewBounds;

    //--------------------------------------------------------------------------------
    // Views | 画面の部品
    //--------------------------------------------------------------------------------
    /** Frame whose size gives the drawing area. */
    private FrameLayout dummyFrame;
    /** Content frame. */
    private FrameLayout contentFrame;
    /** Page displayed currently. */
    private HowtoPage currentPage;

    /** Button bars for the first, middle and last steps. */
    private FrameLayout startButtons, middleButtons, endButtons;
    /** Progress label: "step/max step". */
    private TextView progressLabel;

    /**
     * Index of the shown step. It stays inside the array because the start bar has only a next
     * button, the end bar only a prev button, and back at index 0 exits instead of stepping.
     */
    private int position = 0;

    /**
     * Null resets to the first step without animation, true steps forward and false steps back.
     * Callers must keep the new index in range, because it is used directly as an array index.
     */
    private void navigateStep(Boolean next) {
        if (next == null) {
            position = 0;
        } else if (next) {
            ++position;
        } else {
            --position;
        }

        // 「x/y」の進捗中表示
        progressLabel.setText(String.format(Locale.getDefault(), "%d/%d", position, getSteps().length - 1));

        // Show correct button layout
        if (position == 0) {
            // Example with four steps (last index 3): position 0 shows the start bar, positions 1
            // and 2 show the middle bar labelled "1/3" and "2/3", and position 3 shows the end
            // bar.
            startButtons.setVisibility(View.VISIBLE);
            middleButtons.setVisibility(View.INVISIBLE);
            endButtons.setVisibility(View.INVISIBLE);
        } else if (position > 0 && position < getSteps().length - 1) {
            startButtons.setVisibility(View.INVISIBLE);
            middleButtons.setVisibility(View.VISIBLE);
            endButtons.setVisibility(View.INVISIBLE);
        } else {
            startButtons.setVisibility(View.INVISIBLE);
            middleButtons.setVisibility(View.INVISIBLE);
            endButtons.setVisibility(View.VISIBLE);
        }

        // The old page is kept so it can be swapped out. On the initial call it is null but
        // unused, since next is null there.
        HowtoPage oldPage = currentPage;
        // A fresh page object is made on every move, so no page state carries over between steps.
        currentPage = getSteps()[position].gifPath != null ?
            new HowtoExplainPage(this) : new HowtoFinishPage(this);
        // The new view is added before the swap so both views are in the frame during the
        // animation.
        contentFrame.addView(currentPage.createView());

        if (next != null) {
            // The step's GIF or image is drawn only after the swap finishes, and only if bounds
            // are known; otherwise onWindowFocusChanged draws it later.
            ViewAnimations.swapViews(contentFrame, oldPage.getView(), currentPage.getView(), next, new ViewAnimations.AnimationCallback() {
                @Override
                public void onFinished(boolean completed) {
                    if (viewBounds != null) {
                        showContent();
                    }
                }
            });
        } else {
            // With no animation the content is drawn at once if bounds exist; otherwise it waits
            // for the first window focus.
            if (viewBounds != null) {
                showContent();
            }
        }

        // The text needs no bounds, so it is set at once, unlike the GIF or image.
        showExplanation();
    }

    /**
     * Setup the explanation text.
     */
    private void showExplanation() {
        String explain = "";
        // Example: ids for "first" and "second" give "first\nsecond\n", ending with a newline.
        for (int textId : getSteps()[position].textIds) {
            explain += ResourceProvider.getInstance().getString(textId);
            explain += "\n";
        }
        currentPage.setExplanation(explain);
    }

    /**
     * Leave the HowTo screen.
     */
    private void exitHowto() {
        // Passes this activity and the base class's device to ScreenNavigator to move to the
        // current screen.
        ScreenNavigator.navigateToCurrent(this, device);
    }

    /**
     * Needs viewBounds set when the step has a GIF. A step with neither a GIF nor a drawable shows
     * nothing.
     */
    private void showContent() {
        if (getSteps()[position].gifPath != null) {
            currentPage.showGif(getSteps()[position].gifPath, viewBounds, referenceRect);
        } else if (getSteps()[position].drawableId != null) {
            currentPage.setImage(getSteps()[position].drawableId, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitHowto();
                }
            });
        }
    }

    @Override
    protected void onSetup(Bundle savedInstanceState) {
        super.onSetup(savedInstanceState);

        // 各Viewの取得
        dummyFrame = (FrameLayout) findViewById(R.id.dummy_frame);
        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        startButtons = (FrameLayout) findViewById(R.id.howto_button_start);
        middleButtons = (FrameLayout) findViewById(R.id.howto_button_middle);
        endButtons = (FrameLayout) findViewById(R.id.howto_button_end);

        // Only the middle bar's label is kept and updated on each move. The end bar's label is set
        // once to the last index twice, such as "3/3" for four steps, because that bar appears
        // only on the last step.
        progressLabel = (TextView) middleButtons.findViewById(R.id.progress_label);
        TextView progressLabelEnd = (TextView) endButtons.findViewById(R.id.progress_label);
        progressLabelEnd.setText(String.format(Locale.getDefault(), "%d/%d", getSteps().length - 1, getSteps().length - 1));

        startButtons.findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateStep(true);
            }
        });
        middleButtons.findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateStep(true);
            }
        });
        middleButtons.findViewById(R.id.button_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateStep(false);
            }
        });
        endButtons.findViewById(R.id.button_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateStep(false);
            }
        });

        // Setup initial step.
        navigateStep(null);
    }

    //--------------------------------------------------------------------------------
    // Presenter | 表示制御／ユーザー操作受付
    //--------------------------------------------------------------------------------
    /** Steps to show. */
    protected abstract HowtoStep[] getSteps();

    //--------------------------------------------------------------------------------
    // [Override] メイン処理 | ライフサイクル＆イベント
    //--------------------------------------------------------------------------------
    @Override
    protected void onDeviceStateChanged(DapDevice.StatusType state) {
        // Every state, POWER included, is ignored on this screen.
        switch (state) {
            case POWER:
                break;
            default:
                // Do nothing.
                break;
        }
    }

    /**
     * Nothing is prepared when the device becomes ready.
     */
    @Override
    protected void onDeviceReady() {
        // Empty
    }

    //--------------------------------------------------------------------------------
    // Lifecycle | ライフサイクル＆イベント
    //--------------------------------------------------------------------------------
    @Override
    protected void onStarted() {
        appTag.debug("ACTIVITY_HOWTO: #################################");
        appTag.debug("ACTIVITY_HOWTO: onStartSafe");
        appTag.debug("ACTIVITY_HOWTO: #################################");
        super.onStarted();
    }

    @Override
    protected void onStopped() {
        appTag.debug("ACTIVITY_HOWTO: #################################");
        appTag.debug("ACTIVITY_HOWTO: onStopSafe");
        appTag.debug("ACTIVITY_HOWTO: #################################");
        super.onStopped();
    }

    /**
     * [Override] オーバーライド 戻るボタンをここで実装
     */
    @Override
    public void onBackPressed() {
        // Back on the first step leaves the tutorial; on any later step it goes back one step with
        // animation.
        if (position == 0) {
            exitHowto();
        } else {
            navigateStep(false);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Bounds are taken only on the first focus change, once the dummy frame has its laid-out
        // size; later focus changes keep that size. The content deferred by navigateStep is then
        // drawn.
        if (viewBounds == null) {
            viewBounds = new RectF();
            viewBounds.set(0f, 0f, dummyFrame.getWidth(), dummyFrame.getHeight());

            showContent();
        }
    }

    //--------------------------------------------------------------------------------
    // Utility | 補助（クラス／characteristic／スキャン）
    //--------------------------------------------------------------------------------
    @Override
    protected int getLayoutId() {
        return R.layout.activity_howto;
    }

    @Override
    protected View setupActionBar() {
        View layout = super.setupActionBar();

        // With the left button hidden, the right button exits the tutorial from any step.
        leftButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitHowto();
            }
        });
        return layout;
    }
}
