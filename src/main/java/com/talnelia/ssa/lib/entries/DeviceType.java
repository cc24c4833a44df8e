/*
 * Classifies the devices the program works with as small integer codes, and translates between
 * those codes and names, hardware ids, log prefixes and database ids. Each device family has three
 * codes in a row: blank, waiting for a program, and fully working. A code can be found from an
 * advertised device name, from a USB product id, or from the bit flags held by ProgramModeManager.
 * The static helpers take a code from any of these lookups and map it to its family's log prefix
 * or database id, or test which of the three states it is in. All state is static and constant, so
 * every method can be called in any order.
 */
package com.talnelia.ssa.lib.entries;

import com.talnelia.ssa.lib.managers.ProgramModeManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceType {

    /**
     * NONE (0) marks "no device"; the 24 codes that follow run from 1 to 24 in families of three,
     * so for any code 1..24 the remainder of code % 3 gives the state (1 blank, 2 waiting for a
     * program, 0 fully working), e.g. 0x0b is 11, 11 % 3 = 2, a waiting code.
     */
    public static final int NONE = 0x00;
    public static final int BLANK_SPECTRUM_ANALYZER_DEVICE = 0x01;
    public static final int WAIT_PROGRAM_SPECTRUM_ANALYZER_DEVICE = 0x02;
    public static final int SPECTRUM_ANALYZER_DEVICE = 0x03;
    public static final int BLANK_GENERATOR_DEVICE = 0x04;
    public static final int WAIT_PROGRAM_GENERATOR_DEVICE = 0x05;
    public static final int GENERATOR_DEVICE = 0x06;
    public static final int BLANK_TRACKING_GENERATOR_DEVICE = 0x07;
    public static final int WAIT_PROGRAM_TRACKING_GENERATOR_DEVICE = 0x08;
    public static final int TRACKING_GENERATOR_DEVICE = 0x09;
    public static final int BLANK_TRACKING_GENERATOR_BP_DEVICE = 0x0a;
    public static final int WAIT_PROGRAM_TRACKING_GENERATOR_BP_DEVICE = 0x0b;
    public static final int TRACKING_GENERATOR_BP_DEVICE = 0x0c;
    public static final int BLANK_TRACKING_GENERATOR_CALIBRATOR_DEVICE = 0x0d;
    public static final int WAIT_PROGRAM_TRACKING_GENERATOR_CALIBRATOR_DEVICE = 0x0e;
    public static final int TRACKING_GENERATOR_CALIBRATOR_DEVICE = 0x0f;
    public static final int BLANK_TRACKING_GENERATOR_WITHOUT_AMPLIFIER_DEVICE = 0x10;
    public static final int WAIT_PROGRAM_TRACKING_GENERATOR_WITHOUT_AMPLIFIER_DEVICE = 0x11;
    public static final int TRACKING_GENERATOR_WITHOUT_AMPLIFIER_DEVICE = 0x12;
    public static final int BLANK_UNIVERSAL_DEVICE = 0x13;
    public static final int WAIT_PROGRAM_UNIVERSAL_DEVICE = 0x14;
    public static final int UNIVERSAL_DEVICE = 0x15;
    public static final int BLANK_UNIVERSAL_CALIBRATOR_DEVICE = 0x16;
    public static final int WAIT_PROGRAM_UNIVERSAL_CALIBRATOR_DEVICE = 0x17;
    public static final int UNIVERSAL_CALIBRATOR_DEVICE = 0x18;


    /**
     * Each name must match its whole pattern; "SS?A" accepts both "SSA" and "SA", so
     * "ARINST_SA_12" and "ARINST_SSA_1234" match while "ARINST_SSA_12345" (five digits) does not.
     */
    private static final String SPECTRUM_ANALYZER_DEVICE_NAME_PATTERN_STRING = "ARINST_SS?A_[0-9]{2,4}";
    private static final String GENERATOR_DEVICE_NAME_PATTERN_STRING = "ARINST_CLB_[0-9]{2,4}";
    private static final String TRACKING_GENERATOR_DEVICE_NAME_PATTERN_STRING = "TALNELIA_SSA_TG_[0-9]{4}";
    private static final String TRACKING_GENERATOR_CALIBRATOR_DEVICE_NAME_PATTERN_STRING = "TALNELIA_SSA_TG_CLB_[0-9]{4}";
    private static final String TRACKING_GENERATOR_WITHOUT_AMPLIFIER_DEVICE_NAME_PATTERN_STRING = "TALNELIA_SSA_TG_WA_[0-9]{4}";
    private static final String UNIVERSAL_DEVICE_NAME_PATTERN_STRING = "TALNELIA_SSA_UNV_[0-9]{4}";
    private static final String UNIVERSAL_CALIBRATOR_DEVICE_NAME_PATTERN_STRING = "TALNELIA_SSA_UNV_CLB_[0-9]{4}";

    /**
     * Patterns are compiled once when the class loads and shared by every call to
     * getDeviceType(String); a compiled Pattern can be reused across threads, and each call makes
     * its own Matcher.
     */
    private static final Pattern _spectrum_analyzer_device_name_pattern = Pattern.compile(SPECTRUM_ANALYZER_DEVICE_NAME_PATTERN_STRING);
    private static final Pattern _generator_device_name_pattern = Pattern.compile(GENERATOR_DEVICE_NAME_PATTERN_STRING);
    private static final Pattern _tracking_generator_device_name_pattern = Pattern.compile(TRACKING_GENERATOR_DEVICE_NAME_PATTERN_STRING);
    private static final Pattern _tracking_generator_calibrator_device_name_pattern = Pattern.compile(TRACKING_GENERATOR_CALIBRATOR_DEVICE_NAME_PATTERN_STRING);
    private static final Pattern _tracking_generator_without_amplifier_device_name_pattern = Pattern.compile(TRACKING_GENERATOR_WITHOUT_AMPLIFIER_DEVICE_NAME_PATTERN_STRING);
    private static final Pattern _universal_device_name_pattern = Pattern.compile(UNIVERSAL_DEVICE_NAME_PATTERN_STRING);
    private static final Pattern _universal_calibrator_device_name_pattern = Pattern.compile(UNIVERSAL_CALIBRATOR_DEVICE_NAME_PATTERN_STRING);


    /**
     * Collapses the three states of a family into one prefix for log lines, so a blank, a waiting
     * and a working analyzer all log as "SSA     :"; the prefixes are not all the same width.
     */
    public static String getShortNameForLog(int deviceType) {
        String shortName;
        switch (deviceType) {
            case BLANK_SPECTRUM_ANALYZER_DEVICE:
            case WAIT_PROGRAM_SPECTRUM_ANALYZER_DEVICE:
            case SPECTRUM_ANALYZER_DEVICE:
                shortName = "SSA     :";
                break;
            case BLANK_GENERATOR_DEVICE:
            case WAIT_PROGRAM_GENERATOR_DEVICE:
            case GENERATOR_DEVICE:
                shortName = "CLB     :";
                break;
            case BLANK_TRACKING_GENERATOR_DEVICE:
            case WAIT_PROGRAM_TRACKING_GENERATOR_DEVICE:
            case TRACKING_GENERATOR_DEVICE:
                shortName = "TG      :";
                break;
            case BLANK_TRACKING_GENERATOR_BP_DEVICE:
            case WAIT_PROGRAM_TRACKING_GENERATOR_BP_DEVICE:
            case TRACKING_GENERATOR_BP_DEVICE:
                shortName = "TG_BP   :";
                break;
            case BLANK_TRACKING_GENERATOR_CALIBRATOR_DEVICE:
            case WAIT_PROGRAM_TRACKING_GENERATOR_CALIBRATOR_DEVICE:
            case TRACKING_GENERATOR_CALIBRATOR_DEVICE:
                shortName = "TG_CLB  :";
                break;
            case BLANK_TRACKING_GENERATOR_WITHOUT_AMPLIFIER_DEVICE:
            case WAIT_PROGRAM_TRACKING_GENERATOR_WITHOUT_AMPLIFIER_DEVICE:
            case TRACKING_GENERATOR_WITHOUT_AMPLIFIER_DEVICE:
                shortName = "TG_WA  :";
                break;
            case BLANK_UNIVERSAL_DEVICE:
            case WAIT_PROGRAM_UNIVERSAL_DEVICE:
            case UNIVERSAL_DEVICE:
                shortName = "SSA_UNV  :";
                break;
            case BLANK_UNIVERSAL_CALIBRATOR_DEVICE:
            case WAIT_PROGRAM_UNIVERSAL_CALIBRATOR_DEVICE:
            case UNIVERSAL_CALIBRATOR_DEVICE:
                shortName = "SSA_UNV_CLB  :";
                break;
            case NONE:
                shortName = "None    :";
                break;
            // Any value outside 0..24 falls here, so a corrupted or future code still yields a
            // usable prefix instead of an exception.
            default:
                shortName = "Unknown :";
                break;
        }
        return shortName;
    }

    /**
     * Gives the family number used when storing a device, ignoring its state; for codes 1..24 this
     * equals (code - 1) / 3 + 1, e.g. TRACKING_GENERATOR_BP_DEVICE 0x0c is 12, (12 - 1) / 3 + 1 =
     * 4.
     */
    public static int getDataBaseDeviceId(int deviceType) {
        int dataBaseDeviceType;
        switch (deviceType) {
            case BLANK_SPECTRUM_ANALYZER_DEVICE:
            case WAIT_PROGRAM_SPECTRUM_ANALYZER_DEVICE:
            case SPECTRUM_ANALYZER_DEVICE:
                dataBaseDeviceType = 1;
                break;
            case BLANK_GENERATOR_DEVICE:
            case WAIT_PROGRAM_GENERATOR_DEVICE:
            case GENERATOR_DEVICE:
                dataBaseDeviceType = 2;
                break;
            case BLANK_TRACKING_GENERATOR_DEVICE:
            case WAIT_PROGRAM_TRACKING_GENERATOR_DEVICE:
            case TRACKING_GENERATOR_DEVICE:
                dataBaseDeviceType = 3;
                break;
            case BLANK_TRACKING_GENERATOR_BP_DEVICE:
            case WAIT_PROGRAM_TRACKING_GENERATOR_BP_DEVICE:
            case TRACKING_GENERATOR_BP_DEVICE:
                dataBaseDeviceType = 4;
                break;
            case BLANK_TRACKING_GENERATOR_CALIBRATOR_DEVICE:
            case WAIT_PROGRAM_TRACKING_GENERATOR_CALIBRATOR_DEVICE:
            case TRACKING_GENERATOR_CALIBRATOR_DEVICE:
                dataBaseDeviceType = 5;
                break;
            case BLANK_TRACKING_GENERATOR_WITHOUT_AMPLIFIER_DEVICE:
            case WAIT_PROGRAM_TRACKING_GENERATOR_WITHOUT_AMPLIFIER_DEVICE:
            case TRACKING_GENERATOR_WITHOUT_AMPLIFIER_DEVICE:
                dataBaseDeviceType = 6;
                break;
            case BLANK_UNIVERSAL_DEVICE:
            case WAIT_PROGRAM_UNIVERSAL_DEVICE:
            case UNIVERSAL_DEVICE:
                dataBaseDeviceType = 7;
                break;
            case BLANK_UNIVERSAL_CALIBRATOR_DEVICE:
            case WAIT_PROGRAM_UNIVERSAL_CALIBRATOR_DEVICE:
            case UNIVERSAL_CALIBRATOR_DEVICE:
                dataBaseDeviceType = 8;
                break;
            // NONE and every unknown code share database id 0, so callers cannot tell them apart
            // from the result.
            case NONE:
            default:
                dataBaseDeviceType = 0;
                break;
        }
        return dataBaseDeviceType;
    }

    /**
     * Only ever returns NONE or one of the fully working codes; blank, waiting and BP codes can
     * never come from a name.
     */
    public static int getDeviceType(String deviceName) {
        Matcher matcher;
        int deviceType = DeviceType.NONE;
        // Null and empty names skip matching and give NONE.
        if (deviceName != null && !deviceName.isEmpty()) {
            // Every pattern is tried and a later match would overwrite an earlier one, but because
            // matches() needs a full-string match the prefixes cannot clash, e.g.
            // "TALNELIA_SSA_TG_CLB_0001" fails the plain tracking-generator pattern, so at most
            // one pattern can match.
            matcher = _spectrum_analyzer_device_name_pattern.matcher(deviceName);
            if (matcher.matches()) {
                deviceType = DeviceType.SPECTRUM_ANALYZER_DEVICE;
            }
            matcher = _generator_device_name_pattern.matcher(deviceName);
            if (matcher.matches()) {
                deviceType = DeviceType.GENERATOR_DEVICE;
            }
            matcher = _tracking_generator_device_name_pattern.matcher(deviceName);
            if (matcher.matches()) {
                deviceType = DeviceType.TRACKING_GENERATOR_DEVICE;
            }
            matcher = _tracking_generator_calibrator_device_name_pattern.matcher(deviceName);
            if (matcher.matches()) {
                deviceType = DeviceType.TRACKING_GENERATOR_CALIBRATOR_DEVICE;
            }
            matcher = _tracking_generator_without_amplifier_device_name_pattern.matcher(deviceName);
            if (matcher.matches()) {
                deviceType = DeviceType.TRACKING_GENERATOR_WITHOUT_AMPLIFIER_DEVICE;
            }
            matcher = _universal_device_name_pattern.matcher(deviceName);
            if (matcher.matches()) {
                deviceType = DeviceType.UNIVERSAL_DEVICE;
            }
            matcher = _universal_calibrator_device_name_pattern.matcher(deviceName);
            if (matcher.matches()) {
                deviceType = DeviceType.UNIVERSAL_CALIBRATOR_DEVICE;
            }
        }
        return deviceType;
    }

    // Maps a USB product id to the device type
    public static int getDeviceType(int hardWareMode) {
        // The ids are consecutive, 22336 through 22343, in the same order as the families; any
        // other id, including one for a blank or waiting state, leaves NONE.
        int deviceType = DeviceType.NONE;
        switch (hardWareMode) {
            case 22336:
                deviceType = DeviceType.SPECTRUM_ANALYZER_DEVICE;
                break;
            case 22337:
                deviceType = DeviceType.GENERATOR_DEVICE;
                break;
            case 22338:
                deviceType = DeviceType.TRACKING_GENERATOR_DEVICE;
                break;
            case 22339:
                deviceType = DeviceType.TRACKING_GENERATOR_BP_DEVICE;
                break;
            case 22340:
                deviceType = DeviceType.TRACKING_GENERATOR_CALIBRATOR_DEVICE;
                break;
            case 22341:
                deviceType = DeviceType.TRACKING_GENERATOR_WITHOUT_AMPLIFIER_DEVICE;
                break;
            case 22342:
                deviceType = DeviceType.UNIVERSAL_DEVICE;
                break;
            case 22343:
                deviceType = DeviceType.UNIVERSAL_CALIBRATOR_DEVICE;
                break;
        }
        return deviceType;
    }

    /**
     * Reads the current program mode instead of taking an argument, so the result changes whenever
     * ProgramModeManager's mode changes.
     */
    public static int getDeviceType() {
        int hardWareMode = ProgramModeManager.getInstance().getProgramMode();
        int deviceType = DeviceType.NONE;
        // Flags are checked from 0x02 upward and the first set bit wins, so a mode of 0x0A (0x08 |
        // 0x02) yields SPECTRUM_ANALYZER_DEVICE; bit 0x01 and bits above 0x100 are never tested,
        // and a mode with none of the tested bits set gives NONE.
        if ((hardWareMode & 0x02) != 0) {
            deviceType = SPECTRUM_ANALYZER_DEVICE;
        } else if ((hardWareMode & 0x04) != 0) {
            deviceType = GENERATOR_DEVICE;
        } else if ((hardWareMode & 0x08) != 0) {
            deviceType = TRACKING_GENERATOR_DEVICE;
        } else if ((hardWareMode & 0x10) != 0) {
            deviceType = TRACKING_GENERATOR_BP_DEVICE;
        } else if ((hardWareMode & 0x20) != 0) {
            deviceType = TRACKING_GENERATOR_CALIBRATOR_DEVICE;
        } else if ((hardWareMode & 0x40) != 0) {
            deviceType = TRACKING_GENERATOR_WITHOUT_AMPLIFIER_DEVICE;
        } else if ((hardWareMode & 0x80) != 0) {
            deviceType = UNIVERSAL_DEVICE;
        } else if ((hardWareMode & 0x100) != 0) {
            deviceType = UNIVERSAL_CALIBRATOR_DEVICE;
        }
        return deviceType;
    }

    /**
     * True only for the eight blank codes (1, 4, 7, ..., 22); NONE and unknown values give false,
     * as they do in isWaitProgramDevice and isFullFunctionalDevice, so a code can fail all three
     * tests.
     */
    public static boolean isBlankDevice(int deviceType) {
        return (deviceType == BLANK_SPECTRUM_ANALYZER_DEVICE ||
                deviceType == BLANK_GENERATOR_DEVICE ||
                deviceType == BLANK_TRACKING_GENERATOR_DEVICE ||
                deviceType == BLANK_TRACKING_GENERATOR_BP_DEVICE ||
                deviceType == BLANK_TRACKING_GENERATOR_CALIBRATOR_DEVICE ||
                deviceType == BLANK_TRACKING_GENERATOR_WITHOUT_AMPLIFIER_DEVICE ||
                deviceType == BLANK_UNIVERSAL_DEVICE ||
                deviceType == BLANK_UNIVERSAL_CALIBRATOR_DEVICE);
    }

    /**
     * True only for the eight waiting codes (2, 5, 8, ..., 23), the middle code of each family.
     */
    public static boolean isWaitProgramDevice(int deviceType) {
        return (deviceType == WAIT_PROGRAM_SPECTRUM_ANALYZER_DEVICE ||
                deviceType == WAIT_PROGRAM_GENERATOR_DEVICE ||
                deviceType == WAIT_PROGRAM_TRACKING_GENERATOR_DEVICE ||
                deviceType == WAIT_PROGRAM_TRACKING_GENERATOR_BP_DEVICE ||
                deviceType == WAIT_PROGRAM_TRACKING_GENERATOR_CALIBRATOR_DEVICE ||
                deviceType == WAIT_PROGRAM_TRACKING_GENERATOR_WITHOUT_AMPLIFIER_DEVICE ||
                deviceType == WAIT_PROGRAM_UNIVERSAL_DEVICE ||
                deviceType == WAIT_PROGRAM_UNIVERSAL_CALIBRATOR_DEVICE);

    }

    /**
     * True only for the eight working codes (3, 6, 9, ..., 24); every non-NONE result of the
     * getDeviceType overloads passes this test.
     */
    public static boolean isFullFunctionalDevice(int deviceType) {
        return (deviceType == SPECTRUM_ANALYZER_DEVICE ||
                deviceType == GENERATOR_DEVICE ||
                deviceType == TRACKING_GENERATOR_DEVICE ||
                deviceType == TRACKING_GENERATOR_BP_DEVICE ||
                deviceType == TRACKING_GENERATOR_CALIBRATOR_DEVICE ||
                deviceType == TRACKING_GENERATOR_WITHOUT_AMPLIFIER_DEVICE ||
                deviceType == UNIVERSAL_DEVICE ||
                deviceType == UNIVERSAL_CALIBRATOR_DEVICE);
    }

}
