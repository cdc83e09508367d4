/*
 * Drives the app's Bluetooth stack against a StandInSpeaker under Robolectric. Each test starts
 * with the speaker advertising, scans with DeviceScanner, selects the entry under the key
 * "A1B2C3", calls connect() and runs the phone with Phone.runUntil until the device reports the
 * wanted ConnectionState. Flags set on the speaker before connecting (answerAtOnce,
 * denyActivation, dropLinks, missing) choose the path the connection takes. The assertions then
 * check the activation outcome, DeviceCache, the number of GATT connections opened, or the
 * DeviceState the speaker sends back. tearDown silences the speaker first, then tears the phone
 * down.
 */
package com.obmelio.jp.bleapp.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.obmelio.jp.bleapp.BleApplication;
import com.obmelio.jp.bleapp.Phone;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.DeviceState;
import com.obmelio.jp.bleapp.control.LightStatusHandler.LightState;
import com.obmelio.jp.bleapp.control.MuteHandler.MuteState;
import com.obmelio.jp.bleapp.control.PlaybackSourceHandler.PlaybackSource;
import com.obmelio.jp.bleapp.control.PlaybackStatusHandler.PlaybackState;
import com.obmelio.jp.bleapp.control.PowerStatusHandler.PowerState;
import com.obmelio.jp.bleapp.control.SleepTimerStatusHandler.SleepTimerPreset;
import com.obmelio.jp.bleapp.gatt.GattDevice.ActivationState;
import com.obmelio.jp.bleapp.gatt.GattDevice.ConnectionState;
import com.obmelio.jp.bleapp.view.connect.info.LicenseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import speaker.StandInSpeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connecting to the stand-in speaker through DeviceScanner, GattDevice and GattTransport. */
@RunWith(RobolectricTestRunner.class)
public class GattDeviceTest {

    /**
     * The speaker's Bluetooth address; the retry test looks the remote device up by it to count
     * its GATT connections.
     */
    private static final String MAC = "12:34:56:78:9A:BC";
    private BleApplication app;
    private StandInSpeaker speaker;

    @Before
    public void setUp() {
        app = Phone.setUp();
        // The speaker is built and advertising before every test, so each test can scan for it;
        // tests that need other behaviour set its public flags before they connect.
        speaker = new StandInSpeaker(MAC, "SP:Garden", 0xA1B2C3);
        speaker.advertise();
    }

    @After
    public void tearDown() {
        speaker.silence();
        Phone.tearDown();
    }

    /**
     * Scans until the key "A1B2C3" appears in the scanner's device map, with a limit of 10000
     * passed to Phone.runUntil, then selects that entry and connects it; the cast expects the
     * scanner to hand back a DapDevice.
     */
    private DapDevice connect(ConnectionState until) {
        final DeviceScanner scanner = DeviceScanner.getInstance();
        scanner.startScan();
        Phone.runUntil(10000, () -> scanner.getDevices().containsKey("A1B2C3"));
        return connect((DapDevice) scanner.selectDevice("A1B2C3"), until);
    }

    /**
     * Shared by the scanning path above and by the restart test, which reconnects a device read
     * back from disk without scanning again.
     */
    private static DapDevice connect(final DapDevice device, final ConnectionState until) {
        device.connect();
        Phone.runUntil(20000, () -> device.getState() == until);
        return device;
    }

    @Test
    public void newSpeakerIsActivatedWhenItPermits() {
        // Once ACTIVE is reached, the permit is expected on the device and in DeviceCache, and the
        // volume range read from the speaker must be valid.
        DapDevice device = connect(ConnectionState.ACTIVE);
        assertEquals(ActivationState.ACTIVATE_PERMIT, device.getActivation());
        assertTrue(DeviceCache.getInstance().isActivated("A1B2C3"));
        assertTrue(device.getDeviceState().isVolumeRangeValid());
    }

    @Test
    public void speakerAnsweringInsideThePhonesCallIsHeard() {
        // The speaker replies before the phone's GATT call returns; the test passes only if ACTIVE
        // is still reached, so so early a reply must not be lost.
        speaker.answerAtOnce = true;
        connect(ConnectionState.ACTIVE);
    }

    @Test
    public void refusedActivationDisconnects() {
        // With activation refused, the device is expected to end DISCONNECTED with ACTIVATE_DENY,
        // and nothing is stored as activated.
        speaker.denyActivation = true;
        DapDevice device = connect(ConnectionState.DISCONNECTED);
        assertEquals(ActivationState.ACTIVATE_DENY, device.getActivation());
        assertFalse(DeviceCache.getInstance().isActivated("A1B2C3"));
    }

    @Test
    public void lostConnectionIsRetriedTwice() {
        // Every link drops: one first attempt plus two retries gives the 3 BluetoothGatt instances
        // that Robolectric's shadow records for the device.
        speaker.dropLinks = true;
        connect(ConnectionState.DISCONNECTED);
        assertEquals(3, shadowOf(Phone.adapter().getRemoteDevice(MAC)).getBluetoothGatts().size());
    }

    @Test
    public void speakerLackingACharacteristicIsLeft() {
        // Without the VOLUME_RANGE characteristic the device gives up before any activation, so
        // the activation state stays NONE.
        speaker.missing = GattUuid.VOLUME_RANGE;
        DapDevice device = connect(ConnectionState.DISCONNECTED);
        assertEquals(ActivationState.NONE, device.getActivation());
    }

    @Test
    public void controlsReachTheSpeakerAndItsStateComesBack() {
        // Each control is sent at once; the wait then holds until the DeviceState shows every
        // value sent, together with shuffle being available.
        DapDevice device = connect(ConnectionState.ACTIVE);
        device.setVolume(20);
        device.setMute(true);
        device.setPower(false);
        device.setRaveMode(LightState.kChillMid);
        device.setPlaybackSource(PlaybackSource.kUsb);
        device.play();
        device.setSleepTimer(SleepTimerPreset.k30);
        final DeviceState state = device.getDeviceState();
        Phone.runUntil(10000, () -> state.getVolumeLevel() == 20 && state.getMuteStatus() == MuteState.kOn
                && state.getPowerMode() == PowerState.kStandby && state.getRaveMode() == LightState.kChillMid
                && state.getPlaybackSource() == PlaybackSource.kUsb && state.getPlaybackStatus() == PlaybackState.kPlay
                && state.getSleepTimer() == SleepTimerPreset.k30 && state.isShuffleAvailable());
    }

    @Test
    public void bluetoothOffPutsTheSpeakerToSleepAndOnReconnectsIt() {
        final DapDevice device = connect(ConnectionState.ACTIVE);
        // A screen is open while Bluetooth goes off; the device is expected to go to SLEEP and,
        // once Bluetooth is back on, to reach ACTIVE again without another connect call.
        Robolectric.buildActivity(LicenseActivity.class).setup();
        Phone.bluetooth(false);
        Phone.runUntil(10000, () -> device.getState() == ConnectionState.SLEEP);
        Phone.bluetooth(true);
        Phone.runUntil(20000, () -> device.getState() == ConnectionState.ACTIVE);
    }

    @Test
    public void keepsTheSpeakerAcrossNotifyOffLinkLossAndRestart() {
        DapDevice device = connect(ConnectionState.ACTIVE);
        // Room 3 is set here and read back after the restart to show that it was kept.
        device.setRoomNo(3);
        // The app's own disconnect is expected to change the state at once, with no running of the
        // phone, to NOTIFYOFF; connectSelected then brings the device back to ACTIVE.
        DeviceScanner.getInstance().disconnectSelected();
        assertEquals(ConnectionState.NOTIFYOFF, device.getState());
        DeviceScanner.getInstance().connectSelected();
        Phone.runUntil(10000, () -> device.getState() == ConnectionState.ACTIVE);
        // Here the link is lost from the Bluetooth side, through Robolectric's shadow, rather than
        // by the app, and the device ends DISCONNECTED.
        shadowOf(Phone.adapter().getRemoteDevice(MAC))
                .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        Phone.runUntil(10000, () -> device.getState() == ConnectionState.DISCONNECTED);

        // the next start reads the remembered speakers back and selects the last one
        Phone.runUntil(10000, () -> new File(app.getFilesDir(), "serialize_last_devices.dat").length() > 0
                && new File(app.getFilesDir(), "serialize_activated_devices.dat").length() > 0);
        // Tearing the phone down and calling onCreate again acts as a fresh start; it must follow
        // the wait above, since the selection and the cache are read back from those two files.
        Phone.tearDown();
        app.onCreate();
        DapDevice again = (DapDevice) DeviceScanner.getInstance().getSelectedDevice();
        assertEquals("A1B2C3", again.getLabel());
        assertTrue(DeviceScanner.getInstance().getCachedDevices().containsKey("A1B2C3"));
        // an activated speaker is asked with request 0: no new permit is needed
        speaker.denyActivation = true;
        // Reconnecting the restored device without a scan must reach ACTIVE and bring back room 3
        // set before the restart.
        connect(again, ConnectionState.ACTIVE);
        assertEquals(3, (int) again.getDeviceState().getRoomNo());
    }
}
