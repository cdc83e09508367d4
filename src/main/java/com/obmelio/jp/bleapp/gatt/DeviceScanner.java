/*
 * A singleton BLE scanner that turns advertisements into GattDevice entries keyed by a static id
 * taken from manufacturer data, or by MAC when that id is missing. Results from the legacy
 * LeScanCallback or the API 21+ ScanCallback go to onDeviceFound. onDeviceFound reposts to the
 * handler, parses the advertisement, creates or updates a DapDevice in devices and notifies
 * ScanListeners through the dispatcher. init must run once with a BleApplication context before
 * scanning. It seeds the map with a demo entry and the last cached device, and registers for
 * adapter-state broadcasts that reconnect or release the selected device. The devices map also
 * serves as the lock for device bookkeeping.
 */
package com.obmelio.jp.bleapp.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;

import com.obmelio.jp.bleapp.BleApplication;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.LogConfig;
import com.obmelio.jp.bleapp.util.SyncSet;
import com.obmelio.jp.bleapp.util.TimerScheduler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DeviceScanner {

    public interface ScanListener {
        void onDeviceFound(DeviceScanner scanner, GattDevice device);

        void onScanChanged(DeviceScanner scanner, boolean enabled);

        void onDeviceLost(DeviceScanner scanner, GattDevice device);
    }

    /**
     * Each callback is forwarded in turn to every listener in the set's snapshot(), rather than by
     * iterating the set directly.
     */
    private class ListenerDispatcher extends SyncSet<ScanListener> implements ScanListener {

        @Override
        public void onDeviceFound(DeviceScanner scanner, GattDevice device) {
            for (ScanListener listener : snapshot()) {
                listener.onDeviceFound(scanner, device);
            }
        }

        @Override
        public void onScanChanged(DeviceScanner scanner, boolean enabled) {
            for (ScanListener listener : snapshot()) {
                listener.onScanChanged(scanner, enabled);
            }
        }

        @Override
        public void onDeviceLost(DeviceScanner scanner, GattDevice device) {
            for (ScanListener listener : snapshot()) {
                listener.onDeviceLost(scanner, device);
            }
        }
    }

    private static DeviceScanner instance;
    /**
     * 0xFF is the Bluetooth AD type for Manufacturer Specific Data, the only structure this
     * scanner extracts.
     */
    private final Byte manufacturerDataType = (byte) 0xFF;
    private final ListenerDispatcher listeners = new ListenerDispatcher();
    private boolean scanning = false;
    private BluetoothAdapter adapter;
    private BluetoothAdapter.LeScanCallback leScanCallback = null;
    private ScanCallback scanCallback = null;
    private final Byte[] manufacturerDataFilter = new Byte[]{manufacturerDataType};
    private Context context;
    private final Handler handler = new Handler();
    private TimerScheduler scheduler;
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(i.getAction())) {
                final Bundle b = i.getExtras();
                int state = b.getInt(BluetoothAdapter.EXTRA_STATE);
                int last = b.getInt(BluetoothAdapter.EXTRA_PREVIOUS_STATE);
                // Only real transitions are acted on, and onAdapterState is posted so it runs on
                // the handler's thread.
                if (state != last) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAdapterState(state);
                        }
                    });
                }
            }
        }
    };
    private boolean receiverRegistered = false;

    public static final byte[] ADV_SIGNATURE = new byte[] { 0x06, 0x2F };
    /**
     * Keyed by CachedDevice.getAddress(), which holds the device label.
     */
    private final Map<String, DeviceCache.CachedDevice> cachedDevices = new HashMap<>();
    /**
     * Entries are stored under getLabel(). onDeviceFound looks them up by static id or MAC, so an
     * entry is found again only when its label equals that key.
     */
    private final Map<String, GattDevice> devices = new HashMap<>();
    private GattDevice selectedDevice;

    private DeviceScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initLollipopCallback();
        } else {
            initLegacyCallback();
        }
    }

    /**
     * Reads one AD structure: a length byte, a type byte, then length-1 data bytes. It returns the
     * step to the next structure, or 0 once every wanted type has been found. Example: [0x03,
     * 0xFF, 0x06, 0x2F] at offset 0 gives length 3 and type 0xFF. The two bytes 06 2F are stored,
     * the set empties, and 0 is returned. A length byte of 0 returns 1, which steps past padding.
     */
    private int parseAdStructure(byte[] data, int offset, Set<Byte> keys, SparseArray<byte[]> dict) {
        int length = data[offset];
        // Structures too short to hold a type, or running past the end, are skipped without being
        // read. A length byte of 0x80 or above is negative as a signed byte and yields a step of 0
        // or less.
        if (length < 2 || offset + 1 + length > data.length) {
            return length + 1;
        }

        for (Byte key : keys) {
            if (data[offset + 1] == key) {
                byte[] content = new byte[length - 1];
                for (int i = 0; i < length - 1; i++) {
                    content[i] = data[offset + 2 + i];
                }

                dict.put(key, content);
                // The break ends the loop right after the removal, so the iterator is not used
                // again on the changed set.
                keys.remove(key);
                break;
            }
        }

        if (keys.size() == 0) {
            return 0;
        }

        return length + 1;
    }

    public static DeviceScanner getInstance() {
        if (instance == null) {
            instance = new DeviceScanner();
        }

        return instance;
    }

    /**
     * Joins bytes 6 to 8 of a valid record as uppercase hex. For example, 1A 02 FF gives "1A02FF".
     * isValidRecord guarantees at least 10 bytes, so these indexes exist.
     */
    private String extractStaticId(SparseArray<byte[]> manufacturerData) {
        byte[] options = manufacturerData.get(manufacturerDataType);
        if (!isValidRecord(options)) {
            return null;
        }

        // Convert data to string
        try {
            String str = String.format(Locale.getDefault(), "%02X", options[6]);
            str += String.format(Locale.getDefault(), "%02X", options[7]);
            str += String.format(Locale.getDefault(), "%02X", options[8]);
            return str;
        } catch (Exception ignored) {
        }

        return null;
    }

    private void onAdapterState(int state) {
        // Any state other than STATE_ON, including the turning-on and turning-off states, reports
        // scanning as disabled, puts the selected device to sleep and stops the scan.
        if (state == BluetoothAdapter.STATE_ON) {
            listeners.onScanChanged(instance, true);
            // The context given to init must be a BleApplication, or this cast fails.
            BleApplication app = (BleApplication) context;
            if (app.hasStartedActivities()) {
                LogConfig.LogChannel.adapterTag.debug("##! Bluetooth: ACTIVE");
                connectSelected();
            }
        } else {
            listeners.onScanChanged(instance, false);
            LogConfig.LogChannel.adapterTag.debug("##! Bluetooth: DISABLE");
            releaseSelected();
        }
    }

    private void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Combine multiple records into one
        final BluetoothDevice d = device;
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (devices) {
                    // A fresh filter is needed for each record, because parseAdStructure removes
                    // types from the set as it finds them.
                    HashSet<Byte> filter = new HashSet<>(Arrays.asList(manufacturerDataFilter));
                    SparseArray<byte[]> byteDictionary = new SparseArray<>();
                    parseAdvertisement(scanRecord, filter, byteDictionary);

                    // Create combined device info
                    String address = extractStaticId(byteDictionary);
                    if (address == null) {
                        address = d.getAddress();
                    }

                    GattDevice device = devices.get(address);
                    byte[] options = byteDictionary.get(manufacturerDataType);

                    // Drops the first three characters: "XYZLamp" becomes "Lamp" and "XYZ" becomes
                    // "". Names shorter than three characters, or null, are kept as they are.
                    String name = d.getName();
                    if (d.getName() != null && d.getName().length() >= 3) {
                        name = d.getName().substring(3);
                    }
                    if (device == null) {
                        // Create new one
                        if (!isValidRecord(options)) {
                            return;
                        }

                        LogConfig.LogChannel.ioTag.debug("##! ad NEW          NAME = " + d.getName() + " mac = " + d.getAddress() + " static = " + address);
                        device = new DapDevice(context, d, name, address);
                        device.touch();
                        device.setRssi(rssi);
                        if (options != null) {
                            device.setLastValue(options);
                        }
                        device.setActivationPermitted();
                        devices.put(device.getLabel(), device);
                        // Notify about new device
                        listeners.onDeviceFound(DeviceScanner.this, device);
                    } else {
                        // Update search info
                        device.touch();
                        device.setRssi(rssi);
                        device.setName(name);
                        if (options != null) {
                            device.setLastValue(options);
                        }
                        // There are three update paths. If activation is unknown, the new
                        // BluetoothDevice is bound and reported through onDeviceFound. If the same
                        // key arrives from a different MAC, the device is rebound and reported
                        // through onDeviceLost. If the MAC is the same, the device is only marked
                        // permitted again.
                        if (device.isActivationUnknown()) {
                            LogConfig.LogChannel.ioTag.debug("##! ad LAST->FOUND  NAME = " + d.getName() + " mac = " + d.getAddress() + " static = " + address);
                            device.setBluetoothDevice(d);
                            device.setActivationPermitted();
                            listeners.onDeviceFound(DeviceScanner.this, device);
                        } else {
                            if (!device.getAddress().equalsIgnoreCase(d.getAddress())) {
                                LogConfig.LogChannel.ioTag.debug("##! ad CHG_ADR      NAME = " + d.getName() + " mac = " + d.getAddress() + " static = " + address);
                                device.setBluetoothDevice(d);
                                device.setActivationPermitted();
                                listeners.onDeviceLost(DeviceScanner.this, device);
                            } else {
                                if (!device.isActivationPermitted()) {
                                    LogConfig.LogChannel.ioTag.debug("##! ad NON->REFIND  NAME = " + d.getName() + " mac = " + d.getAddress() + " static = " + address);
                                }
                                device.setActivationPermitted();
                            }
                        }
                    }
                }
            }
        });
    }

    private void parseAdvertisement(byte[] data, Set<Byte> filter, SparseArray<byte[]> result) {
        if (data == null || data.length <= 0) {
            return;
        }

        int offset = 0;
        while (true) {
            // Stops once all wanted types are found (step 0), when the step is 0 or less, or at
            // the end of the data.
            int len = parseAdStructure(data, offset, filter, result);
            if (len == 0) {
                return;
            }

            offset += len;
            // Without the len <= 0 check, a negative step could move the offset backwards and loop
            // forever.
            if (len <= 0 || offset >= data.length) {
                return;
            }
        }
    }

    /**
     * A valid record has at least 10 bytes, starts with ADV_SIGNATURE and has a zero third byte.
     */
    private boolean isValidRecord(byte[] options) {
        if (options == null || options.length < 10 ||
                ADV_SIGNATURE[0] != options[0] || ADV_SIGNATURE[1] != options[1] ||
                options[2] != 0) {
            return false;
        }

        return true;
    }

    /**
     * Added by init and by reset. It has no BluetoothDevice and is stored under its own label.
     */
    private void addDemoDevice() {
        GattDevice device = new DapDevice("DEMO", "00:00:00:00:00:00");
        devices.put(device.getLabel(), device);
    }

    /**
     * Returns early when slot 0 is already running, so repeated startScan calls do not stack
     * timers. It refreshes every device's time first, then repeats on slot 0 (1000/1000 ms),
     * resetting each device for which isRecent(10000L) is false.
     */
    private void scheduleRefresh() {
        if (scheduler.isScheduled(0)) {
            return;
        }

        synchronized (devices) {
            for (GattDevice device : devices.values()) {
                device.refreshTime();
            }
        }

        scheduler.scheduleRepeating(0, 1000, 1000, new Runnable() {
            @Override
            public void run() {
                synchronized (devices) {
                    for (GattDevice device : devices.values()) {
                        if (!device.isRecent(10000L)) {
                            device.reset();
                        }
                    }
                }
            }
        });
    }

    private void stopScheduler() {
        scheduler.cancelAll();
    }

    private void initLegacyCallback() {
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                DeviceScanner.this.onDeviceFound(device, rssi, scanRecord);
            }
        };
    }

    @TargetApi(21)
    private void initLollipopCallback() {
        scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // Clearing the flag lets a later startScan try again.
                scanning = false;
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (result != null) {
                    // A result without a scan record passes null. parseAdvertisement then extracts
                    // nothing, so the key falls back to the MAC and new devices are rejected.
                    DeviceScanner.this.onDeviceFound(result.getDevice(), result.getRssi(), (result.getScanRecord() != null ? result.getScanRecord().getBytes() : null));
                }
            }
        };
    }

    private void unregisterStateReceiver() {
        if (receiverRegistered) {
            context.unregisterReceiver(stateReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * The previous selection is deallocated even when the same id is chosen again. A null or
     * unknown id leaves no device selected.
     */
    public GattDevice selectDevice(String id) {
        synchronized (devices) {
            if (selectedDevice != null) {
                selectedDevice.dealloc();
            }

            if (id != null) {
                selectedDevice = devices.get(id);
            } else {
                selectedDevice = null;
            }

            return selectedDevice;
        }
    }

    public void init(Context context) {
        // A second call is ignored while an adapter is set. After release, getInstance builds a
        // fresh scanner that needs init again.
        if (adapter != null) {
            return;
        }

        this.context = context;
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        scanning = false;
        scheduler = new TimerScheduler(BleApplication.getMainHandler(), 1);
        // Add demo device
        addDemoDevice();

        // DeviceCache.loadAll must have run first, or this list is null.
        List<DeviceCache.CachedDevice> dapDevices = DeviceCache.getInstance().getDevices();

        for (DeviceCache.CachedDevice cached : dapDevices) {
            cachedDevices.put(cached.getAddress(), cached);
        }

        selectedDevice = null;
        DeviceCache.CachedDevice last = DeviceCache.getInstance().getLastDevice();
        if (last != null) {
            // Uses the cached name field as a MAC. getRemoteDevice throws IllegalArgumentException
            // on a malformed address.
            BluetoothDevice d = adapter.getRemoteDevice(last.getName());
            if (d != null) {
                selectedDevice = new DapDevice(context, d, last);
                devices.put(selectedDevice.getLabel(), selectedDevice);
            }
        }

        registerStateReceiver();
    }

    public void saveDevice(GattDevice device) {
        // Legacy devices are never cached. The cache list updates at once, while its file write
        // happens on a background thread.
        if (!device.isLegacy()) {
            DeviceCache.getInstance().saveLastDevice(device);

            List<DeviceCache.CachedDevice> dapDevices = DeviceCache.getInstance().getDevices();
            for (DeviceCache.CachedDevice cached : dapDevices) {
                cachedDevices.put(cached.getAddress(), cached);
            }
        }
    }

    public final void addListener(ScanListener listener) {
        listeners.add(listener);
    }

    public Map<String, DeviceCache.CachedDevice> getCachedDevices() {
        return cachedDevices;
    }

    public final void removeListener(ScanListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns the live map. The lock covers only the return, so callers iterating it should
     * synchronize on the map themselves.
     */
    public Map<String, GattDevice> getDevices() {
        synchronized (devices) {
            return devices;
        }
    }

    public GattDevice getSelectedDevice() {
        return selectedDevice;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public void connectSelected() {
        if (selectedDevice != null) {
            selectedDevice.connectIfSleeping();
        }
    }

    public void disconnectSelected() {
        if (selectedDevice != null) {
            selectedDevice.enterNotifyOff();
        }
    }

    /**
     * stopScan also stops the refresh timer and clears every device's RSSI.
     */
    public void releaseSelected() {
        if (selectedDevice != null) {
            selectedDevice.enterSleep();
        }
        stopScan();
    }

    public void rememberSelected() {
        if (selectedDevice != null && !selectedDevice.isLegacy()) {
            DeviceCache.getInstance().saveLastDevice(selectedDevice);
        }
    }

    public void release() {
        stopScan();
        if (selectedDevice != null) {
            selectedDevice.dealloc();
        }
        unregisterStateReceiver();

        // Cleared last, so the next getInstance returns a new, uninitialized scanner.
        instance = null;
    }

    /**
     * Stops a running scan, drops the selection and clears the DeviceCache memory and both maps,
     * then restores the demo entry. The scan restarts only if it was running before.
     */
    public void reset() {
        synchronized (devices) {
            boolean refresh = scanning;
            if (refresh) {
                stopScan();
            }

            if (selectedDevice != null) {
                selectedDevice.dealloc();
            }
            selectedDevice = null;

            DeviceCache.getInstance().clear();
            cachedDevices.clear();
            devices.clear();
            addDemoDevice();
            if (refresh) {
                startScan();
            }
        }
    }

    // Scanner
    public void startScan() {

        if (adapter == null || !adapter.isEnabled() || scanning) {
            return;
        }

        // A selected device that cannot connect blocks scanning altogether.
        if (selectedDevice != null && !selectedDevice.canConnect()) {
            return;
        }

        LogConfig.LogChannel.ioTag.debug("##! * startScan ********");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The LE scanner is null while the adapter is off. scanning then stays false, but the
            // refresh timer still starts below.
            if (adapter.getBluetoothLeScanner() != null) {
                adapter.getBluetoothLeScanner().startScan(scanCallback);
                scanning = true;
            }
        } else {
            // The legacy call reports failure by returning false, which keeps scanning false.
            scanning = adapter.startLeScan(leScanCallback);
        }
        scheduleRefresh();
    }

    public void stopScan() {
        if (adapter != null && scanning) {
            scanning = false;

            LogConfig.LogChannel.ioTag.debug("##! * stopScan  ********");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // lollipop implementation
                if (adapter.getBluetoothLeScanner() != null) {
                    adapter.getBluetoothLeScanner().stopScan(scanCallback);
                }
            } else {
                adapter.stopLeScan(leScanCallback);
            }
        }
        // Runs even when no scan was active, so the timer and RSSI values are cleared on every
        // call. scheduler exists only after init.
        stopScheduler();
        synchronized (devices) {
            for (GattDevice device : devices.values()) {
                device.clearRssi();
            }
        }
    }

    public void registerStateReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(stateReceiver, filter);
            receiverRegistered = true;
        }
    }
}
