/*
 * Simulates an audio device that a client drives through GATT-style requests. All device values
 * live in one DeviceState object, which also serves as the lock that timer callbacks share with
 * track changes. handleRequest answers reads by building a Request from the current state.
 * processRequest sends writes the base class does not consume to handleSet, which changes the
 * state and pushes each changed value back out with sendRequest. Two repeating timers keep the
 * simulation moving: the track timer counts seconds and advances through ten tracks, and the sleep
 * timer counts down minutes until it puts the device in standby.
 */
package com.obmelio.jp.bleapp.control;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import com.obmelio.jp.bleapp.LogConfig;
import com.obmelio.jp.bleapp.PropertyId;
import com.obmelio.jp.bleapp.control.AlertHandler.AlertCode;
import com.obmelio.jp.bleapp.control.BatteryHandler.BatteryState;
import com.obmelio.jp.bleapp.control.DapDevice.PlaybackOperation;
import com.obmelio.jp.bleapp.control.LightStatusHandler.LightState;
import com.obmelio.jp.bleapp.control.MuteHandler.MuteState;
import com.obmelio.jp.bleapp.control.PlaybackAvailabilityHandler.PlaybackAvailability;
import com.obmelio.jp.bleapp.control.PlaybackSourceHandler.PlaybackSource;
import com.obmelio.jp.bleapp.control.PlaybackStatusHandler.PlaybackState;
import com.obmelio.jp.bleapp.control.PlaybackStatusHandler.RepeatMode;
import com.obmelio.jp.bleapp.control.PlaybackStatusHandler.ShuffleMode;
import com.obmelio.jp.bleapp.control.PowerStatusHandler.PowerState;
import com.obmelio.jp.bleapp.control.SleepTimerStatusHandler.SleepTimerPreset;
import com.obmelio.jp.bleapp.control.VolumeRangeHandler.VolumeRange;
import com.obmelio.jp.bleapp.gatt.ActivationHandler;
import com.obmelio.jp.bleapp.gatt.BleTransport.Callback;
import com.obmelio.jp.bleapp.gatt.GattUuid;
import com.obmelio.jp.bleapp.gatt.Request;
import com.obmelio.jp.bleapp.util.ByteUtils;
import com.obmelio.jp.bleapp.util.TimerScheduler;

import java.util.List;

/**
 * Generates simulated playback data for the demo app.
 */
public final class PlaybackController extends ActivationHandler {
    /**
     * The shared authoritative state.
     */
    private final DeviceState state;

    /**
     * The simulated device identity.
     */
    private final DeviceInfo deviceInfo;

    /**
     * The simulated track number.
     */
    int track;

    /**
     * The simulated elapsed track time.
     */
    int elapsedSeconds;

    /**
     * Remaining sleep time to decrement.
     */
    private int sleepTimerRemaining;

    /**
     * Schedules periodic and delayed actions.
     */
    private TimerScheduler scheduler;

    /**
     * TimerScheduler timer IDs.
     */
    private static final int TIMER_TRACK = 0;
    /**
     * The IDs 0 and 1 choose which scheduler timer is started, checked or cancelled, so the track
     * and sleep timers run and stop independently of each other.
     */
    private static final int TIMER_SLEEP = 1;

    /**
     * Sets up the demo device with its initial values.
     */
    public PlaybackController() {
        // The track fields and the sleep countdown are read and changed inside synchronized blocks
        // on this object, both here and in the timer callbacks.
        state = new DeviceState();
        deviceInfo = new DeviceInfo();
        track = 1;
        elapsedSeconds = 0;
        sleepTimerRemaining = 0;
        // A Handler built with no arguments binds to the calling thread's Looper. The constructor
        // must therefore run on a thread that has one, and the timer callbacks run on that same
        // thread.
        scheduler = new TimerScheduler(new Handler(), 2);

        deviceInfo.setSwRevision("0000-0000-0000-0000");
        deviceInfo.setModelNumber("DEMO");
        deviceInfo.setManufacturer("Sample Audio Labs");
        // The brand string depends on which PropertyId is current when the controller is built. It
        // is not re-evaluated later.
        deviceInfo.setBrandName(PropertyId.getCurrent() == PropertyId.obmelio ?
            "NORTHSTAR" : "SOUTHGATE");

        state.setPlaybackStatus(PlaybackState.kPause);
        state.setRepeatMode(RepeatMode.kRepeatOff);
        state.setShuffleMode(ShuffleMode.kShuffleOff);
        state.setPlaybackSource(PlaybackSource.kBluetooth);
        state.setPlaybackStatus(PlaybackState.kPause);
        // These four flags match what handlePlaybackSourceOperation assigns to kBluetooth, which
        // keeps the initial availability consistent with the initial source.
        state.setPlaybackAvailability(
            PlaybackAvailability.kPlayAvailable.getFlag() |
                PlaybackAvailability.kPauseAvailable.getFlag() |
                PlaybackAvailability.kNextAvailable.getFlag() |
                PlaybackAvailability.kPrevAvailable.getFlag());

        // No track timer may be running while the initial status is paused. setTrack then sets
        // track 1 and zeroes the elapsed time in a single locked step.
        stopTrackTimer();
        setTrack(1);
        // Volume writes outside this range (min 0, max 50, step 1) are ignored by
        // handleVolumeControl. The starting level of 15 lies inside it.
        state.setVolumeRange(new VolumeRange(0, 50, 1));
        state.setVolumeLevel(15);
        state.setGroupMasterNo(100);
        state.setBatteryLevel(BatteryState.kDischarge);
        state.setSourceAlert(AlertCode.kNa);
        state.setSleepTimer(SleepTimerPreset.kOff);
    }

    /**
     * Cycles to the next repeat mode.
     */
    private void cycleRepeatMode() {
        // The modes cycle off to one to all and back to off. If the current mode is null it stays
        // null and is passed to the setter as is.
        RepeatMode mode = state.getRepeatMode();
        if (mode != null) {
            switch (mode) {
                case kRepeatOff:
                    mode = RepeatMode.kRepeatOne;
                    break;
                case kRepeatOne:
                    mode = RepeatMode.kRepeatAll;
                    break;
                case kRepeatAll:
                    mode = RepeatMode.kRepeatOff;
                    break;
            }
        }

        // A playback status notification goes out only when setRepeatMode returns true. The repeat
        // bits travel inside the playback status byte, not in a characteristic of their own.
        if (state.setRepeatMode(mode)) {
            sendRequest(buildPlaybackStatus(), BluetoothGatt.GATT_SUCCESS);
        }
    }

    /**
     * Toggles the shuffle mode.
     */
    private void toggleShuffle() {
        // Shuffle flips between off and all. A null mode is passed to setShuffleMode unchanged.
        ShuffleMode mode = state.getShuffleMode();
        if (mode != null) {
            switch (mode) {
                case kShuffleOff:
                    mode = ShuffleMode.kShuffleAll;
                    break;
                case kShuffleAll:
                    mode = ShuffleMode.kShuffleOff;
                    break;
            }
        }

        if (state.setShuffleMode(mode)) {
            sendRequest(buildPlaybackStatus(), BluetoothGatt.GATT_SUCCESS);
        }
    }

    /**
     * Starts the sleep timer.
     */
    private void startSleepTimer() {
        // If the sleep timer is already scheduled this call does nothing, so a running countdown
        // is never restarted here. handleSleepTimerOperation cancels the old timer first when a
        // new preset arrives.
        if (!scheduler.isScheduled(TIMER_SLEEP)) {
            sleepTimerRemaining = state.getSleepTimer().getMinutes();
            // The first tick comes 60000 ms after scheduling and each later tick 60000 ms after
            // that, so one tick equals one minute of countdown.
            scheduler.scheduleRepeating(TIMER_SLEEP,
                60000,
                60000,
                new Runnable() {
                    @Override
                    public void run() {
                        // This lock is shared with setTrack and the track timer, so the countdown
                        // and the track fields are never updated at the same time.
                        synchronized (state) {
                            LogConfig.LogChannel.dbgTag.log("sleep timer = " +
                                sleepTimerRemaining);
                            // Example: with the k30 preset the count starts at 30. The first tick
                            // makes it 29 and sends 29 as the elapsed time. The thirtieth tick
                            // reaches 0, sends 0, switches to standby, notifies the power status
                            // and cancels this timer. If the count started at 0, the first tick
                            // would make it -1 and do nothing.
                            --sleepTimerRemaining;
                            if (sleepTimerRemaining >= 0) {
                                if (state.setSleepTimerElapsed(sleepTimerRemaining)) {
                                    sendRequest(buildElapsedTime(), BluetoothGatt.GATT_SUCCESS);
                                }
                                if (sleepTimerRemaining == 0) {
                                    state.setPowerMode(PowerState.kStandby);
                                    sendRequest(buildPowerStatus(), BluetoothGatt.GATT_SUCCESS);
                                    // The timer cancels itself from inside its own callback. This
                                    // zeroes the counter and stops any further ticks.
                                    cancelSleepTimer();
                                }
                            }
                        }
                    }
                });
        }
    }

    /**
     * Cancels the sleep timer.
     */
    private void cancelSleepTimer() {
        // Zeroing the counter keeps a stale count from carrying over. startSleepTimer reloads the
        // count from the preset anyway.
        sleepTimerRemaining = 0;
        scheduler.cancel(TIMER_SLEEP);
    }

    /**
     * Sets the track number and resets the elapsed time.
     *
     * @param track the track number
     */
    private void setTrack(int track) {
        // The lock is reentrant, so advanceTrack and retreatTrack can call this while they already
        // hold it.
        synchronized (state) {
            this.track = track;
            elapsedSeconds = 0;
        }
    }

    /**
     * Resets the track number to the first track and the elapsed time to zero.
     */
    private void resetTrack() {
        synchronized (state) {
            track = 1;
            elapsedSeconds = 0;
        }
    }

    /**
     * Builds the manufacturer property.
     *
     * @return the manufacturer property
     */
    private Request buildManufacturerProperty() {
        Request request = new Request.ByteRequest(GattUuid.DEVICEINFO_MANUFACTURER);
        request.setValue(ByteUtils.toUtf8Bytes(deviceInfo.getManufacturer()));
        return request;
    }

    /**
     * Handles a read request.
     *
     * @param request the request
     * @return true if handled
     */
    private boolean handleReadRequest(Request request) {
        // Each readable type maps to a builder that snapshots the current state into a new
        // Request. Any other type leaves response null.
        Request response;
        switch (request.getType()) {
            case DEVICEINFO_MANUFACTURER:
                response = buildManufacturerProperty();
                break;
            case DEVICEINFO_MODEL_NUMBER:
                response = buildModelNumberProperty();
                break;
            case DEVICEINFO_SW_REV:
                response = buildSwRevProperty();
                break;
            case BRAND_NAME:
                response = buildBrandNameProperty();
                break;
            case PLAYBACK_STATUS:
                response = buildPlaybackStatus();
                break;
            case PLAYBACK_SOURCE:
                response = buildPlaybackSource();
                break;
            case PLAYBACK_OPERATION_AVAILABILITY:
                response = buildOperationAvailability();
                break;
            case VOLUME_RANGE:
                response = buildVolumeRange();
                break;
            case VOLUME_CURRENT_STATUS:
                response = buildVolumeStatus();
                break;
            case VOLUME_MUTE_STATUS:
                response = buildMuteStatus();
                break;
            case POWER_STATUS:
                response = buildPowerStatus();
                break;
            case LIGHT_STATUS:
                response = buildLightStatus();
                break;
            case SLEEP_TIMER_STATUS:
                response = buildSleepTimerStatus();
                break;
            case SLEEP_TIMER_ELAPSED_TIME:
                response = buildElapsedTime();
                break;
            default:
                response = null;
                break;
        }
        // A known type is answered with the built value and GATT_SUCCESS. An unknown type is
        // answered by echoing the incoming request with GATT_FAILURE. Either way the method
        // returns true, so the read counts as handled.
        if (response != null) {
            sendRequest(response, BluetoothGatt.GATT_SUCCESS);
        }
        else {
            sendRequest(request, BluetoothGatt.GATT_FAILURE);
        }
        return true;
    }

    /**
     * Builds the model number property.
     *
     * @return the model number property
     */
    private Request buildModelNumberProperty() {
        Request request = new Request.ByteRequest(GattUuid.DEVICEINFO_MODEL_NUMBER);
        request.setValue(ByteUtils.toUtf8Bytes(deviceInfo.getModelNumber()));
        return request;
    }

    /**
     * Handles set operations.
     *
     * @param request the request
     * @return true if handled
     */
    private boolean handleSet(Request request) {
        // Types that are not listed here fall through without changing anything.
        switch (request.getType()) {
            case PLAYBACK_OPERATION:
                handlePlaybackOperation(request);
                break;
            case VOLUME_CONTROL:
                handleVolumeControl(request);
                break;
            case POWER_OPERATION:
                handlePowerOperation(request);
                break;
            case PLAYBACK_SOURCE_OPERATION:
                handlePlaybackSourceOperation(request);
                break;
            case VOLUME_MUTE_OPERATION:
                handleMuteOperation(request);
                break;
            case LIGHT_OPERATION:
                handleLightOperation(request);
                break;
            case SLEEP_TIMER_OPERATION:
                handleSleepTimerOperation(request);
                break;
        }
        // Every write is acknowledged with GATT_SUCCESS, even when the value was empty, out of
        // range or unchanged. New values are pushed separately by the individual handlers through
        // sendRequest.
        sendResponse(request, BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    /**
     * Builds the software revision property.
     *
     * @return the software revision property
     */
    private Request buildSwRevProperty() {
        Request request = new Request.ByteRequest(GattUuid.DEVICEINFO_SW_REV);
        request.setValue(ByteUtils.toUtf8Bytes(deviceInfo.getSwRevision()));
        return request;
    }

    /**
     * Handles the playback operation.
     *
     * @param request the request
     */
    private void handlePlaybackOperation(Request request) {
        // Only the first byte is used, and an empty value is ignored. A code that fromCode cannot
        // map returns null and is skipped.
        byte[] value = request.getValue();
        if (value.length > 0) {
            PlaybackOperation operation = PlaybackOperation.fromCode(value[0]);
            if (operation != null) {
                switch (operation) {
                    case kPlay:
                        play();
                        break;
                    case kPause:
                        pause();
                        break;
                    case kStop:
                        stop();
                        break;
                    case kPrev:
                    // Both previous-track codes lead to the same action.
                    case kPrev2:
                        previous();
                        break;
                    case kNext:
                        next();
                        break;
                    case kRepeat:
                        cycleRepeatMode();
                        break;
                    case kShuffle:
                        toggleShuffle();
                        break;
                }
            }
        }
    }

    /**
     * Builds the brand name property.
     *
     * @return the brand name property
     */
    private Request buildBrandNameProperty() {
        Request request = new Request.ByteRequest(GattUuid.BRAND_NAME);
        request.setValue(ByteUtils.toUtf8Bytes(deviceInfo.getBrandName()));
        return request;
    }

    /**
     * Handles volume control.
     *
     * @param request the request
     */
    private void handleVolumeControl(Request request) {
        byte[] value = request.getValue();
        if (value.length > 0) {
            VolumeRange volumeRange = state.getVolumeRange();
            // The byte is read as unsigned, so 0xFF becomes 255 rather than -1. For example 255 is
            // above the maximum of 50 and is dropped, while 20 is accepted and notified if
            // setVolumeLevel returns true.
            int volume = ByteUtils.readUnsignedByte(value);
            if (volume >= volumeRange.getMin() && volume <= volumeRange.getMax() &&
                state.setVolumeLevel(volume)) {
                sendRequest(buildVolumeStatus(), BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    /**
     * Builds the playback status property.
     *
     * @return the playback status property
     */
    private Request buildPlaybackStatus() {
        // The playback state, repeat mode and shuffle mode are combined into the first byte with
        // bitwise OR. Each enum's toBytes must use bits the others do not, or a reader could not
        // tell them apart.
        Request request = new Request.ByteRequest(GattUuid.PLAYBACK_STATUS);
        byte[] value = state.getPlaybackStatus().toBytes();
        // A null repeat or shuffle mode simply contributes no bits.
        if (state.getRepeatMode() != null) {
            value[0] |= state.getRepeatMode().toBytes()[0];
        }
        if (state.getShuffleMode() != null) {
            value[0] |= state.getShuffleMode().toBytes()[0];
        }
        request.setValue(value);
        return request;
    }

    /**
     * Handles changing the device power mode.
     *
     * @param request the request
     */
    private void handlePowerOperation(Request request) {
        byte[] value = request.getValue();
        if (value.length > 0) {
            // The unsigned value is cast back to a byte because fromCode takes a byte. Power
            // status is notified only when setPowerMode returns true.
            PowerState mode = PowerState.fromCode((byte) ByteUtils.readUnsignedByte(value));
            if (state.setPowerMode(mode)) {
                sendRequest(buildPowerStatus(), BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    /**
     * Builds the playback source property.
     *
     * @return the playback source property
     */
    private Request buildPlaybackSource() {
        Request request = new Request.ByteRequest(GattUuid.PLAYBACK_SOURCE);
        request.setValue(state.getPlaybackSource().toBytes());
        return request;
    }

    /**
     * Handles playback source operation.
     *
     * @param request the request
     */
    private void handlePlaybackSourceOperation(Request request) {
        byte[] value = request.getValue();
        if (value.length > 0) {
            // The available operations depend on the new source. Bluetooth gets play, pause, next
            // and previous. USB gets those plus the second previous code, shuffle and repeat. Any
            // other source gets 0.
            PlaybackSource source = PlaybackSource.fromCode(
                (byte) ByteUtils.readUnsignedByte(value));
            if (state.setPlaybackSource(source)) {
                int availability = 0;
                switch (source) {
                    case kBluetooth:
                        availability = PlaybackAvailability.kPlayAvailable.getFlag() |
                            PlaybackAvailability.kPauseAvailable.getFlag() |
                            PlaybackAvailability.kNextAvailable.getFlag() |
                            PlaybackAvailability.kPrevAvailable.getFlag();
                        break;
                    case kUsb:
                        availability = PlaybackAvailability.kPlayAvailable.getFlag() |
                            PlaybackAvailability.kPauseAvailable.getFlag() |
                            PlaybackAvailability.kNextAvailable.getFlag() |
                            PlaybackAvailability.kPrevAvailable.getFlag() |
                            PlaybackAvailability.kPrev2Available.getFlag() |
                            PlaybackAvailability.kShuffleAvailable.getFlag() |
                            PlaybackAvailability.kRepeatAvailable.getFlag();
                        break;
                }
                state.setPlaybackAvailability(availability);
                // Changing source pauses playback, which stops the track timer and sends the
                // paused status before the new source and availability are sent.
                pause();
                sendRequest(buildPlaybackSource(), BluetoothGatt.GATT_SUCCESS);
                sendRequest(buildOperationAvailability(), BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    /**
     * Builds the operation availability property.
     *
     * @return the operation availability property
     */
    private Request buildOperationAvailability() {
        Request request = new Request.ByteRequest(GattUuid.PLAYBACK_OPERATION_AVAILABILITY);
        // The availability flags are written as a 16-bit value, so any flag above bit 15 would be
        // lost.
        request.setValue(ByteUtils.shortToBytes(state.getPlaybackAvailability()));
        return request;
    }

    /**
     * Handles mute operation.
     *
     * @param request the request
     */
    private void handleMuteOperation(Request request) {
        byte[] value = request.getValue();
        if (value.length > 0) {
            MuteState muteStatus = MuteState.fromCode(
                (byte) ByteUtils.readUnsignedByte(value));
            if (state.setMuteStatus(muteStatus)) {
                sendRequest(buildMuteStatus(), BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    /**
     * Builds the volume range property.
     *
     * @return the volume range property
     */
    private Request buildVolumeRange() {
        Request request = new Request.ByteRequest(GattUuid.VOLUME_RANGE);
        request.setValue(state.getVolumeRange().toBytes());
        return request;
    }

    /**
     * Handles rave mode (light).
     *
     * @param request the request
     */
    private void handleLightOperation(Request request) {
        byte[] value = request.getValue();
        if (value.length > 0) {
            // The code is read as unsigned and cast back to a byte for fromCode. The light status
            // is notified only when setRaveMode returns true.
            LightState lightState = LightState.fromCode((byte)ByteUtils.readUnsignedByte(value));
            if (state.setRaveMode(lightState)) {
                sendRequest(buildLightStatus(), BluetoothGatt.GATT_SUCCESS);
            }
        }
    }

    /**
     * Builds the current volume property.
     *
     * @return the current volume property
     */
    private Request buildVolumeStatus() {
        Request request = new Request.ByteRequest(GattUuid.VOLUME_CURRENT_STATUS);
        // The volume level goes out as a single byte.
        request.setValue(ByteUtils.byteToBytes(state.getVolumeLevel()));
        return request;
    }

    /**
     * Handles sleep timer setting.
     *
     * @param request the request
     */
    private void handleSleepTimerOperation(Request request) {
        byte[] value = request.getValue();
        if (value.length > 0) {
            // The old countdown is cancelled before the new preset is applied, so the new preset
            // always starts its countdown from its own minutes.
            cancelSleepTimer();
            SleepTimerPreset preset = SleepTimerPreset.fromCode(
                (byte)ByteUtils.readUnsignedByte(value));
            state.setSleepTimer(preset);
            // The elapsed value starts at the preset's full minutes and is then counted down by
            // the sleep timer.
            if (state.setSleepTimerElapsed(preset.getMinutes())) {
                sendRequest(buildElapsedTime(), BluetoothGatt.GATT_SUCCESS);
            }
            // Only the k30, k60 and k90 presets start a countdown. Any other preset leaves the
            // timer stopped after the cancel above.
            switch (preset) {
                case k30:
                case k60:
                case k90:
                    startSleepTimer();
                    break;
            }
            // The sleep timer status is sent for every non-empty write, whether or not the preset
            // changed.
            sendRequest(buildSleepTimerStatus(), BluetoothGatt.GATT_SUCCESS);
        }
    }

    /**
     * Builds the mute status property.
     *
     * @return the mute status property
     */
    private Request buildMuteStatus() {
        Request request = new Request.ByteRequest(GattUuid.VOLUME_MUTE_STATUS);
        request.setValue(state.getMuteStatus().toBytes());
        return request;
    }

    /**
     * Builds the power status property.
     *
     * @return the power status property
     */
    private Request buildPowerStatus() {
        Request request = new Request.ByteRequest(GattUuid.POWER_STATUS);
        request.setValue(state.getPowerMode().toBytes());
        return request;
    }

    /**
     * Builds the light status property.
     *
     * @return the light status property
     */
    private Request buildLightStatus() {
        Request request = new Request.ByteRequest(GattUuid.LIGHT_STATUS);
        request.setValue(state.getRaveMode().toBytes());
        return request;
    }

    /**
     * Builds the sleep timer status property.
     *
     * @return the sleep timer status property
     */
    private Request buildSleepTimerStatus() {
        Request request = new Request.ByteRequest(GattUuid.SLEEP_TIMER_STATUS);
        request.setValue(state.getSleepTimer().toBytes());
        return request;
    }

    /**
     * Builds the sleep timer elapsed time property.
     *
     * @return the sleep timer elapsed time property
     */
    private Request buildElapsedTime() {
        Request request = new Request.ByteRequest(GattUuid.SLEEP_TIMER_ELAPSED_TIME);
        request.setValue(ByteUtils.byteToBytes(state.getSleepTimerElapsedTime()));
        return request;
    }

    /**
     * Plays the current track.
     */
    private void play() {
        // Starting the track timer does nothing if it is already running, so repeated play
        // commands do not speed up the elapsed count.
        state.setPlaybackStatus(PlaybackState.kPlay);
        startTrackTimer();
        // The status is sent first and the source second, and the client receives them in that
        // order.
        sendRequest(buildPlaybackStatus(), BluetoothGatt.GATT_SUCCESS);
        sendRequest(buildPlaybackSource(), BluetoothGatt.GATT_SUCCESS);
    }

    /**
     * Pauses the current track.
     */
    private void pause() {
        state.setPlaybackStatus(PlaybackState.kPause);
        // Stopping the timer freezes elapsedSeconds at its current value, so a later play
        // continues from the same point.
        stopTrackTimer();
        sendRequest(buildPlaybackStatus(), BluetoothGatt.GATT_SUCCESS);
    }

    /**
     * Stops the current track and resets the elapsed time.
     */
    private void stop() {
        // Unlike pause, stop also returns to track 1 with zero elapsed time.
        state.setPlaybackStatus(PlaybackState.kStop);
        stopTrackTimer();
        resetTrack();
        sendRequest(buildPlaybackStatus(), BluetoothGatt.GATT_SUCCESS);
    }

    /**
     * Skips to the previous track.
     */
    private void previous() {
        // The status is briefly reported as kReadingWriting and then as kPlay, which produces two
        // status notifications for one skip.
        retreatTrack();
        state.setPlaybackStatus(PlaybackState.kReadingWriting);
        sendRequest(buildPlaybackStatus(), BluetoothGatt.GATT_SUCCESS);
        state.setPlaybackStatus(PlaybackState.kPlay);
        sendRequest(buildPlaybackStatus(), BluetoothGatt.GATT_SUCCESS);
        sendRequest(buildPlaybackSource(), BluetoothGatt.GATT_SUCCESS);
    }

    /**
     * Skips to the next track.
     */
    private void next() {
        // The track is advanced before the status is sent, so the new track and its zeroed elapsed
        // time are in place by the time the kPlay status is reported.
        advanceTrack();
        state.setPlaybackStatus(PlaybackState.kReadingWriting);
        sendRequest(buildPlaybackStatus(), BluetoothGatt.GATT_SUCCESS);
        state.setPlaybackStatus(PlaybackState.kPlay);
        sendRequest(buildPlaybackStatus(), BluetoothGatt.GATT_SUCCESS);
        sendRequest(buildPlaybackSource(), BluetoothGatt.GATT_SUCCESS);
    }

    /**
     * Advances the track number to the next one.
     *
     * @return true on roll-over
     */
    private boolean advanceTrack() {
        // Tracks run from 1 to 10. Example: track 4 becomes 5 and the method returns false, while
        // track 10 wraps to 1 and it returns true.
        synchronized (state) {
            boolean rollover = false;
            if (track == 10) {
                rollover = true;
                setTrack(1);
            }
            else {
                // The pre-increment updates the field first, and setTrack then stores the same
                // value and zeroes the elapsed time.
                setTrack(++track);
            }
            return rollover;
        }
    }

    /**
     * Retreats the track number to the previous one.
     *
     * @return true on roll-over
     */
    private boolean retreatTrack() {
        // Example: track 1 wraps to 10 and the method returns true, while track 7 becomes 6 and it
        // returns false.
        synchronized (state) {
            boolean rollover = false;
            if (track == 1) {
                rollover = true;
                setTrack(10);
            }
            else {
                setTrack(--track);
            }
            return rollover;
        }
    }

    /**
     * Starts the elapsed time timer.
     */
    private void startTrackTimer() {
        // The timer ticks every 1000 ms, starting 1000 ms after scheduling, and each tick is one
        // simulated second.
        if (!scheduler.isScheduled(TIMER_TRACK)) {
            scheduler.scheduleRepeating(TIMER_TRACK,
                1000, 1000, new Runnable() {
                    @Override
                    public void run() {
                        synchronized (state) {
                            LogConfig.LogChannel.dbgTag.log("track = " + track +
                                " time = " + elapsedSeconds);
                            ++elapsedSeconds;
                            // After 300 seconds move to the next track; after the last
                            // track, stop unless repeat is on
                            if (elapsedSeconds > 300) {
                                // Example: on track 10 the 301st tick wraps the track to 1. With
                                // repeat off, the track is reset and playback is paused, which
                                // cancels this timer from inside its own callback. On any other
                                // track, or with repeat on, playback continues on the new track
                                // from 0 seconds.
                                if (advanceTrack() &&
                                    state.getRepeatMode() == RepeatMode.kRepeatOff) {
                                    resetTrack();
                                    pause();
                                }
                            }
                        }
                    }
                });
        }
    }

    /**
     * Stops the elapsed time timer.
     */
    private void stopTrackTimer() {
        scheduler.cancel(TIMER_TRACK);
    }

    // OVERRIDDEN METHODS

    @Override
    public void cancel() {
        // All timers stop, but the playback status in state is left unchanged. attach relies on
        // that status to resume.
        scheduler.cancelAll();
    }

    @Override
    public boolean attach(Callback callback) {
        // After a cancel and a later attach, a device that was playing restarts its elapsed-time
        // timer. The sleep timer is not restarted here.
        boolean attached = super.attach(callback);
        if (attached) {
            if (state.getPlaybackStatus() == PlaybackState.kPlay) {
                startTrackTimer();
            }
        }
        return attached;
    }

    @Override
    public boolean handleRequest(Request request) {
        // Every request that reaches handleRequest is treated as a read and always reported as
        // handled.
        return handleReadRequest(request);
    }

    @Override
    protected List<Request> defaultRequests() {
        // This extends the base class's list with each characteristic the simulated device
        // exposes. ROOM_NO and GROUP are listed but have no case in handleReadRequest, so reads of
        // them are answered with GATT_FAILURE.
        List<Request> requests = super.defaultRequests();
        requests.add(new Request.ByteRequest(GattUuid.DEVICEINFO_MANUFACTURER));
        requests.add(new Request.ByteRequest(GattUuid.DEVICEINFO_MODEL_NUMBER));
        requests.add(new Request.ByteRequest(GattUuid.DEVICEINFO_SW_REV));
        requests.add(new Request.ByteRequest(GattUuid.BRAND_NAME));
        requests.add(new Request.ByteRequest(GattUuid.PLAYBACK_STATUS));
        requests.add(new Request.ByteRequest(GattUuid.PLAYBACK_SOURCE));
        requests.add(new Request.ByteRequest(GattUuid.PLAYBACK_SOURCE_OPERATION));
        requests.add(new Request.ByteRequest(GattUuid.PLAYBACK_OPERATION_AVAILABILITY));
        requests.add(new Request.ByteRequest(GattUuid.PLAYBACK_OPERATION));
        requests.add(new Request.ByteRequest(GattUuid.VOLUME_RANGE));
        requests.add(new Request.ByteRequest(GattUuid.VOLUME_CURRENT_STATUS));
        requests.add(new Request.ByteRequest(GattUuid.VOLUME_CONTROL));
        requests.add(new Request.ByteRequest(GattUuid.VOLUME_MUTE_STATUS));
        requests.add(new Request.ByteRequest(GattUuid.VOLUME_MUTE_OPERATION));
        requests.add(new Request.ByteRequest(GattUuid.POWER_STATUS));
        requests.add(new Request.ByteRequest(GattUuid.POWER_OPERATION));
        requests.add(new Request.ByteRequest(GattUuid.LIGHT_STATUS));
        requests.add(new Request.ByteRequest(GattUuid.LIGHT_OPERATION));
        requests.add(new Request.ByteRequest(GattUuid.SLEEP_TIMER_STATUS));
        requests.add(new Request.ByteRequest(GattUuid.SLEEP_TIMER_OPERATION));
        requests.add(new Request.ByteRequest(GattUuid.SLEEP_TIMER_ELAPSED_TIME));
        requests.add(new Request.ByteRequest(GattUuid.ROOM_NO));
        requests.add(new Request.ByteRequest(GattUuid.GROUP));
        return requests;
    }

    @Override
    public boolean handleNotify(Request request) {
        // Notifications are passed straight on with GATT_SUCCESS and are always reported as
        // handled.
        sendNotification(request, BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    @Override
    public boolean processRequest(Request request) {
        // The base class gets the first chance at a write. handleSet runs only when
        // super.processRequest returns false, and it always returns true.
        return super.processRequest(request) ? true : handleSet(request);
    }
}
