/*
 * Tests the main screen on the connected DEMO speaker and offers helpers that other tests reuse.
 * openMain sets up the phone, connects DEMO under the nickname Kitchen and builds MainActivity;
 * demo returns the selected device. swipeTo moves the ViewPager and waits until the device state's
 * mode follows, and page finds a page's view by its fragment tag. The tests check the four pages
 * and the title, back closing the drawer and then returning to the volume page, the power button's
 * standby mask, and the side drawer's entries and ways of closing.
 */
package com.obmelio.jp.bleapp.view.main;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.Phone;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.DeviceState.DeviceMode;
import com.obmelio.jp.bleapp.control.PowerStatusHandler.PowerState;
import com.obmelio.jp.bleapp.gatt.DeviceScanner;
import com.obmelio.pioneer.scsapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen on the DEMO speaker: pages, title, back, power, side drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the connection service as the startup screen does, connects the DEMO speaker named "Kitchen", opens the main screen. */
    public static MainActivity openMain() {
        // initConnection is called on the application that Phone.setUp returns, before DEMO is
        // connected.
        Phone.setUp().initConnection();
        DapDevice demo = Phone.connectDemo();
        // The nickname is saved under the device's label, and the wait holds until it reads back,
        // so the title can show it when the screen is built.
        AppServices.getInstance().saveNickname(null, demo.getLabel(), "Kitchen");
        Phone.runUntil(10000, () -> AppServices.getInstance().getNickname(demo.getLabel()).length() > 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A short run before returning lets work posted while the screen was built finish.
        Phone.run(300);
        return main;
    }

    public static DapDevice demo() {
        return (DapDevice) DeviceScanner.getInstance().getSelectedDevice();
    }

    /** Moves the pager to the page and lets the scroll settle, frame by frame. */
    public static void swipeTo(MainActivity main, DeviceMode page) {
        ViewPager pager = main.findViewById(R.id.view_pager);
        // setCurrentItem starts a smooth scroll that Robolectric does not advance by itself, so
        // computeScroll is called on each check until the device state's mode matches the page;
        // 300 more then let the change settle.
        pager.setCurrentItem(page.getCode());
        Phone.runUntil(10000, () -> {
            pager.computeScroll();
            return demo().getDeviceState().getMode() == page;
        });
        Phone.run(300);
    }

    /** The view of the pager's page. */
    public static View page(MainActivity main, DeviceMode page) {
        // Looks the page up by the tag "android:switcher:" + pager id + ":" + the mode's code; if
        // no fragment has that tag, getView is called on null and throws.
        return main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page.getCode()).getView();
    }

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    @Test
    public void mainScreenShowsFourPagesTitleAndGoesBackToVolume() {
        MainActivity main = openMain();
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Four pages, starting at VOLUME, with the saved nickname as the title.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(DeviceMode.VOLUME.getCode(), pager.getCurrentItem());
        assertEquals("Kitchen", ((TextView) main.findViewById(R.id.title_label)).getText().toString());

        swipeTo(main, DeviceMode.LIGHT);
        main.findViewById(R.id.sidedrawer_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sidedrawer_parent_frame).getVisibility());
        // The first back only closes the open drawer and leaves the page at LIGHT; the second back
        // returns to VOLUME.
        main.onBackPressed();
        Phone.runUntil(10000, () -> main.findViewById(R.id.sidedrawer_parent_frame).getVisibility() != View.VISIBLE);
        assertEquals(DeviceMode.LIGHT.getCode(), pager.getCurrentItem());
        main.onBackPressed();
        Phone.runUntil(10000, () -> {
            pager.computeScroll();
            return demo().getDeviceState().getMode() == DeviceMode.VOLUME;
        });
        assertEquals(DeviceMode.VOLUME.getCode(), pager.getCurrentItem());

        // a main screen opened later starts at the speaker's page
        swipeTo(main, DeviceMode.PRESET);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(DeviceMode.PRESET.getCode(), ((ViewPager) again.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void powerButtonSwitchesStandbyAndMasksThePages() {
        MainActivity main = openMain();
        View mask = main.findViewById(R.id.poweroff_mask);
        ViewPager pager = main.findViewById(R.id.view_pager);
        // The right button switches power: the first press puts the speaker in standby, shows the
        // mask, disables the pager and the volume page's mute button and swaps the icon; the
        // second press undoes each.
        main.findViewById(R.id.right_button).performClick();
        Phone.runUntil(10000, () -> mask.getVisibility() == View.VISIBLE);
        assertEquals(PowerState.kStandby, demo().getDeviceState().getPowerMode());
        assertFalse(pager.isEnabled());
        assertFalse(page(main, DeviceMode.VOLUME).findViewById(R.id.mute_button).isEnabled());
        assertEquals("cmn_power_off", powerIcon(main));

        main.findViewById(R.id.right_button).performClick();
        Phone.runUntil(10000, () -> mask.getVisibility() == View.GONE);
        assertEquals(PowerState.kOn, demo().getDeviceState().getPowerMode());
        assertTrue(pager.isEnabled());
        assertTrue(page(main, DeviceMode.VOLUME).findViewById(R.id.mute_button).isEnabled());
        assertEquals("cmn_power_on", powerIcon(main));
    }

    @Test
    public void sideDrawerEntriesOpenTheirScreens() {
        MainActivity main = openMain();
        View drawer = main.findViewById(R.id.sidedrawer_parent_frame);
        ListView menu = main.findViewById(R.id.menu_list);
        // Indexed by menu position: index 3 is a header and is never clicked, and index 0, the
        // connection screen, is clicked last.
        String[] opened = {"ConnectionActivity", "SleepTimerActivity", "SettingRootActivity", "(header)",
                "HowtoStereoPairActivity", "HowtoAnalogChainActivity"};
        // The drawer is opened again for each entry, since a click on an entry closes it.
        for (int i : new int[]{1, 2, 4, 5}) {
            main.findViewById(R.id.sidedrawer_button).performClick();
            menu.getChildAt(i).performClick();
            assertEquals(opened[i], nextScreen(main));
            Phone.runUntil(10000, () -> drawer.getVisibility() != View.VISIBLE);
        }

        // closes with a flick to the left, or a tap beside it
        main.findViewById(R.id.sidedrawer_button).performClick();
        View flick = main.findViewById(R.id.flick_frame);
        // A down at x 300 and a move to x 100 make a 200-pixel drag to the left on the flick
        // frame, which closes the drawer.
        flick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        flick.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        Phone.runUntil(10000, () -> drawer.getVisibility() != View.VISIBLE);
        main.findViewById(R.id.sidedrawer_button).performClick();
        // A click on the drawer's parent frame, beside the menu, closes it as well.
        drawer.performClick();
        Phone.runUntil(10000, () -> drawer.getVisibility() != View.VISIBLE);

        // no sleep timer while the speaker is in standby
        main.findViewById(R.id.right_button).performClick();
        Phone.runUntil(10000, () -> demo().getDeviceState().getPowerMode() == PowerState.kStandby);
        main.findViewById(R.id.sidedrawer_button).performClick();
        // In standby the sleep timer entry at index 1 starts no screen.
        menu.getChildAt(1).performClick();
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());

        menu.getChildAt(0).performClick();
        assertEquals(opened[0], nextScreen(main));
    }

    private static String powerIcon(MainActivity main) {
        ImageButton power = main.findViewById(R.id.right_button);
        // Gives the resource entry name of the drawable the power button was set from, such as
        // cmn_power_on.
        return main.getResources().getResourceEntryName(shadowOf(power.getDrawable()).getCreatedFromResId());
    }

    private static String nextScreen(MainActivity main) {
        // The regex drops everything up to the last dot, so a full class name such as
        // ...connect.ConnectionActivity becomes ConnectionActivity.
        return shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName()
                .replaceAll(".*\\.", "");
    }
}
