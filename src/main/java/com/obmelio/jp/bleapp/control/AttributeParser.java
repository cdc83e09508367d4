package com.obmelio.jp.bleapp.control;

/**
 * Abstract class supporting parsing the various types of DAP to app messages.
 */
public abstract class AttributeParser {

    protected DapDevice device;

    AttributeParser(DapDevice device) {
        this.device = device;
    }

    public abstract boolean parse(byte[] bits);
}
