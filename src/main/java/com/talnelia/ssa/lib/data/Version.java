package com.talnelia.ssa.lib.data;

import java.io.Serializable;

/**
 * Firmware version in the form "major.minor.build", optionally followed by ".area",
 * the flash memory area (0 or 1) the running firmware was started from.
 * A version that is not read yet, or could not be parsed, has major == -1.
 */
public class Version implements Serializable {
    private static final int NEW_SCAN_ALGORITHM_MAJOR = 2;

    private int _major = -1;

    private int _minor;

    private int _build;

    private int _memoryArea;

    public void parseVersionString(String value) {
        _major = -1;
        _minor = 0;
        _build = 0;
        _memoryArea = 0;
        if (value == null) {
            return;
        }
        String[] parts = value.trim().split("\\.");
        if (parts.length < 3 || parts.length > 4) {
            return;
        }
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                numbers[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                return;
            }
            if (numbers[i] < 0) {
                return;
            }
        }
        if (parts.length == 4 && numbers[3] > 1) {
            return;
        }
        _major = numbers[0];
        _minor = numbers[1];
        _build = numbers[2];
        _memoryArea = parts.length == 4 ? numbers[3] : 0;
    }

    public int getMajor() {
        return _major;
    }

    /** The flash area the new firmware is written to: the one the device is not running from. */
    public int getNextMemoryArea() {
        return _memoryArea == 0 ? 1 : 0;
    }

    public String getStringValue() {
        if (_major == -1) {
            return "";
        }
        return _major + "." + _minor + "." + _build;
    }

    /** The version as the server writes it: without the memory area, which the server does not know. */
    public String getStringValueShort() {
        return getStringValue();
    }

    public boolean supportsNewScanAlgorithm() {
        return _major >= NEW_SCAN_ALGORITHM_MAJOR;
    }

    public boolean greater(Version other) {
        return compareTo(other) > 0;
    }

    public boolean less(Version other) {
        return compareTo(other) < 0;
    }

    public boolean equal(Version other) {
        return compareTo(other) == 0;
    }

    /** True when the actual (available) version is newer than the version on the hardware; false when either is unknown. */
    public static boolean needUpdate(Version actual, Version hardware) {
        if (actual == null || hardware == null || actual._major == -1 || hardware._major == -1) {
            return false;
        }
        return actual.greater(hardware);
    }

    private int compareTo(Version other) {
        if (_major != other._major) {
            return Integer.compare(_major, other._major);
        }
        if (_minor != other._minor) {
            return Integer.compare(_minor, other._minor);
        }
        return Integer.compare(_build, other._build);
    }
}
