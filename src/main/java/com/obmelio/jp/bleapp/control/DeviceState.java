/*
 * Caches the last known state of one DAP device, filled by the parsing handlers and read by the
 * UI. Each set method follows one rule: null is ignored, a value equal to the current one is
 * ignored, and true is returned only when the stored value changed, which lets handlers fire
 * events only on real changes. Most getters replace an unset field with a default such as
 * kPlayNone, kSourceNone, 0, UNSET_VALUE or kOn, but getRepeatMode and getShuffleMode can return
 * null. Two nested enums hold UI-only state: the control mode and the current screen.
 */
package com.obmelio.jp.bleapp.control;

import com.obmelio.jp.bleapp.control.AlertHandler.AlertCode;
import com.obmelio.jp.bleapp.control.BatteryHandler.BatteryState;
import com.obmelio.jp.bleapp.control.GroupParser.GroupMode;
import com.obmelio.jp.bleapp.control.LedParser.LedMode;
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

import java.util.HashMap;
import java.util.Map;

/**
 * State information for DAP.
 */
public class DeviceState {

    /**
     * Returned by getGroupOwnNo when no group number is set. getRoomNo reports 0 for the same
     * case.
     */
    public static int UNSET_VALUE = -1;
    /**
     * Returned by getVolumeRange when unset. All its fields are zero, so max never exceeds min and
     * isVolumeRangeValid is false, which makes setVolume refuse to write.
     */
    private static VolumeRange DEFAULT_VOLUME_RANGE = new VolumeRange(0, 0, 0);

    // Playback
    private PlaybackState playbackStatus = null;
    private Integer playbackAvailability = null;
    private RepeatMode repeatMode = null;
    private ShuffleMode shuffleMode = null;
    private PlaybackSource playbackSource = null;

    // Volume
    private VolumeRange volumeRange = null;
    private Integer volumeLevel = null;

    // Group Id
    private Integer groupOwnNo = null;
    private Integer groupMasterNo = null;

    private Integer volumeMax = null;
    private MuteState muteStatus = null;
    private BatteryState batteryLevel = null;

    // Device
    private String deviceName = null;
    private AlertCode sourceAlert = null;

    // Group / Room No.
    private GroupMode groupMode = null;
    private Integer roomNo = null;

    // Power
    private PowerState powerMode = null;

    // Light/LED
    private LightState raveMode = null;
    private LedMode ledMode = null;

    // Sleep timer
    private SleepTimerPreset sleepTimer = null;
    private Integer sleepTimerElapsed = null;

    // Screen
    private ScreenType screen = null;

    // UI Only
    private DeviceMode mode = null;

    DeviceState() {

    }

    // The playback source is always enabled.
    private boolean isEnabled() {
        return true;
    }

    /**
     * Afterwards getPlaybackSource reports kSourceNone, and the next non-null setPlaybackSource
     * counts as a change.
     */
    void clearSource() {
        playbackSource = null;
    }

    /**
     * Enums are compared by identity here. The setters that use equals give the same result for
     * enum values.
     */
    public boolean setScreen(ScreenType screen) {
        if (screen != null && this.screen != screen) {
            this.screen = screen;
            return true;
        }

        return false;
    }

    public boolean setMode(DeviceMode mode) {
        if (mode != null && this.mode != mode) {
            this.mode = mode;
            return true;
        }

        return false;
    }

    boolean setGroupMode(final GroupMode mode) {
        if (mode != null && (groupMode == null || !groupMode.equals(mode))) {
            groupMode = mode;
            return true;
        }

        return false;
    }

    /**
     * Calling equals on the new value copes with an unset current field, since equals(null) is
     * false.
     */
    boolean setLedMode(final LedMode mode) {
        if (mode != null && !mode.equals(ledMode)) {
            ledMode = mode;
            return true;
        }

        return false;
    }

    boolean setRaveMode(final LightState mode) {
        if (mode != null && !mode.equals(raveMode)) {
            raveMode = mode;
            return true;
        }

        return false;
    }

    boolean setPowerMode(final PowerState mode) {
        if (mode != null && !mode.equals(powerMode)) {
            powerMode = mode;
            return true;
        }

        return false;
    }

    boolean setSourceAlert(AlertCode sourceAlert) {
        if (sourceAlert != null && this.sourceAlert != sourceAlert) {
            this.sourceAlert = sourceAlert;
            return true;
        }

        return false;
    }

    boolean setBatteryLevel(BatteryState level) {
        if (level != null && (batteryLevel == null || batteryLevel != level)) {
            batteryLevel = level;
            return true;
        }

        return false;
    }

    boolean setMuteStatus(MuteState mute) {
        if (mute != null && (muteStatus == null || !muteStatus.equals(mute))) {
            muteStatus = mute;
            return true;
        }

        return false;
    }

    boolean setPlaybackSource(PlaybackSource source) {
        if (source != null && playbackSource != source) {
            playbackSource = source;
            return true;
        }

        return false;
    }

    boolean setPlaybackStatus(PlaybackState state) {
        if (state != null && playbackStatus != state) {
            playbackStatus = state;
            return true;
        }

        return false;
    }

    boolean setRepeatMode(RepeatMode repeat) {
        if (repeat != null && repeatMode != repeat) {
            repeatMode = repeat;
            return true;
        }
        return false;
    }

    boolean setShuffleMode(ShuffleMode shuffle) {
        if (shuffle != null && shuffleMode != shuffle) {
            shuffleMode = shuffle;
            return true;
        }
        return false;
    }

    boolean setSleepTimer(SleepTimerPreset preset) {
        if (preset != null && !preset.equals(sleepTimer)) {
            sleepTimer = preset;
            return true;
        }

        return false;
    }

    boolean setSleepTimerElapsed(final Integer elapsed) {
        if (elapsed != null && !elapsed.equals(sleepTimerElapsed)) {
            sleepTimerElapsed = elapsed;
            return true;
        }

        return false;
    }

    /**
     * A change is judged by VolumeRange.sameAs rather than identity, so a new object with the same
     * values returns false.
     */
    boolean setVolumeRange(final VolumeRange range) {
        if (range != null && (volumeRange == null || !volumeRange.sameAs(range))) {
            volumeRange = range;
            return true;
        }

        return false;
    }

    /**
     * Boxed Integers are compared with equals because != would compare object identity and could
     * report a change for an equal number.
     */
    boolean setPlaybackAvailability(final Integer available) {
        if (available != null && (playbackAvailability == null
                || !playbackAvailability.equals(available))) {
            playbackAvailability = available;
            return true;
        }

        return false;
    }

    public PlaybackState getPlaybackStatus() {
        return playbackStatus != null ? playbackStatus : PlaybackState.kPlayNone;
    }

    boolean setGroupOwnNo(final Integer num) {
        if (num != null && (groupOwnNo == null || !groupOwnNo.equals(num))) {
            groupOwnNo = num;
            return true;
        }

        return false;
    }

    /**
     * Unlike most getters, this returns null until a repeat mode has been set. getShuffleMode
     * behaves the same way.
     */
    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    boolean setGroupMasterNo(final Integer num) {
        if (num != null && (groupMasterNo == null || !groupMasterNo.equals(num))) {
            groupMasterNo = num;
            return true;
        }

        return false;
    }

    public ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    boolean setRoomNo(final Integer num) {
        // Accepts any integer. Range limits apply only in DapDevice.getName, where the number is
        // used as a list index.
        if (num != null && !num.equals(roomNo)) {
            roomNo = num;
            return true;
        }

        return false;
    }

    public PlaybackSource getPlaybackSource() {
        return (playbackSource != null && isEnabled()) ? playbackSource : PlaybackSource.kSourceNone;
    }

    boolean setVolumeLevel(final Integer level) {
        if (level != null && !level.equals(volumeLevel)) {
            volumeLevel = level;
            return true;
        }

        return false;
    }

    /**
     * Each availability check passes the raw field, which is null before the availability value
     * arrives. getPlaybackAvailability below maps null to 0 instead.
     */
    public boolean isPauseAvailable() {
        return PlaybackAvailability.kPauseAvailable.isSupported(playbackAvailability);
    }

    public boolean isPlayAvailable() {
        return PlaybackAvailability.kPlayAvailable.isSupported(playbackAvailability);
    }

    public boolean isPrevAvailable() {
        return PlaybackAvailability.kPrevAvailable.isSupported(playbackAvailability);
    }

    public boolean isPrev2Available() {
        return PlaybackAvailability.kPrev2Available.isSupported(playbackAvailability);
    }

    public boolean isNextAvailable() {
        return PlaybackAvailability.kNextAvailable.isSupported(playbackAvailability);
    }

    public boolean isRepeatAvailable() {
        return PlaybackAvailability.kRepeatAvailable.isSupported(playbackAvailability);
    }

    public boolean isShuffleAvailable() {
        return PlaybackAvailability.kShuffleAvailable.isSupported(playbackAvailability);
    }

    Integer getPlaybackAvailability() {
        return playbackAvailability != null ? playbackAvailability : 0;
    }

    /**
     * Requires max above min and a non-zero step. A range with min 0, max 40 and step 1 passes,
     * while the all-zero default does not.
     */
    public boolean isVolumeRangeValid() {
        return volumeRange != null && volumeRange.getMax() > volumeRange.getMin()
                && volumeRange.getStep() != 0;
    }

    public VolumeRange getVolumeRange() {
        return volumeRange != null ? volumeRange : DEFAULT_VOLUME_RANGE;
    }

    public Integer getGroupOwnNo() {
        return groupOwnNo != null ? groupOwnNo : UNSET_VALUE;
    }

    public MuteState getMuteStatus() {
        return muteStatus != null ? muteStatus : MuteState.kNa;
    }

    public AlertCode getSourceAlert() {
        return sourceAlert != null ? sourceAlert : AlertCode.kNa;
    }

    public GroupMode getGroupMode() {
        return groupMode != null ? groupMode : GroupMode.kStandAlone;
    }

    public Integer getRoomNo() {
        return roomNo == null ? 0 : roomNo;
    }

    public LightState getRaveMode() {
        return raveMode == null ? LightState.kRaveOff : raveMode;
    }

    public PowerState getPowerMode() {
        // An unset power state reads as kOn, not standby.
        return powerMode == null ? PowerState.kOn : powerMode;
    }

    public SleepTimerPreset getSleepTimer() {
        return sleepTimer == null ? SleepTimerPreset.kOff : sleepTimer;
    }

    public Integer getSleepTimerElapsedTime() {
        return sleepTimerElapsed == null ? 0 : sleepTimerElapsed;
    }

    public Integer getVolumeLevel() {
        return volumeLevel == null ? 0 : volumeLevel;
    }

    public ScreenType getScreen() {
        // STARTUP is also what registerParsers sets when the device is built.
        return screen != null ? screen : ScreenType.STARTUP;
    }

    public DeviceMode getMode() {
        // Until setMode is called, the UI mode reads as VOLUME.
        return mode != null ? mode : DeviceMode.VOLUME;
    }

    /**
     * UI Mode.
     */
    public enum DeviceMode {
        PLAYER(0),
        VOLUME(1),
        PRESET(2),
        LIGHT(3),
        ;

        // Codes for each state.
        private final static Map<Integer, DeviceMode> CODES = new HashMap<>();

        static {
            for (DeviceMode item : values()) {
                CODES.put(item.code, item);
            }
        }

        private final int code;

        DeviceMode(int code) {
            this.code = code;
        }

        /**
         * Returns null for an int with no constant, e.g. 4.
         */
        public static DeviceMode fromCode(int code) {
            return CODES.get(code);
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Screen shown by the app.
     */
    public enum ScreenType {
        STARTUP,
        MAIN,
        INPUT_SELECT,
        SETTING_ROOT,
        SETTING_NAME,
        SLEEP_TIMER,
        HOW_TO_STEREO_PAIR,
        HOW_TO_ANALOG_CHAIN,
    }
}
