/*
 * Represents one DAP speaker over GATT. It turns characteristic reads and notifications into a
 * shared DeviceState and DeviceInfo, and turns app commands into characteristic writes. Read
 * replies are routed by UUID through attributeParsers. Each raw notification from onValueChanged
 * is offered to every NotifyParser in turn, and those handlers update the shared state and raise
 * events. On activation, onActivated enables notifications, reads six required and eight deferred
 * characteristics, and onCharacteristicData calls activate() once the required ones have all
 * parsed. Status changes reach the app through registered StatusListener objects.
 */
package com.obmelio.jp.bleapp.control;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.LogConfig;
import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.jp.bleapp.gatt.GattDevice;
import com.obmelio.jp.bleapp.gatt.GattUuid;
import com.obmelio.jp.bleapp.gatt.DeviceCache.CachedDevice;
import com.obmelio.jp.bleapp.control.DeviceState.ScreenType;
import com.obmelio.jp.bleapp.control.LightStatusHandler.LightState;
import com.obmelio.jp.bleapp.control.MuteHandler.MuteState;
import com.obmelio.jp.bleapp.control.PlaybackSourceHandler.PlaybackSource;
import com.obmelio.jp.bleapp.control.PowerStatusHandler.PowerState;
import com.obmelio.jp.bleapp.control.SleepTimerStatusHandler.SleepTimerPreset;
import com.obmelio.jp.bleapp.gatt.ActivationHandler.Protocol;
import com.obmelio.jp.bleapp.util.ByteUtils;
import com.obmelio.jp.bleapp.util.SyncSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DapDevice extends GattDevice {

    public static final int[] KEY_BYTES = new int[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    // External API.
    private final ListenerDispatcher listeners = new ListenerDispatcher();

    //
    // Internal state.
    //
    final DeviceInfo deviceInfo = new DeviceInfo();
    /**
     * deviceInfo above and deviceState here are the single copies that every handler built in
     * registerParsers updates through its device reference.
     */
    final DeviceState deviceState = new DeviceState();
    /**
     * One parser per readable characteristic. onCharacteristicData looks the UUID up here, and a
     * UUID with no entry is only logged.
     */
    final Map<GattUuid, AttributeParser> attributeParsers = new HashMap<>();
    /**
     * Every entry receives every notification in onValueChanged. Each handler checks the payload
     * itself and returns false for what it does not match.
     */
    final List<NotifyParser> notifyParsers = new ArrayList<>();
    // State mgmt.
    private final List<GattUuid> requiredAttributes = new ArrayList<>();
    /**
     * The part of requiredAttributes still waiting for a successful parse. activate() runs when
     * this list is empty.
     */
    private final List<GattUuid> pendingAttributes = new ArrayList<>();
    /**
     * Read at the end of onActivated. Their replies are parsed, but they never hold up activation
     * because they are never put in pendingAttributes.
     */
    private final List<GattUuid> deferredAttributes = new ArrayList<>();

    /**
     * Enabling generating DapDevice instance.
     *
     * @param context  Activity or Application of Device.
     * @param device   Device instance.
     * @param name     Device name.
     * @param addr     BD address
     */
    public DapDevice(Context context, BluetoothDevice device, String name, String addr) {
        super(context, device, name, addr);
        registerParsers();
    }

    public DapDevice(Context context, BluetoothDevice device, CachedDevice cachedDevice) {
        super(context, device, cachedDevice.getId(), cachedDevice.getAddress());
        registerParsers();
        // Seeds the light state from the cache so a value exists before the device reports one. A
        // cached rave flag maps to kRaveHi, otherwise to kChillHi.
        deviceState
                .setRaveMode(cachedDevice.isRave() ? LightState.kRaveHi : LightState.kChillHi);
    }

    /**
     * Enabling generating DapDevice instance without a Bluetooth device.
     *
     * @param name Device name.
     * @param addr BD address
     */
    public DapDevice(String name, String addr) {
        // Builds a device with no Bluetooth handle, passing the protocol explicitly as DAP.
        super(Protocol.DAP, name, addr);
        registerParsers();
    }

    /**
     * Called from each constructor. It sets the screen to STARTUP and fills both parser tables. A
     * UUID maps to only one AttributeParser, and LightStatusHandler and PowerStatusHandler each
     * get a second, separate instance in the notify list.
     */
    private void registerParsers() {

        deviceState.setScreen(ScreenType.STARTUP);

        // Populate attribute parse table.
        attributeParsers.put(GattUuid.DEVICEINFO_MANUFACTURER, new ManufacturerHandler(this));
        attributeParsers
                .put(GattUuid.DEVICEINFO_MODEL_NUMBER, new ModelNumberHandler(this));
        attributeParsers.put(GattUuid.DEVICEINFO_SW_REV, new SwRevisionHandler(this));
        attributeParsers.put(GattUuid.BRAND_NAME, new DeviceNameHandler(this));
        attributeParsers.put(GattUuid.PLAYBACK_STATUS,
                new PlaybackStatusHandler(this));
        attributeParsers.put(GattUuid.PLAYBACK_SOURCE, new PlaybackSourceHandler(this));
        attributeParsers
                .put(GattUuid.PLAYBACK_OPERATION_AVAILABILITY,
                        new PlaybackAvailabilityHandler(this));
        attributeParsers.put(GattUuid.VOLUME_RANGE, new VolumeRangeHandler(this));
        attributeParsers
                .put(GattUuid.VOLUME_CURRENT_STATUS, new VolumeStatusHandler(this));
        attributeParsers
                .put(GattUuid.VOLUME_MUTE_STATUS, new MuteHandler(this));
        attributeParsers.put(GattUuid.POWER_STATUS, new PowerStatusHandler(this));
        attributeParsers.put(GattUuid.LIGHT_STATUS, new LightStatusHandler(this));
        attributeParsers.put(GattUuid.SLEEP_TIMER_STATUS, new SleepTimerStatusHandler(this));
        attributeParsers
                .put(GattUuid.SLEEP_TIMER_ELAPSED_TIME, new SleepTimerElapsedHandler(this));

        // Populate notification parse table.
        notifyParsers.add(new VersionHandler(this));
        notifyParsers.add(new GroupParser(this));
        notifyParsers.add(new RoomNumberHandler(this));
        notifyParsers.add(new LedParser(this));
        notifyParsers.add(new LightStatusHandler(this));
        notifyParsers.add(new PowerStatusHandler(this));
    }

    /**
     * Queues a characteristic to be read only after the late group of notifications is enabled in
     * onActivated.
     */
    private void deferAttribute(GattUuid attr) {
        deferredAttributes.add(attr);
    }

    /**
     * List of required characteristics.
     *
     * @return Charatersitics list.
     */
    @Override
    protected GattUuid[] requiredCharacteristics() {
        return new GattUuid[0];
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Device state.
     *
     * @return device state.
     */
    public DeviceState getDeviceState() {
        return deviceState;
    }

    /**
     * Whether a room name is cached for this device or a room number is set.
     *
     * @return true if a room name or a room number is available.
     */
    public boolean hasRoomName() {
        // getRoomNo reports 0 when no room number is set. So an unset number together with an
        // empty nickname for getLabel() counts as having no room name.
        return AppServices.getInstance().getNickname(getLabel()).length() > 0
                || getDeviceState().getRoomNo() != 0;
    }

    /**
     * Requests a read of the playback status characteristic.
     *
     * @return request result
     */
    public boolean readPlaybackStatus() {
        return readCharacteristic(GattUuid.PLAYBACK_STATUS);
    }

    /**
     * Requests a read of the playback operation availability characteristic.
     *
     * @return request result
     */
    public boolean readPlaybackAvailability() {
        return readCharacteristic(GattUuid.PLAYBACK_OPERATION_AVAILABILITY);
    }

    /**
     * Each playback command writes the one-byte opcode from PlaybackOperation to
     * PLAYBACK_OPERATION without a response and returns writeNoResponse's result. The local
     * playback state changes only when the device reports it back.
     */
    public boolean play() {
        return writeNoResponse(GattUuid.PLAYBACK_OPERATION,
                PlaybackOperation.kPlay.toBytes());
    }

    public boolean pause() {
        return writeNoResponse(GattUuid.PLAYBACK_OPERATION,
                PlaybackOperation.kPause.toBytes());
    }

    public boolean stop() {
        return writeNoResponse(GattUuid.PLAYBACK_OPERATION,
                PlaybackOperation.kStop.toBytes());
    }

    public boolean prev() {
        return writeNoResponse(GattUuid.PLAYBACK_OPERATION,
                PlaybackOperation.kPrev.toBytes());
    }

    public boolean prev2() {
        return writeNoResponse(GattUuid.PLAYBACK_OPERATION,
                PlaybackOperation.kPrev2.toBytes());
    }

    public boolean next() {
        return writeNoResponse(GattUuid.PLAYBACK_OPERATION,
                PlaybackOperation.kNext.toBytes());
    }

    public boolean repeat() {
        return writeNoResponse(GattUuid.PLAYBACK_OPERATION,
                PlaybackOperation.kRepeat.toBytes());
    }

    public boolean shuffle() {
        return writeNoResponse(GattUuid.PLAYBACK_OPERATION,
                PlaybackOperation.kShuffle.toBytes());
    }

    //
    // Device external API
    //

    /*
     * Notifies all status listeners of a status change.
     */
    public void notifyStatus(StatusType statusType) {
        // Listeners run synchronously on the calling thread, one after another, inside
        // ListenerDispatcher.dispatch.
        listeners.dispatch(this, statusType);
    }

    public void addStatusListener(StatusListener listener) {
        listeners.add(listener);
    }

    //
    // Parsing routines.
    //
    @Override
    protected void onCharacteristicData(GattUuid uuid, byte[] value) {
        // Lookup by UUID. Characteristics with no registered parser fall through to the final else
        // and are only logged.
        AttributeParser parser = attributeParsers.get(uuid);
        if (parser != null) {
            if (parser.parse(value)) {

                // If currently connected, and expected char received, continue connection process.
                if (getState() == ConnectionState.CONNECTED) {

                    // Was this char one of required characteristic?
                    if (pendingAttributes.contains(uuid)) {
                        // Deferred characteristics are never in this list, so their replies skip
                        // this step.
                        pendingAttributes.remove(uuid);
                    }

                    // If done, complete connection process.
                    if (pendingAttributes.size() == 0) {
                        // Runs whenever the list is empty after this step. For example, the sixth
                        // required reply removes the last entry and triggers activate(). Any later
                        // successful parse while still CONNECTED also reaches this call.
                        activate();
                    }

                    // Logs each characteristic still outstanding. Prints nothing once the list is
                    // empty.
                    for (GattUuid key : pendingAttributes) {
                        LogConfig.LogChannel.dbgTag.log("      not rcv = " +
                                key);
                    }
                }
            } else {
                LogConfig.LogChannel.errTag.log(
                        "rcv parse ERR");
                if (getState() == ConnectionState.CONNECTED) {
                    // A parse failure while CONNECTED ends the connection. In any other state it
                    // is only logged.
                    disconnect();
                }
            }
        } else {
            LogConfig.LogChannel.errTag.log(
                    "rcv no_regist ERR:");
        }
    }

    //
    // Notification interest management
    //
    @Override
    protected void onActivated(boolean activated) {

        // Init connection state.
        requiredAttributes.clear();
        // Cleared on both activation and deactivation, so no pending entry from an earlier session
        // can hold up activate().
        pendingAttributes.clear();
        deferredAttributes.clear();

        // Enable notification that we expect during connection process.
        enableNotify(GattUuid.PLAYBACK_STATUS, activated);
        // Passing activated lets the same calls turn these notifications on when activating and
        // off when deactivating.
        enableNotify(GattUuid.PLAYBACK_SOURCE, activated);
        enableNotify(GattUuid.VOLUME_RANGE, activated);
        enableNotify(GattUuid.VOLUME_CURRENT_STATUS, activated);
        enableNotify(GattUuid.VOLUME_MUTE_STATUS, activated);

        // Read the characteristics expected during connection.
        if (activated) {

            // Six required reads gate activation. The eight deferred ones (device info, brand,
            // power, light and both sleep-timer values) are only read at the end.
            deferAttribute(GattUuid.DEVICEINFO_MANUFACTURER);
            deferAttribute(GattUuid.DEVICEINFO_MODEL_NUMBER);
            deferAttribute(GattUuid.DEVICEINFO_SW_REV);
            deferAttribute(GattUuid.BRAND_NAME);
            requiredAttributes.add(GattUuid.PLAYBACK_STATUS);
            requiredAttributes.add(GattUuid.PLAYBACK_OPERATION_AVAILABILITY);
            requiredAttributes.add(GattUuid.PLAYBACK_SOURCE);
            requiredAttributes.add(GattUuid.VOLUME_RANGE);
            requiredAttributes.add(GattUuid.VOLUME_CURRENT_STATUS);
            requiredAttributes.add(GattUuid.VOLUME_MUTE_STATUS);
            deferAttribute(GattUuid.POWER_STATUS);
            deferAttribute(GattUuid.LIGHT_STATUS);
            deferAttribute(GattUuid.SLEEP_TIMER_STATUS);
            deferAttribute(GattUuid.SLEEP_TIMER_ELAPSED_TIME);

            // pendingAttributes is filled completely before any read is issued, so an early reply
            // cannot empty the list while other required reads are still unsent.
            for (GattUuid attr : requiredAttributes) {
                pendingAttributes.add(attr);
            }
            for (GattUuid attr : requiredAttributes) {
                readCharacteristic(attr);
            }
        }

        // Enable notifications during connection so app can display initial values.
        enableNotify(GattUuid.POWER_STATUS, activated);
        enableNotify(GattUuid.LIGHT_STATUS, activated);
        enableNotify(GattUuid.SLEEP_TIMER_STATUS, activated);
        enableNotify(GattUuid.SLEEP_TIMER_ELAPSED_TIME, activated);

        // Read the deferred characteristics after their notifications are enabled.
        if (activated) {
            for (GattUuid attr : deferredAttributes) {
                readCharacteristic(attr);
            }
        }
    }

    /**
     * Handle characteristic notification.
     *
     * @param value The notified value.
     */
    @Override
    protected void onValueChanged(byte[] value) {
        // Every parser sees every notification whatever the earlier ones returned.
        // handleNotification's boolean result is not used here.
        for (NotifyParser parser : notifyParsers) {
            parser.handleNotification(value);
        }
    }

    /**
     * Sent with a response, unlike the playback, source, sleep-timer, mute and power commands. The
     * local rave state is not touched here, only by parsing what the device reports.
     */
    public boolean setRaveMode(LightState state) {
        return writeWithResponse(GattUuid.LIGHT_OPERATION,
                state.toBytes());
    }

    public boolean setPlaybackSource(PlaybackSource source) {
        return writeNoResponse(GattUuid.PLAYBACK_SOURCE_OPERATION,
                source.toBytes());
    }

    public boolean setSleepTimer(SleepTimerPreset sleepTimer) {
        return writeNoResponse(GattUuid.SLEEP_TIMER_OPERATION,
                sleepTimer.toBytes());
    }

    public void removeStatusListener(StatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Writes only when a valid range is known and min <= value <= max. For example, with min 0 and
     * max 40, setVolume(41) returns false without writing. The value goes out as a single byte
     * through a (byte) cast.
     */
    public boolean setVolume(int value) {
        // Check the volume range.
        if (deviceState.isVolumeRangeValid()
                && deviceState.getVolumeRange().getMax() >= value
                && deviceState.getVolumeRange().getMin() <= value) {

            //send volume
            return writeWithResponse(GattUuid.VOLUME_CONTROL, ByteUtils.byteToBytes((byte) value));
        }

        return false;
    }

    public boolean setMute(boolean isEnabled) {
        MuteState state = isEnabled ? MuteState.kOn : MuteState.kOff;
        return writeNoResponse(GattUuid.VOLUME_MUTE_OPERATION, state.toBytes());
    }

    @Override
    public String getName() {
        // Label precedence: first the room name picked by the 1-based room number, then the cached
        // nickname for getLabel(), then the base name.
        String label = super.getName();

        //get Room Name
        final List<String> nameList = ResourceProvider.getInstance().getRoomNames();
        // A room number above the list size falls back to 0. With three room names, room 2 gives
        // nameList.get(1), while room 5, zero or a negative number goes to the nickname branch.
        int roomNo =
                getDeviceState().getRoomNo() <= nameList.size() ? getDeviceState().getRoomNo() : 0;
        if (0 < roomNo && roomNo <= nameList.size()) {
            label = nameList.get(roomNo - 1);
        } else {
            String cachedRoom = AppServices.getInstance().getNickname(getLabel());

            if (cachedRoom.length() > 0) {
                label = cachedRoom;
            }
        }

        return label;
    }

    /**
     * Operation Power Mode
     *
     * @param isEnabled true for ON
     * @return request result
     */
    public boolean setPower(boolean isEnabled) {
        PowerState state = isEnabled ? PowerState.kOn : PowerState.kStandby;
        return writeNoResponse(GattUuid.POWER_OPERATION, state.toBytes());
    }

    /**
     * ROOM Number request to DAP
     *
     * @param roomNo new room number
     * @return request result
     */
    public boolean setRoomNo(int roomNo) {
        // The write result is returned, but the local room number is updated whatever that result
        // is. ROOM_NUM fires only if the stored number actually changed.
        boolean result = writeNoResponse(GattUuid.ROOM_NO, ByteUtils.byteToBytes(roomNo));

        if (getDeviceState().setRoomNo(roomNo)) {
            notifyDeviceInfo(DapDevice.ControlEvent.ROOM_NUM);
        }

        return result;
    }

    @Override
    protected boolean isReady() {
        // Legacy devices count as ready at once. Others are ready once DeviceInfo holds an
        // advertised version of 0 or more.
        return isLegacy() || getDeviceInfo().isSupportedVersion();
    }

    @Override
    public void dealloc() {
        super.dealloc();
    }

    /**
     * List of characteristics used by this device.
     *
     * @return uuid list of characteristics.
     */
    @Override
    protected GattUuid[] getCharacteristicKeys() {
        // Includes the write-only operation characteristics as well as the readable ones
        // registered in attributeParsers.
        return new GattUuid[]{
                // Device info
                GattUuid.DEVICEINFO_MANUFACTURER,
                GattUuid.DEVICEINFO_MODEL_NUMBER,
                GattUuid.DEVICEINFO_SW_REV,
                GattUuid.BRAND_NAME,
                // Playback controls
                GattUuid.PLAYBACK_STATUS,
                GattUuid.PLAYBACK_SOURCE,
                GattUuid.PLAYBACK_SOURCE_OPERATION,
                GattUuid.PLAYBACK_OPERATION_AVAILABILITY,
                GattUuid.PLAYBACK_OPERATION,
                // Volume controls
                GattUuid.VOLUME_RANGE,
                GattUuid.VOLUME_CURRENT_STATUS,
                GattUuid.VOLUME_CONTROL,
                GattUuid.VOLUME_MUTE_STATUS,
                GattUuid.VOLUME_MUTE_OPERATION,
                // Activation/connection flow
                GattUuid.ACTIVATION_REQUEST,
                GattUuid.ACTIVATION_RESULT,
                // Power/Light/Sleep
                GattUuid.POWER_STATUS,
                GattUuid.POWER_OPERATION,
                GattUuid.LIGHT_STATUS,
                GattUuid.LIGHT_OPERATION,
                GattUuid.SLEEP_TIMER_STATUS,
                GattUuid.SLEEP_TIMER_OPERATION,
                GattUuid.SLEEP_TIMER_ELAPSED_TIME,
                // Group/Room
                GattUuid.ROOM_NO,
                GattUuid.GROUP
        };
    }

    /**
     * Opcodes written to PLAYBACK_OPERATION, each sent as one byte by toBytes.
     */
    protected enum PlaybackOperation {
        kPlay((byte) 0x01),
        kPause((byte) 0x02),
        kStop((byte) 0x03),
        kPrev((byte) 0x04),
        kNext((byte) 0x05),
        kFastForward((byte) 0x06),
        kFastReverse((byte) 0x07),
        kRepeat((byte) 0x08),
        kShuffle((byte) 0x09),
        kThumbsUp((byte) 0x0A),
        kThumbsDown((byte) 0x0B),
        kPrev2((byte) 0x0C),
        ;

        /**
         * Reverse lookup filled once in the static block. fromCode returns null for a byte with no
         * constant, e.g. 0x0D.
         */
        private final static Map<Byte, PlaybackOperation> sCodes = new HashMap<>();

        static {
            for (PlaybackOperation e : values()) {
                sCodes.put(e.code, e);
            }
        }

        private final byte code;

        PlaybackOperation(byte code) {
            this.code = code;
        }

        public static PlaybackOperation fromCode(byte code) {
            return sCodes.get(code);
        }

        public byte[] toBytes() {
            return ByteUtils.byteToBytes(code);
        }
    }

    /**
     * The device argument is the DapDevice that raised the change, so one listener added to
     * several devices can tell them apart.
     */
    public interface StatusListener {
        void onStatusChanged(DapDevice device, StatusType type);
    }

    //Notify Status list
    public enum StatusType {
        PLAYBACK_STATUS,
        PLAYBACK_REPEAT,
        PLAYBACK_SHUFFLE,
        PLAYBACK_SOURCE,
        PLAYBACK_OPERATION_AVAILABILITY,
        VOLUME_RANGE,
        VOLUME_CURRENT_STATUS,
        MUTE_STATUS,
        BATTERY_LEVEL,
        ALERT,
        DEVICE_INFO,
        POWER,
        LIGHT,
        SLEEP_TIMER_STATUS,
        SLEEP_TIMER_ELAPSED,
        PAGE,
    }

    /**
     * Events passed to notifyDeviceInfo: for example GROUP from GroupParser, LED from LedParser
     * and ROOM_NUM from setRoomNo.
     */
    public enum ControlEvent {
        NOP,
        POWER,
        LED,
        LIGHT,
        ADVERSION,
        GROUP,
        GROUP_OWN_NO,
        GROUP_MASTER_NO,
        ROOM_NUM,
    }

    /**
     * add and remove come from SyncSet. dispatch walks snapshot() rather than the set itself and
     * calls each listener with the same device and type.
     */
    private class ListenerDispatcher extends SyncSet<StatusListener> {
        public void dispatch(DapDevice device, StatusType type) {
            for (StatusListener l : snapshot()) {
                l.onStatusChanged(device, type);
            }
        }
    }
}
