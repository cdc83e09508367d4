/*
 * Walks the connection screens as a user would. The app is launched through StartupActivity, the
 * intro is ended, and the ConnectionActivity that follows is driven by touches and clicks while
 * the tests read the fragment in R.id.fragment_container and the texts under given views. They
 * cover the device list and the bluetooth-off panel as Bluetooth switches, and the background the
 * panel takes from the selected speaker's light mode. They also cover the update alert for a
 * speaker with version -1, where tapping DEMO leads with and without a nickname, and the app info
 * screen's links, switches, licences and reset. Phone.next() hands over the next screen opened.
 */
package com.obmelio.jp.bleapp.view.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.BleApplication;
import com.obmelio.jp.bleapp.Phone;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.LightStatusHandler.LightState;
import com.obmelio.jp.bleapp.view.StartupActivity;
import com.obmelio.jp.bleapp.view.connect.info.AppInfoActivity;
import com.obmelio.jp.bleapp.view.connect.info.LicenseActivity;
import com.obmelio.jp.bleapp.view.main.MainActivity;
import com.obmelio.jp.bleapp.view.main.setting.SettingNameActivity;
import com.obmelio.pioneer.scsapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import speaker.StandInSpeaker;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionScreensTest {

    private BleApplication app;

    @Before
    public void setUp() {
        app = Phone.setUp();
    }

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    /** Starts the app from the launcher and lets the intro end: the connection screen. */
    private ConnectionActivity launch() {
        // The launcher intent is set on StartupActivity, so the app's real start path runs before
        // the connection screen appears.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, StartupActivity.class);
        Activity startup = Robolectric.buildActivity(StartupActivity.class, intent).setup().get();
        Phone.endIntro(startup);
        // The cast expects the first screen after the intro to be ConnectionActivity.
        return (ConnectionActivity) Phone.next();
    }

    /**
     * Gathers every text found under the view with the given id into a fresh list, in the order
     * Phone.texts collects them.
     */
    private static List<String> texts(Activity activity, int id) {
        return Phone.texts(activity.findViewById(id), new ArrayList<String>());
    }

    /** The last list row showing the text (a direct child of the list). */
    private static View row(ListView list, String text) {
        // Searching from the last child backward returns the bottom-most row with the text, so a
        // later duplicate wins over an earlier one; only rows currently laid out as children are
        // seen.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            if (Phone.texts(list.getChildAt(i), new ArrayList<String>()).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists every text in the list, to show what was there instead.
        throw new AssertionError(text + " not in " + Phone.texts(list, new ArrayList<String>()));
    }

    private static void touch(View view) {
        // A down and then an up 50 ms later at (1, 1), timed in uptime milliseconds as MotionEvent
        // expects, make a tap that goes through the view's touch handling rather than
        // performClick.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static Object shown(ConnectionActivity screen) {
        // Returns null when no fragment is in the container, as while the bluetooth-off panel is
        // showing.
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void searchScreensFollowDevicesAndBluetooth() {
        final ConnectionActivity screen = launch();
        assertTrue(shown(screen) instanceof DeviceListFragment);
        List<String> list = texts(screen, R.id.device_list);
        assertEquals("Speakers", list.get(0));
        // The text right after DEMO's first occurrence in the list is expected to be DEMO again.
        assertEquals("DEMO", list.get(list.indexOf("DEMO") + 1));
        assertEquals("Select Speaker", texts(screen, R.id.actionbar_frame).get(0));
        // the info tip comes after 5 s when no activated speaker is around
        Phone.runUntil(15000, () -> texts(screen, R.id.tips_frame).contains("Tap the info button for app settings."));

        Phone.bluetooth(false);
        // Bluetooth off removes the list fragment and shows the off panel; Bluetooth on brings the
        // list back and hides the panel as INVISIBLE, not GONE.
        Phone.runUntil(10000, () -> screen.findViewById(R.id.fragment_bluetooth_off).getVisibility() == View.VISIBLE);
        assertEquals(null, shown(screen));
        assertTrue(texts(screen, R.id.fragment_bluetooth_off).contains(screen.getString(R.string.connect_bluetooth_turnon)));

        Phone.bluetooth(true);
        Phone.runUntil(10000, () -> shown(screen) instanceof DeviceListFragment);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.fragment_bluetooth_off).getVisibility());

        // The action bar's right button opens the app info screen.
        screen.findViewById(R.id.right_button).performClick();
        assertTrue(Phone.next() instanceof AppInfoActivity);
    }

    @Test
    public void bluetoothOffScreenTakesTheSelectedSpeakersLight() {
        // The connection service is started here directly, not through the launcher, and DEMO is
        // connected, so its light mode is known before the screen is built.
        app.initConnection();
        final DapDevice demo = Phone.connectDemo();
        demo.setRaveMode(LightState.kChillMid);
        Phone.runUntil(10000, () -> demo.getDeviceState().getRaveMode() == LightState.kChillMid);
        Phone.bluetooth(false);
        // The screen is built after Bluetooth is off, so it shows the off panel at once, with the
        // chill background that matches the selected speaker's kChillMid mode.
        ConnectionActivity screen = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        final View off = screen.findViewById(R.id.fragment_bluetooth_off);
        Phone.runUntil(10000, () -> off.getVisibility() == View.VISIBLE);
        ImageView back = off.findViewById(R.id.back_image);
        assertEquals(R.drawable.list_bg_chill, shadowOf(back.getDrawable()).getCreatedFromResId());
    }

    /** Taps the DEMO speaker's cell, shown under its name: Connecting shows. */
    private void tapDemo(String name) {
        final ConnectionActivity screen = launch();
        // A short run after launch lets the list fill its rows before the touch.
        Phone.run(300);
        ListView list = screen.findViewById(R.id.device_list);
        touch(row(list, name));
        // The wait holds for the connecting fragment, whose name label must show the text that was
        // tapped, which is the nickname when one is saved.
        Phone.runUntil(10000, () -> shown(screen) instanceof ConnectingFragment);
        assertEquals(name, ((TextView) screen.findViewById(R.id.device_name_label)).getText().toString());
    }

    private Activity opened() {
        // A one-element array lets the lambda keep the activity it found, since a lambda may only
        // capture effectively final locals.
        final Activity[] next = new Activity[1];
        Phone.runUntil(15000, () -> (next[0] = Phone.next()) != null);
        return next[0];
    }

    @Test
    public void speakerWithOldFirmwareShowsTheUpdateAlert() {
        StandInSpeaker speaker = new StandInSpeaker("12:34:56:78:9A:BC", "SP:Garden", 0xA1B2C3);
        // A version of -1 is expected to count as too old: tapping the speaker brings up the
        // update alert, and the list fragment stays instead of a connecting screen.
        speaker.version = -1;
        speaker.advertise();
        final ConnectionActivity screen = launch();
        final ListView list = screen.findViewById(R.id.device_list);
        Phone.runUntil(15000, () -> Phone.texts(list, new ArrayList<String>()).contains("Garden"));
        touch(row(list, "Garden"));
        // This class has no tearDown for the speaker, so it is silenced right after the tap.
        speaker.silence();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.alert_update_device),
                ((TextView) shadowOf(alert).getCustomTitleView()).getText().toString());
        assertTrue(shown(screen) instanceof DeviceListFragment);
    }

    @Test
    public void tappingUnnamedDemoConnectsToRoomNameScreen() {
        tapDemo("DEMO");
        assertTrue(opened() instanceof SettingNameActivity);
    }

    @Test
    public void tappingNamedDemoConnectsToMainScreen() {
        // A saved nickname for the DEMO speaker's address changes both the label to tap and the
        // screen that follows: MainActivity instead of the room name setting.
        AppServices.getInstance().saveNickname(null, "00:00:00:00:00:00", "Kitchen");
        Phone.runUntil(10000, () -> AppServices.getInstance().getNickname("00:00:00:00:00:00").length() > 0);
        tapDemo("Kitchen");
        assertTrue(opened() instanceof MainActivity);
    }

    @Test
    public void appInfoShowsAndKeepsSettings() {
        final AppServices services = AppServices.getInstance();
        // The POWER tip is switched off first, so the Show Tips switch can later prove that it
        // turns tips back on.
        services.disableTip(AppServices.BleFeature.POWER);
        launch().findViewById(R.id.right_button).performClick();
        final AppInfoActivity info = (AppInfoActivity) Phone.next();
        ListView list = info.findViewById(R.id.settings_list);
        assertTrue(Phone.texts(list, new ArrayList<String>()).contains("1.0 (1)"));

        View privacy = row(list, "Privacy Policy");
        privacy.performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.audio-vendor.example/privacy/", browser.getDataString());
        // the list reuses a row's view for another row (here the version's): it does not act as the old one
        list.getAdapter().getView(1, privacy, list).performClick();
        // No browser intent follows, so the reused view acts for the version row it now shows.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The first touch turns auto reconnect off; the wait covers the setting being saved.
        touch(row(list, "Auto Reconnect").findViewById(R.id.setting_switch));
        Phone.runUntil(10000, () -> !services.isAutoConnect());
        // the row bound again, as when scrolled back, keeps the switch as the user left it: a touch turns it on
        View auto = row(list, "Auto Reconnect");
        // getPositionForView finds the row's own adapter position, so the same view is bound again
        // to the same row.
        list.getAdapter().getView(list.getPositionForView(auto), auto, list);
        touch(auto.findViewById(R.id.setting_switch));
        Phone.runUntil(10000, services::isAutoConnect);
        touch(auto.findViewById(R.id.setting_switch));
        Phone.runUntil(10000, () -> !services.isAutoConnect());
        touch(row(list, "Show Tips").findViewById(R.id.setting_switch));
        Phone.runUntil(10000, () -> services.isTipEnabled(AppServices.BleFeature.POWER));

        row(list, "Licenses").performClick();
        LicenseActivity licence = (LicenseActivity) Phone.next();
        assertTrue(((TextView) licence.findViewById(R.id.license_label)).getText().toString().contains("Apache License"));

        // Reset asks first: until the positive button is pressed auto reconnect stays off;
        // confirming turns it back on and closes the info screen.
        info.findViewById(R.id.info_reset_button).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertFalse(services.isAutoConnect());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.runUntil(10000, services::isAutoConnect);
        assertTrue(info.isFinishing());
    }
}
