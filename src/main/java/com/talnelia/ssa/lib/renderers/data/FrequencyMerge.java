package com.talnelia.ssa.lib.renderers.data;

import com.talnelia.ssa.lib.utils.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * A frequency merge: several frequency ranges shown side by side as one view.
 *
 * The file (".fmf") is plain text, one range a line: start and stop frequency in Hz, without the frequency offset,
 * separated by blanks, e.g. "88000000 108000000". Empty lines and text after '#' are ignored. A file with a line that
 * is not such a range (or with stop not above start) is rejected as a whole: the merge then has no ranges.
 */
public class FrequencyMerge implements Serializable {
    private static final String TAG = FrequencyMerge.class.getSimpleName();

    /** The ranges as they stand in the file (and as the user edits them). */
    public final ArrayList<FrequencyMergeRange> sourceRanges = new ArrayList<FrequencyMergeRange>();
    /** The ranges shown: the source ranges in ascending order, overlapping ones joined. */
    public final ArrayList<FrequencyMergeRange> ranges = new ArrayList<FrequencyMergeRange>();

    /** One reference level and one attenuation a range; filled by the settings. */
    public final ArrayList<Long> refLevels = new ArrayList<Long>();
    public final ArrayList<Long> attenuation = new ArrayList<Long>();

    public FrequencyMerge(File file) {
        try {
            read(file);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, e);
            sourceRanges.clear();
        }
        initRanges();
    }

    public void setFrequencyOffset(long frequencyOffset) {
        for (FrequencyMergeRange range : sourceRanges) {
            range.setFrequencyOffset(frequencyOffset);
        }
        for (FrequencyMergeRange range : ranges) {
            range.setFrequencyOffset(frequencyOffset);
        }
    }

    /**
     * Writes the source ranges to {@code file} in the format this class reads.
     */
    public void save(File file) throws IOException {
        try (PrintWriter writer = new PrintWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))) {
            writer.println("# start_Hz stop_Hz");
            for (FrequencyMergeRange range : sourceRanges) {
                writer.println((range.getStart() - range.getFrequencyOffset()) + " " + (range.getStop() - range.getFrequencyOffset()));
            }
            if (writer.checkError()) {
                throw new IOException("Cannot write " + file.getName());
            }
        }
    }

    private void read(File file) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                int comment = line.indexOf('#');
                if (comment >= 0) {
                    line = line.substring(0, comment);
                }
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }

                String[] values = line.split("\\s+");
                if (values.length != 2) {
                    throw new IllegalArgumentException(file.getName() + ":" + lineNumber + ": expected \"start_Hz stop_Hz\"");
                }
                long start = Long.parseLong(values[0]);
                long stop = Long.parseLong(values[1]);
                if (start < 0 || stop <= start) {
                    throw new IllegalArgumentException(file.getName() + ":" + lineNumber + ": stop must be above start");
                }

                FrequencyMergeRange range = new FrequencyMergeRange();
                range.setStart(start);
                range.setStop(stop);
                sourceRanges.add(range);
            }
        }
    }

    private void initRanges() {
        ArrayList<FrequencyMergeRange> sorted = new ArrayList<FrequencyMergeRange>(sourceRanges);
        sorted.sort(Comparator.comparingLong(FrequencyMergeRange::getStart));

        FrequencyMergeRange last = null;
        for (FrequencyMergeRange source : sorted) {
            if (last != null && source.getStart() <= last.getStop()) {
                last.setStop(Math.max(last.getStop(), source.getStop()));
                continue;
            }
            last = new FrequencyMergeRange();
            last.setStart(source.getStart());
            last.setStop(source.getStop());
            ranges.add(last);
        }
    }
}
