package com.obmelio.jp.bleapp.control;

/**
 * Abstract class supporting parsing for dap notify characteristic.
 */
public abstract class NotifyParser extends AttributeParser {
    NotifyParser(DapDevice device) {
        super(device);
    }

    public abstract boolean handleNotification(byte[] value);
}
