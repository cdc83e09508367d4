/*
 * Checks the tip overlays. Each control page shows its feature's tip in its own tips_frame, doing
 * what the tip says turns that tip off in AppServices, and a fresh MainActivity shows none of
 * them. await polls both the AppServices flag and the first child of the frame. mainTips finds the
 * activity's frame among the siblings of the action bar frame, because pages hold frames with the
 * same id. The second test drives TipManager directly: one tip's frame is only weakly reachable,
 * and the test checks that the queue still reaches the tip after it.
 */
package com.obmelio.jp.bleapp.view.tips;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.AppServices.BleFeature;
import com.obmelio.jp.bleapp.Phone;
import com.obmelio.jp.bleapp.control.DeviceState.DeviceMode;
import com.obmelio.jp.bleapp.view.main.MainActivity;
import com.obmelio.jp.bleapp.view.widget.VolumeSlideBar;
import com.obmelio.pioneer.scsapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;

import static com.obmelio.jp.bleapp.view.main.MainActivityTest.demo;
import static com.obmelio.jp.bleapp.view.main.MainActivityTest.openMain;
import static com.obmelio.jp.bleapp.view.main.MainActivityTest.page;
import static com.obmelio.jp.bleapp.view.main.MainActivityTest.swipeTo;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Each feature's tip shows once on its page, goes when the user does what it says, and stays gone. */
@RunWith(RobolectricTestRunner.class)
public class TipsTest {

    @After
    public void tearDown() {
        // Resets Phone after each test, because openMain builds on shared phone state.
        Phone.tearDown();
    }

    /** Waits until a tip shows in the frame while the feature's tip is still on, or until the feature's tip is off. */
    private static void await(View frameOwner, BleFeature feature, boolean shown) {
        // With shown true, the test waits for the flag to be on and the frame's first child to be
        // visible. With shown false, only the flag has to be off, and the frame is ignored.
        Phone.runUntil(10000, () -> {
            ViewGroup frame = frameOwner.findViewById(R.id.tips_frame);
            boolean visible = frame.getChildCount() > 0 && frame.getChildAt(0).getVisibility() == View.VISIBLE;
            return AppServices.getInstance().isTipEnabled(feature) == shown && (visible || !shown);
        });
    }

    /** The activity's own tips frame (the pages have theirs). */
    private static View mainTips(MainActivity main) {
        ViewGroup root = (ViewGroup) main.findViewById(R.id.actionbar_frame).getParent();
        int i = 0;
        // Walks the root's children by index until one has the tips frame id.
        while (root.getChildAt(i).getId() != R.id.tips_frame) {
            i++;
        }
        return root.getChildAt(i);
    }

    @Test
    public void eachTipShowsOnItsPageUntilDoneAndStaysDismissed() {
        MainActivity main = openMain();
        View volume = page(main, DeviceMode.VOLUME);
        await(volume, BleFeature.CONTROL_VOLUME, true);

        // the next page shows its own tip, even when the last one was left as it was
        swipeTo(main, DeviceMode.PLAYER);
        View player = page(main, DeviceMode.PLAYER);
        await(player, BleFeature.CONTROL_PLAYBACK, true);
        // Tapping the input button is what the playback tip asks for.
        player.findViewById(R.id.input_button).performClick();
        await(player, BleFeature.CONTROL_PLAYBACK, false);

        swipeTo(main, DeviceMode.VOLUME);
        // The volume tip shows again, because its action has not yet been done.
        await(volume, BleFeature.CONTROL_VOLUME, true);
        VolumeSlideBar slider = volume.findViewById(R.id.volume_slider);
        // Places the finger at the current level, taking 50 steps over the height. For example,
        // level 20 gives y = h * (1 - 0.4) = 0.6 h; each slide then moves 20 pixels up.
        float y = slider.getHeight() * (1 - demo().getDeviceState().getVolumeLevel() / 50f);
        // the first slide leaves the tip, the second takes it
        for (int slide = 0; slide < 2; slide++) {
            assertTrue(AppServices.getInstance().isTipEnabled(BleFeature.CONTROL_VOLUME));
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, y - 20, 0));
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, y - 20, 0));
            // Lets each slide finish before the flag is checked again.
            Phone.run(1000);
        }
        await(volume, BleFeature.CONTROL_VOLUME, false);
        // Once the volume tip is done, the activity-level swipe tip appears.
        await(mainTips(main), BleFeature.SWIPE, true);

        swipeTo(main, DeviceMode.LIGHT);
        // Swiping to another page turns the swipe tip off.
        await(mainTips(main), BleFeature.SWIPE, false);
        View light = page(main, DeviceMode.LIGHT);
        await(light, BleFeature.CONTROL_LIGHT_CHILL, true);
        light.findViewById(R.id.light_chill).performClick();
        await(light, BleFeature.CONTROL_LIGHT_CHILL, false);
        // The rave tip follows only after the chill tip is done.
        await(light, BleFeature.CONTROL_LIGHT_RAVE, true);
        light.findViewById(R.id.light_rave).performClick();
        await(light, BleFeature.CONTROL_LIGHT_RAVE, false);

        swipeTo(main, DeviceMode.PRESET);
        View presets = page(main, DeviceMode.PRESET);
        await(presets, BleFeature.CONTROL_PRESET, true);
        presets.findViewById(R.id.preset_chill_1).performClick();
        await(presets, BleFeature.CONTROL_PRESET, false);
        // Closes the popup the slot tap opened, before the right button is used.
        main.hidePopup();

        main.findViewById(R.id.right_button).performClick();
        // The first tap on the right button brings up the power tip, and the second turns it off.
        await(mainTips(main), BleFeature.POWER, true);
        main.findViewById(R.id.right_button).performClick();
        await(mainTips(main), BleFeature.POWER, false);
        // Waits until nothing is left on screen before building a new main screen.
        Phone.runUntil(10000, () -> !main.getTipManager().hasVisibleTip());

        // a new main screen shows none of them again
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (DeviceMode mode : new DeviceMode[]{DeviceMode.VOLUME, DeviceMode.PLAYER, DeviceMode.LIGHT, DeviceMode.PRESET}) {
            swipeTo(again, mode);
            // The tips stay off across activities, so no page shows one.
            assertFalse(again.getTipManager().hasVisibleTip());
        }
    }

    @Test
    public void aTipWhoseFrameIsGoneMakesWayForTheNext() {
        // A bare Activity with a single frame is enough for TipManager.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(screen);
        screen.setContentView(frame);
        TipManager tips = new TipManager(screen);
        TipManager.TipHandle first = tips.new TipHandle(BleFeature.CONTROL_VOLUME, frame);
        // The first tip is shown and holds the screen until it is hidden.
        first.show();
        WeakReference<FrameLayout> gone = new WeakReference<>(new FrameLayout(screen));
        // Only the WeakReference holds this frame, so it can be collected while its tip waits.
        tips.new TipHandle(BleFeature.CONTROL_PLAYBACK, gone.get()).show();
        FrameLayout last = new FrameLayout(screen);
        tips.new TipHandle(BleFeature.CONTROL_PRESET, last).show();
        // The loop ends only when the frame has been collected, so the waiting handle must not
        // keep it reachable.
        Phone.runUntil(10000, () -> {
            System.gc();
            return gone.get() == null;
        });

        // Hiding the first tip lets the queue move on. The playback tip's frame is gone, so the
        // preset tip has to land in the last frame.
        first.hide(true);
        Phone.runUntil(10000, () -> last.getChildCount() == 1);
    }
}
