/*
 * Holds the strings read from the device information and brand characteristics, plus an advertised
 * version number. Each setter ignores null, stores only a value that differs from the current one,
 * and returns whether it changed, so callers can react only to real changes. Getters turn an unset
 * string into "".
 */
package com.obmelio.jp.bleapp.control;

/**
 * Device information for DAP.
 */
public class DeviceInfo {

    // Char IDs
    private String manufacturer = null;
    private String modelNumber = null;
    private String swRevision = null;
    private String brandName = null;
    private Integer adVersion = null;

    DeviceInfo() {
    }

    public String getManufacturer() {
        return manufacturer != null ? manufacturer : "";
    }

    boolean setAdVersion(final Integer value) {
        if (value != null && (adVersion == null || !adVersion.equals(value))) {
            adVersion = value;
            return true;
        }
        return false;
    }

    boolean setManufacturer(final String value) {
        if (value != null && (manufacturer == null || !manufacturer.equals(value))) {
            manufacturer = value;
            return true;
        }
        return false;
    }

    public String getModelNumber() {
        return modelNumber != null ? modelNumber : "";
    }

    boolean setModelNumber(final String value) {
        if (value != null && (modelNumber == null || !modelNumber.equals(value))) {
            modelNumber = value;
            return true;
        }
        return false;
    }

    public String getSwRevision() {
        return swRevision != null ? swRevision : "";
    }

    boolean setSwRevision(final String value) {
        if (value != null && (swRevision == null || !swRevision.equals(value))) {
            swRevision = value;
            return true;
        }
        return false;
    }

    public String getBrandName() {
        return brandName != null ? brandName : "";
    }

    boolean setBrandName(final String value) {
        if (value != null && (brandName == null || !brandName.equals(value))) {
            brandName = value;
            return true;
        }
        return false;
    }

    public Boolean isSupportedVersion() {
        // Gives three results: null while no version is known, false for a negative version such
        // as -1, and true for 0 or more.
        return adVersion == null ? null : adVersion >= 0;
    }
}
