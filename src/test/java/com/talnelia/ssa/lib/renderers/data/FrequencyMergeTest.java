/*
 * Reads a merge file into FrequencyMerge and checks that comment text and blank lines are skipped,
 * that the source ranges keep file order while the merged ranges are sorted with overlapping ones
 * joined, that a frequency offset shifts the merged ranges, and that save writes the source ranges
 * without that offset.
 */
package com.talnelia.ssa.lib.renderers.data;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FrequencyMergeTest {

    @TempDir
    Path dir;

    private File write(String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    @Test
    void readsRangesInOrderJoinsOverlapsAndAppliesTheOffset() throws IOException {
        File file = write("fm.fmf", "# FM and airband\n"
                + "118000000 137000000\n"
                + "\n"
                + "88000000 100000000   # lower FM\n"
                + "95000000 108000000\n");

        FrequencyMerge merge = new FrequencyMerge(file);

        assertEquals(3, merge.sourceRanges.size());
        // 88–100 MHz and 95–108 MHz overlap and become one 88–108 MHz range, leaving two merged
        // ranges out of three source lines.
        assertEquals(2, merge.ranges.size());
        assertEquals(88000000L, merge.ranges.get(0).getStart());
        assertEquals(108000000L, merge.ranges.get(0).getStop());
        assertEquals(118000000L, merge.ranges.get(1).getStart());
        assertTrue(merge.refLevels.isEmpty());

        merge.setFrequencyOffset(1000L);
        assertEquals(88001000L, merge.ranges.get(0).getStart());
        assertEquals(1000L, merge.ranges.get(0).getFrequencyOffset());

        // edited ranges are written back without the offset
        FrequencyMergeRange range = new FrequencyMergeRange();
        range.setStart(400000000L);
        range.setStop(410000000L);
        merge.sourceRanges.add(range);
        File saved = dir.resolve("saved.fmf").toFile();
        merge.save(saved);
        FrequencyMerge reread = new FrequencyMerge(saved);
        // Source index 1 is the 88 MHz line, unshifted by the 1000 Hz offset; the added 400–410
        // MHz range becomes the third merged range.
        assertEquals(88000000L, reread.sourceRanges.get(1).getStart());
        assertEquals(410000000L, reread.ranges.get(2).getStop());
    }
}
