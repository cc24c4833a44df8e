/*
 * Checks how Version parses dotted strings, how it compares them major first, then minor, then
 * build, and the helpers that read the parsed fields; each case builds a fresh Version through
 * version().
 */
package com.talnelia.ssa.lib.data;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionTest {

    /**
     * Parses value into a new Version; input it can't parse leaves the major at -1 instead of
     * throwing.
     */
    private static Version version(String value) {
        Version version = new Version();
        version.parseVersionString(value);
        return version;
    }

    @Test
    void emptyOrGarbageIsUnknownAndNeverNeedsUpdate() {
        // Two parts, a non-number and a fourth part of 7 all fail to parse, while a fourth part of
        // 1 parses in the cases below.
        for (String value : new String[]{"", null, "abc", "1.2", "1.x.3", "1.2.3.7"}) {
            assertEquals(-1, version(value).getMajor(), String.valueOf(value));
        }
        // needUpdate is true only when the first version is greater than the second; an unknown or
        // null version on either side gives false.
        assertFalse(Version.needUpdate(version(""), version("1.0.0")));
        assertFalse(Version.needUpdate(version("2.0.0"), version("")));
        assertFalse(Version.needUpdate(null, version("1.0.0")));
    }

    @Test
    void comparesMajorThenMinorThenBuild() {
        Version hardware = version("1.10.2");
        assertTrue(version("1.10.3").greater(hardware));
        // The minor parts compare as numbers: 9 is below 10, even though "9" sorts after "10" as
        // text.
        assertTrue(version("1.9.99").less(hardware));
        // Surrounding spaces are ignored, and so is a fourth part of 1 when comparing.
        assertTrue(version(" 1.10.2.1 ").equal(hardware));
        assertTrue(Version.needUpdate(version("2.0.0"), hardware));
        assertFalse(Version.needUpdate(hardware, version("1.10.2")));
        assertEquals("1.10.2", hardware.getStringValue());
        assertEquals("1.10.2", version("1.10.2.1").getStringValueShort());
    }

    @Test
    void nextMemoryAreaIsTheOtherAreaAndNewScanNeedsMajorTwo() {
        // Without a fourth part the next area is 1; a fourth part of 1 gives 0.
        assertEquals(1, version("1.0.0").getNextMemoryArea());
        assertEquals(0, version("1.0.0.1").getNextMemoryArea());
        assertFalse(version("1.99.99").supportsNewScanAlgorithm());
        assertTrue(version("2.0.0").supportsNewScanAlgorithm());
        // An unparsed Version (major -1) does not support the new scan algorithm.
        assertFalse(new Version().supportsNewScanAlgorithm());
    }
}
