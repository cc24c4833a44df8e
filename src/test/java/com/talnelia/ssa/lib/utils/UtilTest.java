/*
 * Checks Util's coordinate and frequency helpers: the mapping from frequency and amplitude to
 * pixel positions and back, the digit count and text of frequencies, and the conversion between
 * real frequencies and the continuous virtual axis built over the ranges of a frequency merge.
 */
package com.talnelia.ssa.lib.utils;

import com.talnelia.ssa.lib.drawing.data.Margin;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBuffer;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBufferUpdateData;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UtilTest {

    @Test
    void axisMappingAndItsInverseAgree() {
        Margin margin = new Margin(50, 850, 600, 40);
        // 10 divisions of 1 MHz at scale 2: a visible span of 5 MHz from 100 MHz
        long min = 100_000_000L;
        long step = 1_000_000L;

        // The visible 5 MHz cover the 800 pixels between x 50 and 850, so the mapping is 160
        // pixels per MHz.
        assertEquals(50, Util.getValueXPosition(min, min, step, 10, 2.0, margin), 1e-9);
        assertEquals(850, Util.getValueXPosition(min + 5_000_000L, min, step, 10, 2.0, margin), 1e-9);
        // -2000 lies 8 divisions of 1000 above -10000, the full amplitude span at scale 1, and
        // lands at y 600.
        assertEquals(600, Util.getValueYPosition(-2000, -10000, 1000, 8, 1.0, margin), 1e-9);

        double x = Util.getValueXPosition(102_345_678L, min, step, 10, 2.0, margin);
        // The frequency round trip may be off by up to 10 Hz, while the amplitude one must be
        // exact.
        assertEquals(102_345_678L, Util.getXPositionFrequency(x, min, step, 10, 2.0, margin), 10);
        double y = Util.getValueYPosition(-4321, -10000, 1000, 8, 1.0, margin);
        assertEquals(-4321, Util.getYPositionAmplitude(y, -10000, 1000, 8, 1.0, margin));
    }

    @Test
    void frequencyTextIsShortEnoughForItsField() {
        // a range panned by the mouse: its start is no round number
        assertEquals(3, Util.getFrequencyShortFormat(1_149_426_999L, 1_000_000L));
        // The second argument does not cap the decimals: with 3 or 2 passed, six decimals remain
        // in the first two results, while 1 800 000 000 drops its trailing zeros to "1.8".
        assertEquals("1.149427", Util.getFrequencyStringValue(1_149_426_999L, 3, 1_000_000L));
        assertEquals("34.722222", Util.getFrequencyStringValue(34_722_222L, 2, 1_000_000L));
        assertEquals("1.8", Util.getFrequencyStringValue(1_800_000_000L, 3, 1_000_000L));
    }

    @Test
    void virtualAndRealFrequencyAcrossAMerge(@TempDir Path dir) throws Exception {
        File file = dir.resolve("bands.fmf").toFile();
        Files.writeString(file.toPath(), "100000000 110000000\n200000000 205000000\n");
        FrequencyMerge merge = new FrequencyMerge(file);
        merge.setFrequencyOffset(1000);
        RenderingBufferUpdateData updateData = new RenderingBufferUpdateData();
        updateData.setFrequencyMerge(merge);
        RenderingBuffer buffer = new RenderingBuffer(null);
        buffer.setUpdateData(updateData);

        // The first range's 100 MHz start shifted by the 1000 Hz offset.
        long start = 100_001_000L;
        // below the first range: unchanged
        assertEquals(50_000_000L, Util.virtualFrequencyToReal(buffer, 50_000_000L));
        // inside the first range, then 2 MHz into the second one
        assertEquals(start + 3_000_000L, Util.virtualFrequencyToReal(buffer, start + 3_000_000L));
        // start + 12 MHz lies 2 MHz past the first range's 10 MHz width, so it maps 2 MHz into the
        // second range from its shifted start 200 001 000.
        assertEquals(200_001_000L + 2_000_000L, Util.virtualFrequencyToReal(buffer, start + 12_000_000L));
        // beyond the last range: 1:1 from its stop
        assertEquals(205_001_000L + 500L, Util.virtualFrequencyToReal(buffer, start + 15_000_500L));

        // One frequency below the ranges, one in each range and one above, each of which must come
        // back unchanged from real to virtual to real.
        for (long real : new long[]{50_000_000L, start + 3_000_000L, 202_001_000L, 205_001_500L}) {
            assertEquals(real, Util.virtualFrequencyToReal(buffer, Util.realFrequencyToVirtual(buffer, real)));
        }
        // a frequency between two ranges falls on their joint
        assertEquals(start + 10_000_000L, Util.realFrequencyToVirtual(buffer, 150_000_000L));
    }
}
