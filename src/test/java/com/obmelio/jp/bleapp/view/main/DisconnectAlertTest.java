/*
 * Checks what the settings screen does when the selected DEMO speaker leaves the active state. A
 * link lost from the GATT side shows the disconnected alert, whose positive button opens
 * ConnectionActivity; a disconnect started by the app opens ConnectionActivity at once, and no
 * alert is shown. connected() builds the shared setup: the connection service is started, DEMO is
 * connected with its screen marked SETTING_ROOT, and SettingRootActivity is brought up.
 */
package com.obmelio.jp.bleapp.view.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.widget.TextView;

import com.obmelio.jp.bleapp.Phone;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.DeviceState.ScreenType;
import com.obmelio.jp.bleapp.gatt.DeviceScanner;
import com.obmelio.jp.bleapp.view.connect.ConnectionActivity;
import com.obmelio.jp.bleapp.view.main.setting.SettingRootActivity;
import com.obmelio.pioneer.scsapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DisconnectAlertTest {

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    /** The speaker drops the link: the alert shows; confirming it opens the connection screen. */
    @Test
    public void linkLossShowsTheAlertAndConfirmingReturnsToConnection() {
        Activity screen = connected().get();
        // The disconnected state, with a success status, is reported through the object
        // SleepTimerActivityTest.speaker returns for the selected device, as a dropped link would
        // report it.
        SleepTimerActivityTest.speaker(selected())
                .onConnectionState(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        Phone.runUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(screen.getString(R.string.alert_disconnected_title),
                ((TextView) shadowOf(alert).getCustomTitleView()).getText().toString());
        // peek leaves the queue as it is: nothing has been started while the alert waits.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short run after confirming lets the alert's action open the next screen.
        Phone.run(100);
        assertTrue(Phone.next() instanceof ConnectionActivity);
    }

    /** Any other loss of the active state (here the app disconnects) returns there without the alert. */
    @Test
    public void otherStateLossReturnsToConnectionDirectly() {
        ActivityController<SettingRootActivity> controller = connected();
        selected().disconnect();
        // A disconnect by the app starts the connection screen at once, before the phone is run at
        // all.
        assertEquals(ConnectionActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .peekNextStartedActivity().getComponent().getClassName());
        // the connection screen covers this one
        controller.pause().stop();
        // After the pause and stop, running 500 must bring no late alert.
        Phone.run(500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static DapDevice selected() {
        return (DapDevice) DeviceScanner.getInstance().getSelectedDevice();
    }

    private static ActivityController<SettingRootActivity> connected() {
        Phone.setUp().initConnection();
        // The device state is marked SETTING_ROOT, matching the activity built next.
        Phone.connectDemo().getDeviceState().setScreen(ScreenType.SETTING_ROOT);
        return Robolectric.buildActivity(SettingRootActivity.class).setup();
    }
}
