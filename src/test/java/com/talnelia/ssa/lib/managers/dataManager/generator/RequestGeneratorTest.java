/*
 * Checks the stream command RequestGenerator builds from a SettingsManager: the header string, the
 * space-separated numeric arguments, and the range fields it carries, first for the shown
 * horizontal range and then for the ranges of a frequency merge file. setUp loads the strings,
 * reports a connect of device type 3 and gives the generator freshly defaulted settings, so each
 * test starts from the default range. The arguments helper turns the request text back into
 * numbers for the assertions.
 */
package com.talnelia.ssa.lib.managers.dataManager.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.managers.dataManager.data.StreamCommandListItem;
import com.talnelia.ssa.providers.StringManagerProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RequestGeneratorTest {
    private SettingsManager _settings;
    private RequestGenerator _requestGenerator;

    @BeforeEach
    void setUp() {
        StringManager.instance().initStringManagerProvider(new StringManagerProvider());
        // The device type given here comes back as command.deviceType, which the first test
        // expects to be 3.
        ProgramModeManager.getInstance().onDeviceConnect(3);
        _settings = new SettingsManager();
        _settings.initDefaultValues();
        _requestGenerator = new RequestGenerator();
        // The generator keeps the settings object the tests change afterwards, so setter calls
        // made later in a test are reflected in the next createStreamCommand without a second
        // init.
        _requestGenerator.init(_settings);
    }

    /**
     * Splits the request at single spaces and parses every part after the first (the header) as a
     * long, so "H 10 20" gives {10, 20}; a non-numeric argument throws NumberFormatException.
     */
    private static long[] arguments(StreamCommandListItem command) {
        String[] parts = command.request.split(" ");
        long[] arguments = new long[parts.length - 1];
        for (int i = 1; i < parts.length; i++) {
            arguments[i - 1] = Long.parseLong(parts[i]);
        }
        return arguments;
    }

    @Test
    void scansTheShownRangeWithoutTheFrequencyOffset() {
        // With an offset of 1 000 000, the first two arguments must be the shown start and stop
        // minus 1 000 000, while startFrequency keeps the unshifted shown start.
        _settings.setFrequencyOffsetLongValue(1_000_000L);
        long shownStart = _settings.getMin(OrientationEnum.HORIZONTAL);
        long shownStop = _settings.getMax(OrientationEnum.HORIZONTAL);

        StreamCommandListItem command = _requestGenerator.createStreamCommand(false);

        assertEquals(StringManager.instance().getString("run_scan_2_consistently_command_header"), command.header);
        assertTrue(command.request.startsWith(command.header + " "));
        long[] arguments = arguments(command);
        assertEquals(shownStart - 1_000_000L, arguments[0]);
        assertEquals(shownStop - 1_000_000L, arguments[1]);
        assertEquals(_settings.getMeteringStepLongValue(), arguments[2]);
        assertEquals(_settings.getIntermediateFrequency(), arguments[3]);
        // Index 4 is not checked; index 5 must be 10000 plus the attenuation, e.g. 10020 for an
        // attenuation of 20.
        assertEquals(10000L + _settings.getAttenuationLongValue(), arguments[5]);
        // the points are placed where they are shown
        assertEquals(shownStart, command.startFrequency);
        // With no merge file active the range index is -1 and the command still counts as a first
        // range.
        assertEquals(-1, command.rangeIndex);
        assertTrue(command.firstRange);
        assertEquals(3, command.deviceType);
        assertEquals(100L, command.divider);

        // The header is chosen again on each call, so switching no-calibration mode on changes the
        // next command's header.
        _settings.setNoCalibrationMode(true);
        assertEquals(StringManager.instance().getString("run_scan_2_consistently_no_calibration_command_header"),
                _requestGenerator.createStreamCommand(false).header);
    }

    @Test
    void scansTheRangesOfAFrequencyMergeInTurn(@TempDir Path directory) throws IOException {
        File mergeFile = directory.resolve("bands.fmf").toFile();
        // The file lists the 400 MHz range first, yet index 0 is expected to start at 100 MHz, so
        // the ranges are scanned by ascending start rather than file order.
        Files.writeString(mergeFile.toPath(), "400000000 500000000\n100000000 200000000\n");
        _settings.setActiveFrequencyMergeFile(mergeFile);

        StreamCommandListItem first = _requestGenerator.createStreamCommand(false);
        StreamCommandListItem second = _requestGenerator.createStreamCommand(false);
        // Each call moves to the next range and wraps after the last: with two ranges the indices
        // run 0, 1, 0, and the first call is flagged firstRange while the second is not.
        StreamCommandListItem third = _requestGenerator.createStreamCommand(false);

        assertEquals(0, first.rangeIndex);
        assertTrue(first.firstRange);
        assertEquals(100_000_000L, arguments(first)[0]);
        assertEquals(200_000_000L, arguments(first)[1]);
        assertEquals(1, second.rangeIndex);
        assertFalse(second.firstRange);
        assertEquals(400_000_000L, arguments(second)[0]);
        assertEquals(0, third.rangeIndex);

        _requestGenerator.createStreamCommand(false);
        // The fourth call left the index at range 1; after the reset the next command starts again
        // at range 0.
        _requestGenerator.resetFrequencyMergeIndex();
        assertEquals(0, _requestGenerator.createStreamCommand(false).rangeIndex);
    }
}
