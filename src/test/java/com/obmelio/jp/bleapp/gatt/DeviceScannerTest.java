/*
 * Robolectric tests of DeviceScanner finding speakers. A listener records found devices and each
 * scan on/off change. Advertisements come from a StandInSpeaker or from hear, which builds a raw
 * scan record and hands it to every system scan callback. Found devices are keyed in getDevices by
 * an identifier in hex, next to the DEMO speaker's entry.
 */
package com.obmelio.jp.bleapp.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.obmelio.jp.bleapp.Phone;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.DeviceState;
import com.obmelio.jp.bleapp.control.LightStatusHandler.LightState;
import com.obmelio.jp.bleapp.control.PowerStatusHandler.PowerState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import speaker.StandInSpeaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Searching: DeviceScanner finds speakers from their advertisements. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScannerTest {

    private final List<GattDevice> found = new ArrayList<>();
    private final List<Boolean> scanChanges = new ArrayList<>();
    private final DeviceScanner.ScanListener listener = new DeviceScanner.ScanListener() {
        @Override
        public void onDeviceFound(DeviceScanner scanner, GattDevice device) {
            found.add(device);
        }

        @Override
        public void onScanChanged(DeviceScanner scanner, boolean enabled) {
            scanChanges.add(enabled);
        }

        @Override
        public void onDeviceLost(DeviceScanner scanner, GattDevice device) {
        }
    };

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    @Test
    public void findsTheSpeakerKeepsItsSignalForgetsItInSilenceAndFollowsBluetooth() {
        Phone.setUp();
        // The scanner keys this device by the third argument in hex, A1B2C3, and takes the part of
        // the advertised name after "SP:" as its name.
        StandInSpeaker speaker = new StandInSpeaker("12:34:56:78:9A:BC", "SP:Garden", 0xA1B2C3);
        speaker.advertise();
        DeviceScanner scanner = DeviceScanner.getInstance();
        scanner.addListener(listener);
        scanner.startScan();
        Phone.runUntil(10000, () -> found.size() == 1);
        final GattDevice device = found.get(0);
        assertEquals(new HashSet<>(Arrays.asList("00:00:00:00:00:00", "A1B2C3")), scanner.getDevices().keySet());
        assertEquals("Garden", device.getName());

        speaker.rssi = -45;
        // A new RSSI reaches the device within 5 s. After the speaker falls silent, its RSSI is
        // expected to become null within 20 s.
        Phone.runUntil(5000, () -> Integer.valueOf(-45).equals(device.getRssi()));
        speaker.silence();
        Phone.runUntil(20000, () -> device.getRssi() == null);

        // Turning Bluetooth off, then on, reports scanning stopped and then started, each waited
        // for in turn.
        bluetooth(false);
        bluetooth(true);
        assertEquals(Arrays.asList(false, true), scanChanges);
    }

    @Test
    public void onlyAdvertisementsWithTheSignatureMakeDevices() {
        Phone.setUp();
        DeviceScanner scanner = DeviceScanner.getInstance();
        scanner.addListener(listener);
        scanner.startScan();
        // the system scanner fails to start: the next start asks it again
        ScanCallback failed = shadowOf(Phone.adapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        Phone.adapter().getBluetoothLeScanner().stopScan(failed);
        failed.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        scanner.startScan();
        assertEquals(1, shadowOf(Phone.adapter().getBluetoothLeScanner()).getScanCallbacks().size());

        // The first is refused for 0x01 at position 2 where the others have 0x00, and the second
        // for having nine bytes. The last two have ten bytes each and are keyed by the bytes at
        // positions 6 to 8: 0A0B0C and 0D0E0F.
        hear("01:00:00:00:00:01", "SP:Wrong", 0x06, 0x2F, 0x01, 1, 0x40, 1, 0, 0, 1, 0);
        hear("01:00:00:00:00:02", "SP:Short", 0x06, 0x2F, 0x00, 1, 0x40, 1, 0, 0, 2);
        hear("01:00:00:00:00:03", "SP:Kitchen", 0x06, 0x2F, 0x00, 1, 0x60, 2, 0x0A, 0x0B, 0x0C, 0);
        hear("01:00:00:00:00:04", null, 0x06, 0x2F, 0x00, 1, 0x40, 1, 0x0D, 0x0E, 0x0F, 0);
        Phone.runUntil(5000, () -> found.size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("00:00:00:00:00:00", "0A0B0C", "0D0E0F")), scanner.getDevices().keySet());
        // An advertisement without a name yields a device whose name is null.
        assertEquals(null, found.get(1).getName());
        DapDevice device = (DapDevice) found.get(0);
        assertEquals("Kitchen", device.getName());
        DeviceState state = device.getDeviceState();
        // Flags 0x60 are LED 0x40 plus standby 0x20, so power reads kStandby.
        assertEquals(PowerState.kStandby, state.getPowerMode());
        assertEquals(LightState.kChillHi, state.getRaveMode());
    }

    // The phone's Bluetooth stack hears an advertisement: flags, then manufacturer data
    private static void hear(String address, String name, int... data) {
        BluetoothDevice device = Phone.adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Five header bytes: a three-byte flags structure (length 2, type, value 6), then the
        // manufacturer data's length and type. That length counts the type byte, hence data.length
        // + 1.
        byte[] record = new byte[data.length + 5];
        record[0] = 2;
        record[1] = ScanRecord.DATA_TYPE_FLAGS;
        record[2] = 6;
        record[3] = (byte) (data.length + 1);
        record[4] = (byte) ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA;
        for (int i = 0; i < data.length; i++) {
            record[i + 5] = (byte) data[i];
        }
        // The result carries an RSSI of -70 and a timestamp of 0.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -70, 0);
        // Every callback the shadow scanner holds gets the result, as each active scan would.
        for (ScanCallback callback : shadowOf(Phone.adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void bluetooth(boolean on) {
        // The count is taken before toggling, so the wait ends on the new report and not on an
        // earlier one.
        final int count = scanChanges.size();
        Phone.bluetooth(on);
        Phone.runUntil(5000, () -> scanChanges.size() > count);
    }
}
