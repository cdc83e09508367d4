/*
 * Decodes the LED mode from two bits of byte 4 in notifications of ten or more bytes and stores it
 * in the device state. It raises an LED event only when the mode changes. parse always returns
 * false.
 */
package com.obmelio.jp.bleapp.control;

import java.util.HashMap;
import java.util.Map;

public class LedParser extends NotifyParser {

    LedParser(DapDevice parent) {
        super(parent);
    }

    @Override
    public boolean parse(final byte[] value) {
        return false;
    }

    /**
     * Handling LED notifications
     *
     * @param value notify data
     * @return successed flag
     */
    @Override
    public boolean handleNotification(final byte[] value) {
        if ((value.length >= 10)) {
            // Shifting right by four and masking with 0x0C moves bits 6-7 of byte 4 into bits 2-3,
            // and the mask also drops any sign extension. So 0x40 gives 0x04 (kOn), 0x00 gives
            // kOff, and 0x80 gives 0x08, which has no constant.
            byte code = (byte) ((value[4] >> 4) & LedMode.kMask.code);
            LedMode mode = LedMode.fromCode(code);
            // An unknown code gives null from fromCode, which setLedMode rejects, so the method
            // returns false with no event.
            if (this.device.getDeviceState().setLedMode(mode)) {
                this.device.notifyDeviceInfo(DapDevice.ControlEvent.LED);
                return true;
            }
        }

        return false;
    }

    /**
     * LED mode state.
     */
    public enum LedMode {
        kOff((byte) 0x00),
        kOn((byte) 0x04),
        kMask((byte) 0x0C),
        ;

        // Codes for each state.
        private final static Map<Byte, LedMode> CODES = new HashMap<>();

        static {
            for (LedMode item : values()) {
                CODES.put(item.code, item);
            }
        }

        private final byte code;

        LedMode(byte code) {
            this.code = code;
        }

        public static LedMode fromCode(byte code) {
            return CODES.get(code);
        }
    }

}
