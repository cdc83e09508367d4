/*
 * Walks two guide activities step by step, checking each page's GIF, explanation text and step
 * counter, and checking that leaving a guide starts MainActivity. Before each guide is built,
 * setUp connects the DEMO speaker and sets its screen to MAIN. The button bar changes with the
 * step: the start bar on the first step, the middle bar between steps, and the end bar on the
 * finish. tap asserts that the expected bar is visible, clicks, then runs the clock for 500. The
 * current page is the last child of the content frame, so pages are looked up again after every
 * tap.
 */
package com.obmelio.jp.bleapp.view.main.howto;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.Phone;
import com.obmelio.jp.bleapp.control.DeviceState.ScreenType;
import com.obmelio.jp.bleapp.view.main.MainActivity;
import com.obmelio.jp.bleapp.view.widget.GifView;
import com.obmelio.pioneer.scsapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HowtoActivityTest {

    @Before
    public void setUp() {
        // Each test needs its own setUp, because tearDown resets Phone.
        Phone.setUp().initConnection();
        // the guides are opened from the main screen's drawer
        Phone.connectDemo().getDeviceState().setScreen(ScreenType.MAIN);
    }

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    /** The stereo-pair guide pages through its five steps to the finish, back and on; the image closes it. */
    @Test
    public void stereoPairPagesToTheFinishAndBack() throws IOException {
        Activity guide = Robolectric.buildActivity(HowtoStereoPairActivity.class).setup().windowFocusChanged(true).get();
        // There is one GIF asset per step. The first is shown on the start bar, the rest on the
        // middle bar.
        String[] gifs = {"stereo_pair/sp_1.gif", "stereo_pair/sp_2_3.gif", "stereo_pair/sp_4_5.gif",
                "stereo_pair/sp_6_7.gif", "stereo_pair/sp_8_9_10_11.gif"};
        assertStep(guide, gifs[0], R.string.tutorial_stereopair_explain_1);
        for (int i = 1; i < gifs.length; i++) {
            // On the first pass, i is 1: next is tapped on the start bar, and the counter then
            // reads "1/5" beside sp_2_3.gif. A text id of 0 skips the text check.
            tap(guide, i == 1 ? R.id.howto_button_start : R.id.howto_button_middle, R.id.button_next);
            assertEquals(i + "/5", progress(guide, R.id.howto_button_middle));
            assertStep(guide, gifs[i], 0);
        }
        // A null GIF checks only the text on the fifth step's page.
        assertStep(guide, null, R.string.tutorial_stereopair_explain_5_4);
        tap(guide, R.id.howto_button_middle, R.id.button_next);
        assertFinish(guide, R.string.tutorial_stereopair_explain_finish);
        // The finish page shows the full count, "5/5", on the end bar.
        assertEquals("5/5", progress(guide, R.id.howto_button_end));

        tap(guide, R.id.howto_button_end, R.id.button_prev);
        // Going back from the finish returns to the fifth GIF. This time its text is checked
        // against explain_5_1 rather than explain_5_4.
        assertStep(guide, gifs[4], R.string.tutorial_stereopair_explain_5_1);
        tap(guide, R.id.howto_button_middle, R.id.button_next);
        // Tapping the finish image closes the guide and starts MainActivity.
        page(guide).findViewById(R.id.image_view).performClick();
        assertTrue(Phone.next() instanceof MainActivity);
    }

    /** The analog-chain guide reaches its finish after three steps; back on the first step and close leave it. */
    @Test
    public void analogChainFinishesAfterThreeStepsAndCloses() throws IOException {
        Activity guide = Robolectric.buildActivity(HowtoAnalogChainActivity.class).setup().windowFocusChanged(true).get();
        assertStep(guide, "analog_chain/ac_1.gif", R.string.tutorial_analogchain_explain_1);
        // Back on the first step starts MainActivity. The test then keeps driving the same guide
        // instance.
        guide.onBackPressed();
        assertTrue(Phone.next() instanceof MainActivity);

        tap(guide, R.id.howto_button_start, R.id.button_next);
        assertStep(guide, "analog_chain/ac_2_3_4_5.gif", R.string.tutorial_analogchain_explain_2_4);
        tap(guide, R.id.howto_button_middle, R.id.button_next);
        assertStep(guide, "analog_chain/ac_6_7.gif", R.string.tutorial_analogchain_explain_3_2);
        tap(guide, R.id.howto_button_middle, R.id.button_next);
        assertFinish(guide, R.string.tutorial_analogchain_explain_finish);
        // This guide finishes after three steps, so the counter reads "3/3".
        assertEquals("3/3", progress(guide, R.id.howto_button_end));

        // The close button on the finish page starts MainActivity as well.
        guide.findViewById(R.id.right_button).performClick();
        assertTrue(Phone.next() instanceof MainActivity);
    }

    private static void tap(Activity guide, int bar, int button) {
        View buttons = guide.findViewById(bar);
        // Failing here shows that the guide is on a different step than expected.
        assertEquals(View.VISIBLE, buttons.getVisibility());
        buttons.findViewById(button).performClick();
        // Gives the page change time to run before the next lookup.
        Phone.run(500);
    }

    private static String progress(Activity guide, int bar) {
        // The counter sits inside the given bar, so each bar is read on its own.
        return ((TextView) guide.findViewById(bar).findViewById(R.id.progress_label)).getText().toString();
    }

    /** The page shown: the last one added to the content frame. */
    private static View page(Activity guide) {
        ViewGroup content = guide.findViewById(R.id.content_frame);
        // Assumes the frame has at least one child.
        return content.getChildAt(content.getChildCount() - 1);
    }

    /** The step shows its GIF (an asset of the app) and, when given, the text among its explanations. */
    private static void assertStep(Activity guide, String gif, int text) throws IOException {
        View page = page(guide);
        if (gif != null) {
            GifView gifView = page.findViewById(R.id.gif_view);
            assertEquals(View.VISIBLE, gifView.getVisibility());
            // The GIF is loaded as HTML through loadDataWithBaseURL. The check looks for its img
            // source path.
            assertTrue(shadowOf(gifView).getLastLoadDataWithBaseURL().data.contains("src=\"gifs/" + gif + "\""));
            // Opening the asset throws IOException if the file is missing from the app's assets.
            guide.getAssets().open("gifs/" + gif).close();
        }
        if (text != 0) {
            String shown = ((TextView) page.findViewById(R.id.explain_label)).getText().toString();
            // The page may show several explanations, so containment is checked rather than
            // equality.
            assertTrue(shown, shown.contains(guide.getString(text)));
        }
    }

    private static void assertFinish(Activity guide, int text) {
        ImageView image = page(guide).findViewById(R.id.image_view);
        // The finish page shows a still image instead of a GIF.
        assertNotNull(image.getDrawable());
        // The finish text is exactly the string followed by one newline.
        assertEquals(guide.getString(text) + "\n",
                ((TextView) page(guide).findViewById(R.id.explain_label)).getText().toString());
    }
}
