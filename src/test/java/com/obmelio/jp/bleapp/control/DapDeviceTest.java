/*
 * Robolectric tests that drive the DEMO speaker through DapDevice's public operations and check
 * the results in DeviceState and the listeners. They also feed raw bytes to the attribute parsers
 * and to the advertisement handler. Before each test, connect brings the demo speaker to ACTIVE
 * and records every ControlEvent into events; Phone.tearDown resets the shared scanner and cache
 * afterwards. Most operations are checked with expect, which registers a status listener before
 * acting, then steps the main looper until the awaited status type arrives carrying the expected
 * value.
 */
package com.obmelio.jp.bleapp.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.Phone;
import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.jp.bleapp.control.DapDevice.ControlEvent;
import com.obmelio.jp.bleapp.control.DapDevice.StatusType;
import com.obmelio.jp.bleapp.control.GroupParser.GroupMode;
import com.obmelio.jp.bleapp.control.LightStatusHandler.LightState;
import com.obmelio.jp.bleapp.control.MuteHandler.MuteState;
import com.obmelio.jp.bleapp.control.PlaybackSourceHandler.PlaybackSource;
import com.obmelio.jp.bleapp.control.PlaybackStatusHandler.PlaybackState;
import com.obmelio.jp.bleapp.control.PlaybackStatusHandler.RepeatMode;
import com.obmelio.jp.bleapp.control.PlaybackStatusHandler.ShuffleMode;
import com.obmelio.jp.bleapp.control.PowerStatusHandler.PowerState;
import com.obmelio.jp.bleapp.control.SleepTimerStatusHandler.SleepTimerPreset;
import com.obmelio.jp.bleapp.control.VolumeRangeHandler.VolumeRange;
import com.obmelio.jp.bleapp.gatt.BleTransport;
import com.obmelio.jp.bleapp.gatt.GattDevice;
import com.obmelio.jp.bleapp.gatt.GattUuid;
import com.obmelio.jp.bleapp.gatt.Request;
import com.obmelio.jp.bleapp.util.TimerScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The DEMO speaker driven through DapDevice's public operations, and the rules of the parsers. */
@RunWith(RobolectricTestRunner.class)
public class DapDeviceTest {

    private DapDevice demo;
    private DeviceState state;
    /**
     * A copy-on-write list lets the info listener add events while a test checks them with
     * contains and containsAll.
     */
    private final List<ControlEvent> events = new CopyOnWriteArrayList<>();

    @Before
    public void connect() {
        Phone.setUp();
        demo = Phone.connectDemo();
        // The state object is fetched once and read throughout each test, so these tests rely on
        // DeviceState being updated in place.
        state = demo.getDeviceState();
        demo.addInfoListener(new GattDevice.DeviceInfoListener() {
            public void onControlChanged(GattDevice device, ControlEvent event) {
                events.add(event);
            }

            public void onRssiChanged(GattDevice device, Integer rssi) {
            }

            public void onNameChanged(GattDevice device, String name) {
            }
        });
    }

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    /** Waits until the value read equals the expected one. */
    private static <T> void await(T expected, Supplier<T> actual) {
        // Objects.equals lets a null value be awaited as well; the timeout is 15 s.
        Phone.runUntil(15000, () -> Objects.equals(expected, actual.get()));
    }

    /** Does the action, then waits until a status listener hears the type while the value reads as expected. */
    private <T> void expect(StatusType type, T expected, Supplier<T> actual, Runnable action) {
        AtomicBoolean heard = new AtomicBoolean();
        DapDevice.StatusListener listener = (device, t) -> {
            // Type and value must match in the same callback. An earlier notification of the same
            // type that still carries the old value therefore does not end the wait.
            if (t == type && Objects.equals(expected, actual.get())) {
                heard.set(true);
            }
        };
        // Registered before the action runs, so a reply delivered during action.run is still
        // heard. Removed afterwards, so listeners do not pile up over repeated calls.
        demo.addStatusListener(listener);
        action.run();
        Phone.runUntil(15000, heard::get);
        demo.removeStatusListener(listener);
    }

    @Test
    public void demoConnectsWithInfoAndStateReadIn() {
        DeviceInfo info = demo.getDeviceInfo();
        // Device information arrives after the connection is made, so each field is awaited rather
        // than asserted at once.
        await("DEMO", info::getModelNumber);
        await("Sample Audio Labs", info::getManufacturer);
        await("0000-0000-0000-0000", info::getSwRevision);
        await(true, () -> info.getBrandName().length() > 0);
        assertEquals(PlaybackState.kPause, state.getPlaybackStatus());
        assertEquals(PlaybackSource.kBluetooth, state.getPlaybackSource());
        assertTrue(state.isPlayAvailable() && state.isNextAvailable() && !state.isShuffleAvailable());
        assertTrue(state.isVolumeRangeValid());
        // The demo reports a range of 0 to 50 in steps of 1, with a starting level of 15 and mute
        // not yet known.
        assertTrue(state.getVolumeRange().sameAs(new VolumeRange(0, 50, 1)));
        assertEquals(15, (int) state.getVolumeLevel());
        assertEquals(MuteState.kNa, state.getMuteStatus());
    }

    @Test
    public void volumeWithinRangeAndMute() {
        expect(StatusType.VOLUME_CURRENT_STATUS, 30, state::getVolumeLevel, () -> assertTrue(demo.setVolume(30)));
        expect(StatusType.VOLUME_CURRENT_STATUS, 0, state::getVolumeLevel, () -> assertTrue(demo.setVolume(0)));
        // Levels outside 0..50 are refused at once with false: 51 is one above the maximum and -1
        // is one below the minimum.
        assertFalse(demo.setVolume(51));
        assertFalse(demo.setVolume(-1));
        expect(StatusType.MUTE_STATUS, MuteState.kOn, state::getMuteStatus, () -> demo.setMute(true));
        expect(StatusType.MUTE_STATUS, MuteState.kOff, state::getMuteStatus, () -> demo.setMute(false));
    }

    @Test
    public void playbackOperationsAndSourceSwitch() {
        Supplier<PlaybackState> playback = state::getPlaybackStatus;
        expect(StatusType.PLAYBACK_STATUS, PlaybackState.kPlay, playback, demo::play);
        expect(StatusType.PLAYBACK_STATUS, PlaybackState.kPause, playback, demo::pause);
        expect(StatusType.PLAYBACK_STATUS, PlaybackState.kStop, playback, demo::stop);
        // From stop, next starts playback; from pause, prev does too.
        expect(StatusType.PLAYBACK_STATUS, PlaybackState.kPlay, playback, demo::next);
        expect(StatusType.PLAYBACK_STATUS, PlaybackState.kPause, playback, demo::pause);
        expect(StatusType.PLAYBACK_STATUS, PlaybackState.kPlay, playback, demo::prev);
        // Repeat is not offered while the source is Bluetooth. After switching to USB, repeat and
        // shuffle both become available.
        assertFalse(state.isRepeatAvailable());

        // switching the source pauses and changes what may be done
        expect(StatusType.PLAYBACK_STATUS, PlaybackState.kPause, playback,
                () -> demo.setPlaybackSource(PlaybackSource.kUsb));
        await(PlaybackSource.kUsb, state::getPlaybackSource);
        await(true, () -> state.isRepeatAvailable() && state.isShuffleAvailable());
        // The array's order is the order in which each repeat call is expected to move the mode.
        for (RepeatMode mode : new RepeatMode[]{RepeatMode.kRepeatOne, RepeatMode.kRepeatAll, RepeatMode.kRepeatOff}) {
            expect(StatusType.PLAYBACK_REPEAT, mode, state::getRepeatMode, demo::repeat);
        }
        // Each shuffle call toggles between all and off.
        expect(StatusType.PLAYBACK_SHUFFLE, ShuffleMode.kShuffleAll, state::getShuffleMode, demo::shuffle);
        expect(StatusType.PLAYBACK_SHUFFLE, ShuffleMode.kShuffleOff, state::getShuffleMode, demo::shuffle);
        // Switching back to Bluetooth sends an availability update in which repeat is no longer
        // offered.
        expect(StatusType.PLAYBACK_OPERATION_AVAILABILITY, false, state::isRepeatAvailable,
                () -> demo.setPlaybackSource(PlaybackSource.kBluetooth));
        await(PlaybackSource.kBluetooth, state::getPlaybackSource);
    }

    @Test
    public void demoTrackWrapsAroundBothWays() {
        // The controller is driven directly, attached to a proxy callback whose methods return
        // null, so requests are processed with no transport behind them. From the starting track,
        // kPrev gives track 10, and kNext from 10 gives 1: the list wraps at both ends.
        PlaybackController speaker = new PlaybackController();
        speaker.attach((BleTransport.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BleTransport.Callback.class}, (proxy, method, args) -> null));
        Request operation = new Request.ByteRequest(GattUuid.PLAYBACK_OPERATION);
        operation.setValue(DapDevice.PlaybackOperation.kPrev.toBytes());
        speaker.processRequest(operation);
        assertEquals(10, speaker.track);
        operation.setValue(DapDevice.PlaybackOperation.kNext.toBytes());
        speaker.processRequest(operation);
        assertEquals(1, speaker.track);
        speaker.cancel();
    }

    @Test
    public void rescheduledTimerDropsTheFiringStillQueued() throws InterruptedException {
        AtomicBoolean posted = new AtomicBoolean();
        // The subclass flags the moment the first firing is posted to the main looper. That looper
        // runs nothing here until Phone.runUntil steps it.
        TimerScheduler scheduler = new TimerScheduler(new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                posted.set(true);
                return super.sendMessageAtTime(message, uptimeMillis);
            }
        }, 1);
        List<String> ran = new CopyOnWriteArrayList<>();
        scheduler.scheduleDelayed(0, 0, () -> ran.add("old"));
        // Waits in real time until the post has happened, so the second schedule below cannot come
        // before it.
        while (!posted.get()) {
            Thread.sleep(10);
        }
        // Same first argument as the first call, with a 100 ms delay. The old firing is already
        // queued, and only the new callback may run.
        scheduler.scheduleDelayed(0, 100, () -> ran.add("new"));
        Phone.runUntil(5000, () -> ran.contains("new"));
        // Comparing with List.of("new") proves both that the queued firing was dropped and that
        // the new one ran exactly once.
        assertEquals(List.of("new"), ran);
    }

    @Test
    public void lightStylesAndLevels() {
        LightState[] lights = LightState.values();
        // Goes through every LightState value, last to first, and expects each one to be reported
        // back after it is set.
        for (int i = lights.length - 1; i >= 0; i--) {
            LightState light = lights[i];
            expect(StatusType.LIGHT, light, state::getRaveMode, () -> demo.setRaveMode(light));
        }
    }

    @Test
    public void powerOnAndStandby() {
        // Standby first, then on, so the speaker is left powered when the test ends.
        expect(StatusType.POWER, PowerState.kStandby, state::getPowerMode, () -> demo.setPower(false));
        expect(StatusType.POWER, PowerState.kOn, state::getPowerMode, () -> demo.setPower(true));
    }

    @Test
    public void sleepTimerPresets() {
        for (SleepTimerPreset preset : new SleepTimerPreset[]{
                SleepTimerPreset.k30, SleepTimerPreset.k60, SleepTimerPreset.k90, SleepTimerPreset.kOff}) {
            expect(StatusType.SLEEP_TIMER_STATUS, preset, state::getSleepTimer, () -> demo.setSleepTimer(preset));
        }
    }

    @Test
    public void roomNumberNamesTheDeviceElseTheNickname() {
        // A null listener is passed. The nickname is stored under the device label and becomes its
        // name until a room number is set.
        AppServices.getInstance().saveNickname(null, demo.getLabel(), "Studio");
        await("Studio", demo::getName);
        assertTrue(demo.setRoomNo(2));
        // Room numbers count from 1: room 2 reads entry 1 of the room names list.
        assertEquals(ResourceProvider.getInstance().getRoomNames().get(1), demo.getName());
        assertTrue(events.contains(ControlEvent.ROOM_NUM));
    }

    @Test
    public void advertisementUpdatesVersionGroupLedPowerLightAndRoom() {
        // Nine bytes are one short of what the ten-byte version below carries. Nothing changes, no
        // event is sent, and isSupportedVersion stays null.
        demo.setLastValue(new byte[]{0x06, 0x2F, 0x00, 0x03, 0x61, 0x02, 0x01, 0x02, 0x03});
        assertEquals(null, demo.getDeviceInfo().isSupportedVersion());
        assertTrue(events.isEmpty());
        // version 3; flags: LED on (0x40), standby (0x20), stereo pair L (0x01); chill light; room 4
        demo.setLastValue(new byte[]{0x06, 0x2F, 0x00, 0x03, 0x61, 0x02, 0x01, 0x02, 0x03, 0x04});
        assertTrue(demo.getDeviceInfo().isSupportedVersion());
        assertEquals(GroupMode.kPairL, state.getGroupMode());
        assertEquals(PowerState.kStandby, state.getPowerMode());
        assertEquals(LightState.kChillHi, state.getRaveMode());
        assertEquals(4, (int) state.getRoomNo());
        // Each field taken from the advertisement fires its own ControlEvent.
        assertTrue(events.containsAll(List.of(ControlEvent.ADVERSION, ControlEvent.GROUP, ControlEvent.LED,
                ControlEvent.POWER, ControlEvent.LIGHT, ControlEvent.ROOM_NUM)));
        // light mode off: the light is off in its style
        demo.setLastValue(new byte[]{0x06, 0x2F, 0x00, 0x03, 0x61, 0x00, 0x01, 0x02, 0x03, 0x04});
        // Only the byte at zero-based position 5 changed, from 0x02 to 0x00. The chill style is
        // kept but switched off.
        assertEquals(LightState.kChillOff, state.getRaveMode());
    }

    @Test
    public void attributeParsersTakeValidInputAndRefuseShortOrUnknown() {
        // A device built directly, never connected, so the parsers write to a fresh DeviceState
        // with no traffic involved.
        DapDevice device = new DapDevice("P", "11:22:33:44:55:66");
        List<StatusType> heard = new CopyOnWriteArrayList<>();
        device.addStatusListener((d, type) -> heard.add(type));
        DeviceState s = device.getDeviceState();
        AttributeParser[] parsers = {new PlaybackStatusHandler(device), new PlaybackSourceHandler(device),
                new PlaybackAvailabilityHandler(device), new VolumeRangeHandler(device), new VolumeStatusHandler(device),
                new MuteHandler(device), new PowerStatusHandler(device), new LightStatusHandler(device),
                new SleepTimerStatusHandler(device), new SleepTimerElapsedHandler(device)};
        for (AttributeParser parser : parsers) {
            // Every parser must refuse an empty array; the class name labels the failing one.
            assertFalse(parser.getClass().getSimpleName(), parser.parse(new byte[0]));
        }
        // Refused: 0x07 as a playback status, 0x03 as a source, a single availability byte, and a
        // volume range with only two of its three bytes.
        assertFalse(parsers[0].parse(new byte[]{0x07}));
        assertFalse(parsers[1].parse(new byte[]{0x03}));
        assertFalse(parsers[2].parse(new byte[]{0x01}));
        assertFalse(parsers[3].parse(new byte[]{1, 50}));

        // state in the low nibble, repeat and shuffle bits above it
        assertTrue(parsers[0].parse(new byte[]{0x61}));
        assertEquals(PlaybackState.kPlay, s.getPlaybackStatus());
        assertEquals(RepeatMode.kRepeatAll, s.getRepeatMode());
        assertEquals(ShuffleMode.kShuffleAll, s.getShuffleMode());
        // Tracing 0x61: low nibble 1 gives kPlay, and the upper bits give repeat all and shuffle
        // all. Tracing 0x12: low nibble 2 gives kPause, and the upper bits give repeat one and
        // shuffle off.
        assertTrue(parsers[0].parse(new byte[]{0x12}));
        assertEquals(PlaybackState.kPause, s.getPlaybackStatus());
        assertEquals(RepeatMode.kRepeatOne, s.getRepeatMode());
        assertEquals(ShuffleMode.kShuffleOff, s.getShuffleMode());
        assertTrue(parsers[1].parse(new byte[]{10}));
        assertEquals(PlaybackSource.kChain, s.getPlaybackSource());
        // Availability bytes 0x00, 0x03 leave repeat and shuffle available and play not available.
        assertTrue(parsers[2].parse(new byte[]{0x00, 0x03}));
        assertTrue(s.isRepeatAvailable() && s.isShuffleAvailable() && !s.isPlayAvailable());
        // (byte) 200 is -56 as a signed Java byte. The parser reads it unsigned, giving a level of
        // 200.
        assertTrue(parsers[4].parse(new byte[]{(byte) 200}));
        assertEquals(200, (int) s.getVolumeLevel());
        assertTrue(parsers[5].parse(new byte[]{1}));
        assertEquals(MuteState.kOff, s.getMuteStatus());
        assertTrue(parsers[6].parse(new byte[]{2}));
        assertEquals(PowerState.kStandby, s.getPowerMode());
        // Both light bytes are accepted, and the later one, 0x30, decides the state: kChillLo.
        assertTrue(parsers[7].parse(new byte[]{0x23}));
        assertTrue(parsers[7].parse(new byte[]{0x30}));
        assertEquals(LightState.kChillLo, s.getRaveMode());
        // Sleep-timer byte 3 maps to k90. The elapsed byte is taken as a plain count, 29.
        assertTrue(parsers[8].parse(new byte[]{3}));
        assertEquals(SleepTimerPreset.k90, s.getSleepTimer());
        assertTrue(parsers[9].parse(new byte[]{29}));
        assertEquals(29, (int) s.getSleepTimerElapsedTime());
        assertTrue(heard.containsAll(List.of(StatusType.MUTE_STATUS, StatusType.SLEEP_TIMER_STATUS,
                StatusType.SLEEP_TIMER_ELAPSED)));

        // a range (min, max, step) is valid with a maximum above its minimum and a non-zero step
        assertTrue(parsers[3].parse(new byte[]{0, 50, 0}));
        assertFalse(s.isVolumeRangeValid());
        assertTrue(parsers[3].parse(new byte[]{1, 0, 1}));
        assertFalse(s.isVolumeRangeValid());
        assertTrue(parsers[3].parse(new byte[]{0, 50, 1}));
        assertTrue(s.isVolumeRangeValid());
    }
}
