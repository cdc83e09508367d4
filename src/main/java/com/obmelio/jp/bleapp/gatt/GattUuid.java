/*
 * Maps GATT characteristic UUID strings to named constants, each pairing a characteristic with the
 * service that holds it. A static table keyed by characteristic UUID is filled once when the enum
 * loads. fromCharacteristicUuid then looks incoming strings up in it without regard to case, and
 * returns the nul constant instead of null when nothing matches.
 */
package com.obmelio.jp.bleapp.gatt;

import java.util.HashMap;
import java.util.Map;

/**
 * Many constants repeat one service UUID because a service carries several characteristics. Only
 * the characteristic UUID must be distinct, since it is the lookup key. All strings are written in
 * lowercase, which the lookup relies on.
 */
public enum GattUuid {

    //region :generic-service
    GENERIC_DEVICENAME(
            "00001800-0000-1000-8000-00805f9b34fb",
            "00002a00-0000-1000-8000-00805f9b34fb"),

    GENERIC_APPEARANCE(
            "00001800-0000-1000-8000-00805f9b34fb",
            "00002a01-0000-1000-8000-00805f9b34fb"),

    /**
     * This entry sits under a different service UUID from the two above it, so a region comment
     * does not imply a shared service.
     */
    GENERIC_SERVICE_CHG(
            "00001801-0000-1000-8000-00805f9b34fb",
            "00002a05-0000-1000-8000-00805f9b34fb"),
    //endregion

    //region :device-information-service
    DEVICEINFO_MANUFACTURER(
            "0000180a-0000-1000-8000-00805f9b34fb",
            "00002a29-0000-1000-8000-00805f9b34fb"),

    DEVICEINFO_MODEL_NUMBER(
            "0000180a-0000-1000-8000-00805f9b34fb",
            "00002a24-0000-1000-8000-00805f9b34fb"),

    DEVICEINFO_FW_REV(
            "0000180a-0000-1000-8000-00805f9b34fb",
            "00002a26-0000-1000-8000-00805f9b34fb"),

    DEVICEINFO_SW_REV(
            "0000180a-0000-1000-8000-00805f9b34fb",
            "00002a28-0000-1000-8000-00805f9b34fb"),
    //endregion

    //region :playback-service
    PLAYBACK_STATUS(
            "0b971e00-479f-4a2e-9d41-1e158437b3e7",
            "0b971e01-479f-4a2e-9d41-1e158437b3e7"),

    PLAYBACK_SOURCE(
            "0b971e00-479f-4a2e-9d41-1e158437b3e7",
            "0b971e04-479f-4a2e-9d41-1e158437b3e7"),

    PLAYBACK_OPERATION_AVAILABILITY(
            "0b971e00-479f-4a2e-9d41-1e158437b3e7",
            "0b971e05-479f-4a2e-9d41-1e158437b3e7"),

    PLAYBACK_OPERATION(
            "0b971e00-479f-4a2e-9d41-1e158437b3e7",
            "0b971e06-479f-4a2e-9d41-1e158437b3e7"),

    PLAYBACK_SOURCE_OPERATION(
            "0b971e00-479f-4a2e-9d41-1e158437b3e7",
            "0b971e0b-479f-4a2e-9d41-1e158437b3e7"),

    //endregion

    //region :volume-service
    VOLUME_RANGE(
            "0b971e20-479f-4a2e-9d41-1e158437b3e7",
            "0b971e21-479f-4a2e-9d41-1e158437b3e7"),

    VOLUME_CURRENT_STATUS(
            "0b971e20-479f-4a2e-9d41-1e158437b3e7",
            "0b971e22-479f-4a2e-9d41-1e158437b3e7"),

    VOLUME_CONTROL(
            "0b971e20-479f-4a2e-9d41-1e158437b3e7",
            "0b971e23-479f-4a2e-9d41-1e158437b3e7"),

    VOLUME_MUTE_STATUS(
            "0b971e20-479f-4a2e-9d41-1e158437b3e7",
            "0b971e24-479f-4a2e-9d41-1e158437b3e7"),

    VOLUME_MUTE_OPERATION(
            "0b971e20-479f-4a2e-9d41-1e158437b3e7",
            "0b971e25-479f-4a2e-9d41-1e158437b3e7"),
    //endregion

    BRAND_NAME(
            "0b971e90-479f-4a2e-9d41-1e158437b3e7",
            "0b971e91-479f-4a2e-9d41-1e158437b3e7"),

    SW_REVISION(
            "0b971e90-479f-4a2e-9d41-1e158437b3e7",
            "0b971e92-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * The two activation entries share a service of their own, separate from BRAND_NAME and
     * SW_REVISION.
     */
    ACTIVATION_REQUEST(
            "0b971e80-479f-4a2e-9d41-1e158437b3e7",
            "0b971e81-479f-4a2e-9d41-1e158437b3e7"),

    ACTIVATION_RESULT(
            "0b971e80-479f-4a2e-9d41-1e158437b3e7",
            "0b971e82-479f-4a2e-9d41-1e158437b3e7"),

    //region :other-device-control-service
    POWER_STATUS(
            "0b971ea0-479f-4a2e-9d41-1e158437b3e7",
            "0b971ea1-479f-4a2e-9d41-1e158437b3e7"),

    POWER_OPERATION(
            "0b971ea0-479f-4a2e-9d41-1e158437b3e7",
            "0b971ea2-479f-4a2e-9d41-1e158437b3e7"),

    LIGHT_STATUS(
            "0b971ea0-479f-4a2e-9d41-1e158437b3e7",
            "0b971ea3-479f-4a2e-9d41-1e158437b3e7"),

    LIGHT_OPERATION(
            "0b971ea0-479f-4a2e-9d41-1e158437b3e7",
            "0b971ea4-479f-4a2e-9d41-1e158437b3e7"),

    SLEEP_TIMER_STATUS(
            "0b971ea0-479f-4a2e-9d41-1e158437b3e7",
            "0b971ea5-479f-4a2e-9d41-1e158437b3e7"),

    SLEEP_TIMER_OPERATION(
            "0b971ea0-479f-4a2e-9d41-1e158437b3e7",
            "0b971ea6-479f-4a2e-9d41-1e158437b3e7"),

    SLEEP_TIMER_ELAPSED_TIME(
            "0b971ea0-479f-4a2e-9d41-1e158437b3e7",
            "0b971ea7-479f-4a2e-9d41-1e158437b3e7"),
    //endregion

    //region :room-definition-service
    ROOM_NO(
            "0b971eb0-479f-4a2e-9d41-1e158437b3e7",
            "0b971eb1-479f-4a2e-9d41-1e158437b3e7"),

    GROUP(
            "0b971eb0-479f-4a2e-9d41-1e158437b3e7",
            "0b971eb2-479f-4a2e-9d41-1e158437b3e7"),
    //endregion

    SERVICE_CHANGE(
            "0b971ec0-479f-4a2e-9d41-1e158437b3e7",
            "0b971ec1-479f-4a2e-9d41-1e158437b3e7"),

    /**
     * nul is the fallback for any unrecognised characteristic UUID, so callers compare against it
     * rather than checking for null. It is also put into the lookup table like every other
     * constant.
     */
    nul( "", ""),
    ;

    /**
     * This is the UUID of the service containing the characteristic; lookup never uses it.
     */
    private final String serviceUuid;
    private final String characteristicUuid;

    /**
     * Enum constants are constructed before this static initializer runs, so every
     * characteristicUuid is set by the time the loop reads it.
     */
    private static final Map<String, GattUuid> byCharacteristicUuid = new HashMap<>();
    static {
        for(GattUuid uuid : GattUuid.values()){
            // No two constants share a characteristic UUID, so no put overwrites another. A
            // duplicate would leave the earlier constant unreachable by lookup.
            byCharacteristicUuid.put(uuid.characteristicUuid, uuid);
        }
    }
    GattUuid(String serviceUuid, String characteristicUuid) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    public static GattUuid fromCharacteristicUuid(String uuid){
        // Lowercasing lets upper- or mixed-case input match. For example,
        // "00002A29-0000-1000-8000-00805F9B34FB" becomes the stored key for
        // DEVICEINFO_MANUFACTURER. A null uuid throws NullPointerException here.
        GattUuid gattUuid = byCharacteristicUuid.get(uuid.toLowerCase());
        // A missing key falls back to nul, so this method never returns null.
        if(gattUuid == null) return nul;
        return gattUuid;
    }
}
