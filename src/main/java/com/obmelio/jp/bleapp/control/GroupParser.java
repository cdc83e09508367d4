/*
 * Decodes the group mode from device notifications and records it in the device state.
 * handleNotification accepts payloads of at least ten bytes, keeps the low three bits of byte 4,
 * maps them to a GroupMode, and raises a GROUP event only when the mode changes. parse always
 * returns false.
 */
package com.obmelio.jp.bleapp.control;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for handling Group Notification
 */
public class GroupParser extends NotifyParser {

    GroupParser(DapDevice device) {
        super(device);
    }

    @Override
    public boolean parse(final byte[] value) {
        return false;
    }

    /**
     * Handling Group notifications
     *
     * @param value notify data
     * @return successed flag
     */
    @Override
    public boolean handleNotification(final byte[] value) {
        if (value.length >= 10) {
            // For example, value[4] = 0x13 masks to 0x03, giving kPairLR. Results 0x05 and 0x06
            // have no constant, so fromCode gives null and the method returns false.
            byte code = (byte) (value[4] & GroupMode.kMask.code);
            GroupMode mode = GroupMode.fromCode(code);
            if (mode != null) {
                if (device.getDeviceState().setGroupMode(mode)) {
                    device.notifyDeviceInfo(DapDevice.ControlEvent.GROUP);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Group mode state.
     */
    public enum GroupMode {
        kStandAlone((byte) 0x00),
        kPairL((byte) 0x01),
        kPairR((byte) 0x02),
        kPairLR((byte) 0x03),
        kChain((byte) 0x04),
        kMask((byte) 0x07),
        ;

        // Codes for each state.
        private final static Map<Byte, GroupMode> CODES = new HashMap<>();

        static {
            for (GroupMode item : values()) {
                CODES.put(item.code, item);
            }
        }

        private final byte code;

        GroupMode(byte code) {
            this.code = code;
        }

        /**
         * Returns null for a byte with no constant.
         */
        public static GroupMode fromCode(byte code) {
            return CODES.get(code);
        }
    }
}
