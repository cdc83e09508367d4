/*
 * Supplies the six steps of the stereo pair tutorial to HowtoActivity. Five steps have GIFs, with
 * one, two, two, two and four explanation strings. The sixth has no GIF and uses the same finish
 * drawable as the analog chain tutorial, so it is shown on a HowtoFinishPage whose image exits
 * when tapped. With six steps, position 0 shows the start bar. Positions 1 to 4 show the middle
 * bar labelled "1/5" to "4/5", and position 5 shows the end bar with its fixed "5/5".
 */
package com.obmelio.jp.bleapp.view.main.howto;

import com.obmelio.pioneer.scsapp.R;

/**
 * This is the HowTo screen controller for stereo pair scenario.
 */
public final class HowtoStereoPairActivity extends HowtoActivity {

    /** Steps to show. */
    private final HowtoStep[] steps = {
        // 1
        new HowtoStep(
            "stereo_pair/sp_1.gif", null,
            new int[] {
                R.string.tutorial_stereopair_explain_1
            }
        ),
        // 2,3
        new HowtoStep(
            "stereo_pair/sp_2_3.gif", null,
            new int[] {
                R.string.tutorial_stereopair_explain_2_1,
                R.string.tutorial_stereopair_explain_2_2
            }
        ),
        // 4,5
        new HowtoStep(
            "stereo_pair/sp_4_5.gif", null,
            new int[] {
                R.string.tutorial_stereopair_explain_3_1,
                R.string.tutorial_stereopair_explain_3_2
            }
        ),
        // 6,7
        new HowtoStep(
            "stereo_pair/sp_6_7.gif", null,
            new int[] {
                R.string.tutorial_stereopair_explain_4_1,
                R.string.tutorial_stereopair_explain_4_2
            }
        ),
        // 8,9,10,11
        new HowtoStep(
            "stereo_pair/sp_8_9_10_11.gif", null,
            new int[] {
                R.string.tutorial_stereopair_explain_5_1,
                R.string.tutorial_stereopair_explain_5_2,
                R.string.tutorial_stereopair_explain_5_3,
                R.string.tutorial_stereopair_explain_5_4
            }
        ),
        // finish
        new HowtoStep(
            null, R.drawable.sp_ac_done,
            new int[] {
                R.string.tutorial_stereopair_explain_finish
            }
        )
    };

    //--------------------------------------------------------------------------------
    // Presenter | 表示制御／ユーザー操作受付
    //--------------------------------------------------------------------------------
    /** Steps to show. */
    @Override
    protected HowtoStep[] getSteps() {
        // Returns the same array each call, so navigation always sees six steps.
        return steps;
    }
}
