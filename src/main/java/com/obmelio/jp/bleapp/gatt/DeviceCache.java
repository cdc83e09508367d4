/*
 * Persists CachedDevice snapshots to app files through Java serialization, in two groups: the
 * known devices with the last-used one, and the activated devices. Each group has a Store that
 * names its file and reads or writes its fields. load runs on the caller's thread, while save
 * writes on a new thread. Both hold the shared LOCK, so file access and list edits do not
 * interleave. loadAll must run before saveLastDevice, saveActivated or isActivated, because it is
 * what makes both lists non-null. Entries are matched by the address field, ignoring case.
 */
package com.obmelio.jp.bleapp.gatt;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.LightStatusHandler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceCache {

    /**
     * Each implementation picks a file name and must read fields in the same order it writes them.
     */
    interface Store {
        String getFileName();
        void readFrom(ObjectInputStream stream);
        void writeTo(ObjectOutputStream stream);
    }

    // Saved files depend on these field and method names: name holds the Bluetooth address, address the device's
    // label and id its shown name.
    public static class CachedDevice implements Serializable {
        private final String name;
        private final String address;
        private final String id;
        private final boolean rave;

        CachedDevice(GattDevice d) {
            name = d.getAddress();
            address = d.getLabel();
            id = d.getName();
            // Any device that is not a DapDevice counts as rave. A DapDevice counts only when its
            // rave-mode style is kRave.
            rave = (!(d instanceof DapDevice) ||
                    ((DapDevice) d).getDeviceState().getRaveMode().getStyle() == LightStatusHandler.LightStyle.kRave);
        }

        /**
         * Callers pass a device label here, and case is ignored, so "ab:cd" matches "AB:CD".
         */
        private boolean matchesAddress(String testAddress) {
            return getAddress().equalsIgnoreCase(testAddress);
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public String getId() {
            return id;
        }

        public boolean isRave() {
            return rave;
        }
    }

    /**
     * LOCK guards the file streams and the list edits. The instance itself is created lazily
     * without taking it.
     */
    private static DeviceCache instance = null;
    private static final Object LOCK = new Object();

    private CachedDevice lastDevice;
    private List<CachedDevice> devices;

    private List<CachedDevice> activatedDevices;

    private final Store lastDevicesStore = new Store() {
        @Override
        public String getFileName() {
            return "serialize_last_devices.dat";
        }

        @Override
        public void readFrom(ObjectInputStream stream) {
            try {
                // The read order must mirror writeTo: lastDevice first, then devices. If the
                // second read fails, lastDevice is already replaced and devices keeps its previous
                // value.
                lastDevice = (CachedDevice) stream.readObject();
                devices = (ArrayList) stream.readObject();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void writeTo(ObjectOutputStream stream) {
            try {
                stream.writeObject(lastDevice);
                stream.writeObject(devices);
            } catch (Exception ignored) {
            }
        }
    };

    private final Store activatedDevicesStore = new Store() {
        @Override
        public String getFileName() {
            return "serialize_activated_devices.dat";
        }

        @Override
        public void readFrom(ObjectInputStream stream) {
            try {
                activatedDevices = (ArrayList) stream.readObject();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void writeTo(ObjectOutputStream stream) {
            try {
                stream.writeObject(activatedDevices);
            } catch (Exception ignored) {
            }
        }
    };

    public static DeviceCache getInstance() {
        if (instance == null) {
            instance = new DeviceCache();
        }
        return instance;
    }

    /**
     * If opening the file fails, fileInput is still null. The close in the outer catch then
     * throws, and the inner catch absorbs it, so a missing file simply leaves the fields
     * unchanged.
     */
    private void load(Store store) {
        synchronized (LOCK) {
            AppServices sv = AppServices.getInstance();

            FileInputStream fileInput = null;
            ObjectInputStream input;
            try {
                fileInput = sv.openInputFile(store.getFileName());
                input = new ObjectInputStream(fileInput);
                try {
                    store.readFrom(input);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fileInput.close();
            } catch (Exception ignore) {
                try {
                    fileInput.close();
                } catch (Exception ignore2) {}
            }
        }
    }

    /**
     * Replaces the entry whose address equals the device's label, or appends a new one, and then
     * makes it the last device. Example: with [A, B], saving B again gives [A, B'] and lastDevice
     * B'. The snapshot is built before the lock is taken.
     */
    public void saveLastDevice(final GattDevice device) {
        CachedDevice cached = new CachedDevice(device);
        synchronized (LOCK) {
            // Update device if already exist
            boolean saved = false;
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).matchesAddress(device.getLabel())) {
                    devices.set(i, cached);
                    saved = true;
                    break;
                }
            }

            // Add new item
            if (!saved) {
                devices.add(cached);
            }

            // Set last device
            lastDevice = cached;
        }

        // Called after the lock is released. The write thread takes LOCK again and serializes
        // whatever state exists when it runs.
        save(lastDevicesStore);
    }

    /**
     * Each call starts its own thread. Two quick saves therefore write one after the other under
     * LOCK, each writing the state current at that moment.
     */
    public void save(final Store store) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    AppServices sv = AppServices.getInstance();

                    FileOutputStream fileOutput = null;
                    ObjectOutputStream output;
                    try {
                        fileOutput = sv.openOutputFile(store.getFileName());
                        output = new ObjectOutputStream(fileOutput);
                        store.writeTo(output);
                        fileOutput.close();
                    } catch (Exception ignore) {
                        try {
                            fileOutput.close();
                        } catch (Exception ignore2) {}
                    }
                }
            }
        }).start();
    }

    public boolean isActivated(String label) {
        synchronized (LOCK) {
            for (int i = 0; i < activatedDevices.size(); i++) {
                if (activatedDevices.get(i).matchesAddress(label)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * A missing or unreadable file leaves a list null, so each group falls back to an empty list
     * here.
     */
    public void loadAll() {
        load(lastDevicesStore);
        if (devices == null) {
            devices = new ArrayList<>();
        }
        load(activatedDevicesStore);
        if (activatedDevices == null) {
            activatedDevices = new ArrayList<>();
        }
    }

    /**
     * Uses the same replace-or-append merge as saveLastDevice, keyed on the label, but leaves
     * lastDevice alone.
     */
    public void saveActivated(final GattDevice device) {
        CachedDevice cached = new CachedDevice(device);
        synchronized (LOCK) {
            // Update device if already exist
            boolean saved = false;
            for (int i = 0; i < activatedDevices.size(); i++) {
                if (activatedDevices.get(i).matchesAddress(device.getLabel())) {
                    activatedDevices.set(i, cached);
                    saved = true;
                    break;
                }
            }

            // Add new item
            if (!saved) {
                activatedDevices.add(cached);
            }
        }

        save(activatedDevicesStore);
    }

    /**
     * Only the in-memory state is reset, without the lock. The files keep their old content until
     * the next save.
     */
    public void clear() {
        lastDevice = null;
        devices = new ArrayList<>();
        activatedDevices = new ArrayList<>();
    }

    /**
     * Returns the live list, so changes made by save calls are visible to the holder.
     */
    public final List<CachedDevice> getDevices() {
        return devices;
    }

    public final CachedDevice getLastDevice() {
        return lastDevice;
    }
}
