// A stand-in for the hardware speaker, played over Robolectric's Bluetooth shadows (no such device here).
package speaker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.obmelio.jp.bleapp.control.PlaybackController;
import com.obmelio.jp.bleapp.gatt.BleTransport;
import com.obmelio.jp.bleapp.gatt.GattUuid;
import com.obmelio.jp.bleapp.gatt.Request;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Advertises through the phone's running scan, accepts the GATT link, offers the services of {@link GattUuid},
 * answers reads and turns writes into state it notifies back, after the phone's call has returned unless
 * {@link #answerAtOnce}.
 * The speaker's playback, volume, power, light and sleep state is the app's own DEMO logic
 * ({@link PlaybackController}); the activation answer, room number and advertisement flags are kept here.
 */
public final class StandInSpeaker {

    /** Refuse a new activation (request 1); only a test sets it. */
    public boolean denyActivation;
    /** Lose every connection attempt; only a test sets it. */
    public boolean dropLinks;
    public int rssi = -60;
    /** A characteristic this speaker lacks; only a test sets it. */
    public GattUuid missing;
    /** Firmware version advertised (byte 3); a negative one is too old for the app; only a test sets it. */
    public byte version = 1;
    /** Answer inside the phone's call, before it returns, as a quick speaker may; only a test sets it. */
    public boolean answerAtOnce;

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final String name;
    // signature 06 2F 00, version 1, flags (power on, LED on, stand-alone), rave, static id, room number
    private final byte[] advert = {0x06, 0x2F, 0x00, 1, 0x40, 1, 0, 0, 0, 0};
    private final Map<GattUuid, BluetoothGattCharacteristic> characteristics = new EnumMap<>(GattUuid.class);
    private final Map<String, BluetoothGattService> services = new HashMap<>();
    private final Set<GattUuid> notifying = EnumSet.noneOf(GattUuid.class);
    private final PlaybackController logic = new PlaybackController();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean reading;

    private final Runnable beacon = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
            if (scanner != null) {
                byte[] label = name.getBytes();
                advert[3] = version;
                byte[] record = ByteBuffer.allocate(7 + label.length + advert.length)
                        .put(new byte[]{2, ScanRecord.DATA_TYPE_FLAGS, 6})
                        .put((byte) (label.length + 1)).put((byte) ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE).put(label)
                        .put((byte) (advert.length + 1)).put((byte) ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA)
                        .put(advert).array();
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi,
                        SystemClock.elapsedRealtimeNanos());
                // Every scan callback registered on the phone receives each record, whatever
                // filters or settings that scan was started with. Android, by contrast, reports a
                // result only to scans whose filters it matches.
                for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            handler.postDelayed(this, 1000);
        }
    };

    public StandInSpeaker(String address, String name, int staticId) {
        this.name = name;
        advert[6] = (byte) (staticId >> 16);
        advert[7] = (byte) (staticId >> 8);
        advert[8] = (byte) staticId;
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        for (GattUuid id : GattUuid.values()) {
            if (id == GattUuid.nul) {
                continue;
            }
            String service = uuidOf(id, "serviceUuid");
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuidOf(id, "characteristicUuid")),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            c.setValue(new byte[]{0});
            services.computeIfAbsent(service, u -> new BluetoothGattService(UUID.fromString(u),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY)).addCharacteristic(c);
            characteristics.put(id, c);
        }
        logic.attach(state);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Starts advertising, once a second, to the scans running on the phone. */
    public void advertise() {
        handler.removeCallbacks(beacon);
        handler.post(beacon);
    }

    /** Stops advertising. */
    public void silence() {
        handler.removeCallbacks(beacon);
    }

    private void accept(final BluetoothGatt g) {
        gatt = g;
        app = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new Link());
        for (BluetoothGattService service : services.values()) {
            service.getCharacteristics().remove(characteristics.get(missing));
            shadowOf(g).addDiscoverableService(service);
        }
        for (BluetoothGattCharacteristic c : characteristics.values()) {
            shadowOf(g).allowCharacteristicNotification(c);
        }
        notifying.clear();
        handler.post(() -> {
            if (dropLinks) {
                app.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                shadowOf(g).notifyConnection(device.getAddress());
            }
        });
    }

    private void written(GattUuid id, byte[] value) {
        if (id == GattUuid.ACTIVATION_REQUEST) {
            report(GattUuid.ACTIVATION_RESULT, new byte[]{(byte) (value[0] == 1 && denyActivation ? 0 : 1)});
        } else if (id == GattUuid.ROOM_NO) {
            report(id, value);
        } else {
            Request request = new Request.ByteRequest(id);
            request.setValue(value);
            logic.processRequest(request);
        }
    }

    // Stores a characteristic's new value, keeps the advertisement flags in step and notifies when enabled.
    private void report(GattUuid id, byte[] value) {
        BluetoothGattCharacteristic c = characteristics.get(id);
        c.setValue(value);
        if (id == GattUuid.POWER_STATUS) {
            advert[4] = (byte) ((advert[4] & 0xCF) | (value[0] << 4));
        } else if (id == GattUuid.LIGHT_STATUS) {
            advert[5] = (byte) (value[0] >> 4);
        } else if (id == GattUuid.ROOM_NO) {
            advert[9] = value[0];
        }
        if (!reading && gatt != null && notifying.contains(id) && !shadowOf(gatt).isClosed()) {
            app.onCharacteristicChanged(gatt, c);
        }
    }

    private static GattUuid idOf(BluetoothGattCharacteristic c) {
        return GattUuid.fromCharacteristicUuid(c.getUuid().toString());
    }

    private static String uuidOf(GattUuid id, String field) {
        try {
            Field f = GattUuid.class.getDeclaredField(field);
            f.setAccessible(true);
            return (String) f.get(id);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    // The DEMO logic reports its state here; a reply to a read only updates the value.
    private final BleTransport.Callback state = new BleTransport.Callback() {
        @Override
        public void onCharacteristicRead(Request request, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                report(request.getType(), request.getValue());
            }
        }

        @Override public void onConnectionState(int status, int newState) { }
        @Override public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) { }
        @Override public void onCharacteristicChanged(Request request) { }
        @Override public void onServicesDiscovered(List<Request> requests, int status) { }
        @Override public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) { }
        @Override public void onCharacteristicWrite(Request request, int status) { }
    };

    // The link as the phone sees it: the shadow calls back inside the phone's call; the answer is posted after it,
    // or given there and then when the speaker answers at once.
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            later(g, () -> {
                reading = true;
                logic.handleRequest(new Request.ByteRequest(idOf(c)));
                reading = false;
                app.onCharacteristicRead(g, c, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] value = c.getValue().clone();
            later(g, () -> {
                app.onCharacteristicWrite(g, c, status);
                written(idOf(c), value);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            final boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            later(g, () -> {
                if (on) {
                    notifying.add(idOf(d.getCharacteristic()));
                } else {
                    notifying.remove(idOf(d.getCharacteristic()));
                }
                app.onDescriptorWrite(g, d, status);
            });
        }

        private void later(BluetoothGatt g, Runnable answer) {
            if (answerAtOnce) {
                answer.run();
                return;
            }
            handler.post(() -> {
                if (!shadowOf(g).isClosed()) {
                    answer.run();
                }
            });
        }
    }
}
