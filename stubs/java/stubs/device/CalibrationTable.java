/*
 * Stand-in for a calibration table in an SSA device's flash (analyzer input or generator output): per calibration
 * frequency a base level and the level the device really had there (both 0.01 dB). The difference is the correction
 * the device adds in calibrated operation, interpolated between the calibration frequencies.
 * "update" lines are kept until "write" stores them; "reset" clears the table (no correction).
 */
package stubs.device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.DoubleUnaryOperator;

public class CalibrationTable {
    /** The level the device is calibrated at (0.01 dB). */
    static final long BASE_LEVEL = -4500L;

    private static final long HZ_PER_MHZ = 1_000_000L;

    private final long[] _frequenciesMHz;
    // frequency (MHz) -> { base, current }
    private final TreeMap<Long, long[]> _entries = new TreeMap<>();
    private final TreeMap<Long, long[]> _updates = new TreeMap<>();

    /**
     * A table over {@code frequenciesMHz}, calibrated at the factory for a device whose level is off by
     * {@code errorDb(frequency in Hz)}.
     */
    CalibrationTable(long[] frequenciesMHz, DoubleUnaryOperator errorDb) {
        _frequenciesMHz = frequenciesMHz.clone();
        for (long frequency : _frequenciesMHz) {
            long error = Math.round(errorDb.applyAsDouble(frequency * (double) HZ_PER_MHZ) * 100.0);
            _entries.put(frequency, new long[] { BASE_LEVEL, BASE_LEVEL + error });
        }
    }

    /** The calibration frequencies (MHz), one per line. */
    synchronized List<String> getFrequencyLines() {
        List<String> lines = new ArrayList<>();
        for (long frequency : _frequenciesMHz) {
            lines.add(String.valueOf(frequency));
        }
        return lines;
    }

    /** The table, a line "frequency(MHz) base base-current" per calibration frequency. */
    public synchronized List<String> getLines() {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<Long, long[]> entry : _entries.entrySet()) {
            long[] levels = entry.getValue();
            lines.add(entry.getKey() + " " + levels[0] + " " + (levels[0] - levels[1]));
        }
        return lines;
    }

    /** Keeps a new entry (frequency in MHz, levels in 0.01 dB) until {@link #write()}. */
    synchronized void update(long frequencyMHz, long base, long current) {
        _updates.put(frequencyMHz, new long[] { base, current });
    }

    /** Stores the kept entries. */
    synchronized void write() {
        _entries.putAll(_updates);
        _updates.clear();
    }

    /** Clears the table: no correction at any frequency. */
    synchronized void reset() {
        _updates.clear();
        for (long[] levels : _entries.values()) {
            levels[0] = BASE_LEVEL;
            levels[1] = BASE_LEVEL;
        }
    }

    /** The correction (dB) at {@code frequencyHz}, interpolated between the calibration frequencies. */
    synchronized double getCorrection(double frequencyHz) {
        if (_entries.isEmpty()) {
            return 0.0;
        }
        double frequencyMHz = frequencyHz / HZ_PER_MHZ;
        Map.Entry<Long, long[]> below = _entries.floorEntry((long) Math.floor(frequencyMHz));
        Map.Entry<Long, long[]> above = _entries.ceilingEntry((long) Math.ceil(frequencyMHz));
        if (below == null) {
            return correction(above.getValue());
        }
        if (above == null || above.getKey().equals(below.getKey())) {
            return correction(below.getValue());
        }
        double part = (frequencyMHz - below.getKey()) / (above.getKey() - below.getKey());
        return correction(below.getValue()) * (1.0 - part) + correction(above.getValue()) * part;
    }

    private static double correction(long[] levels) {
        return (levels[0] - levels[1]) / 100.0;
    }
}
