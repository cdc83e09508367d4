/*
 * Supplies the four steps of the analog chain tutorial to HowtoActivity. The first three have GIFs
 * with one, four and two explanation strings. The last has no GIF and a finish drawable, so
 * HowtoActivity builds a HowtoFinishPage for it. That step must stay last, since the end button
 * bar and its fixed label are tied to the last index. The label runs from "0/3" to "3/3".
 */
package com.obmelio.jp.bleapp.view.main.howto;

import com.obmelio.pioneer.scsapp.R;

/**
 * This is the HowTo screen controller for analog chain scenario.
 */
public final class HowtoAnalogChainActivity extends HowtoActivity {

    /** Steps to show. */
    private final HowtoStep[] steps = {
        // 1
        new HowtoStep(
            "analog_chain/ac_1.gif", null,
            new int[] { R.string.tutorial_analogchain_explain_1 }
        ),
        // 2,3,4,5
        new HowtoStep(
            "analog_chain/ac_2_3_4_5.gif", null,
            new int[] {
                R.string.tutorial_analogchain_explain_2_1,
                R.string.tutorial_analogchain_explain_2_2,
                R.string.tutorial_analogchain_explain_2_3,
                R.string.tutorial_analogchain_explain_2_4,
            }
        ),
        // 6, 7
        new HowtoStep(
            "analog_chain/ac_6_7.gif", null,
            new int[] {
                R.string.tutorial_analogchain_explain_3_1,
                R.string.tutorial_analogchain_explain_3_2
            }
        ),
        // finish
        new HowtoStep(
            null, R.drawable.sp_ac_done,
            new int[] { R.string.tutorial_analogchain_explain_finish }
        )
    };

    //--------------------------------------------------------------------------------
    // Presenter | 表示制御／ユーザー操作受付
    //--------------------------------------------------------------------------------
    /** Steps to show. */
    @Override
    protected HowtoStep[] getSteps() {
        // Returns the same array each call, so the step count HowtoActivity reads never changes.
        return steps;
    }
}
