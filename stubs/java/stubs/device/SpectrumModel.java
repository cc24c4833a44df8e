/*
 * Stand-in for the radio bench of the SSA devices: the signal a simulated analyzer measures. A noise floor with a
 * little random spread, a few continuous-wave tones in the air, the tones of the simulated generators that are on
 * (their outputs are cabled to the analyzer's input), and a device under test (a band-pass filter) between a tracking
 * generator's output and the analyzer's input. Each signal is seen through a resolution filter of the given bandwidth.
 */
package stubs.device;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SpectrumModel {
    /** A signal source on the bench, e.g. a simulated generator. */
    public interface Source {
        /** True while the source sends. */
        boolean isOn();

        /** The frequency it sends on (Hz). */
        double getFrequency();

        /** Its output level (dBm) at {@code frequencyHz}. */
        double getLevel(double frequencyHz);
    }

    private static final double NOISE_FLOOR_DBM = -100.0;
    private static final double NOISE_SPREAD_DB = 2.0;

    // the device under test: a band-pass filter of the given order
    private static final double DUT_CENTER_HZ = 1_000_000_000.0;
    private static final double DUT_BANDWIDTH_HZ = 200_000_000.0;
    private static final int DUT_ORDER = 3;
    private static final double DUT_INSERTION_LOSS_DB = 2.0;
    private static final double DUT_STOP_BAND_DB = -70.0;

    private final List<double[]> _tones = new ArrayList<>();
    private final List<Source> _sources = new ArrayList<>();
    private final Random _random = new Random();

    /** Adds a tone of {@code levelDbm} at {@code frequencyHz}. */
    public synchronized void addTone(double frequencyHz, double levelDbm) {
        _tones.add(new double[] { frequencyHz, levelDbm });
    }

    /** Cables a source to the analyzer input. */
    public synchronized void addSource(Source source) {
        _sources.add(source);
    }

    /** The sources cabled to the analyzer input. */
    public synchronized List<Source> getSources() {
        return new ArrayList<>(_sources);
    }

    /**
     * The level in dBm at the analyzer's mixer at {@code frequencyHz}, after the input attenuation {@code attenuationDb}
     * (not above 0), with a resolution bandwidth of {@code bandwidthHz}: the tones in the air and of the sources that are on.
     */
    public synchronized double measure(double frequencyHz, double bandwidthHz, double attenuationDb) {
        double power = noise();
        for (double[] tone : _tones) {
            power += seen(frequencyHz, bandwidthHz, tone[0], tone[1] + attenuationDb);
        }
        for (Source source : _sources) {
            if (source.isOn()) {
                double frequency = source.getFrequency();
                power += seen(frequencyHz, bandwidthHz, frequency, source.getLevel(frequency) + attenuationDb);
            }
        }
        return 10.0 * Math.log10(power);
    }

    /**
     * The level in dBm at the analyzer's mixer at {@code frequencyHz} in a tracking sweep: the tracking source sends on the
     * frequency measured, through the device under test; null (or a source that is off) leaves only the noise.
     */
    public synchronized double measureTracking(double frequencyHz, double attenuationDb, Source source) {
        double power = noise();
        if (source != null && source.isOn()) {
            power += Math.pow(10.0, (source.getLevel(frequencyHz) + getDeviceUnderTestResponse(frequencyHz) + attenuationDb) / 10.0);
        }
        return 10.0 * Math.log10(power);
    }

    /** The transmission (S21, dB) of the device under test at {@code frequencyHz}. */
    public double getDeviceUnderTestResponse(double frequencyHz) {
        double relative = frequencyHz / DUT_CENTER_HZ - DUT_CENTER_HZ / Math.max(1.0, frequencyHz);
        double normalized = relative * DUT_CENTER_HZ / DUT_BANDWIDTH_HZ * 2.0;
        double response = -10.0 * Math.log10(1.0 + Math.pow(normalized * normalized, DUT_ORDER)) - DUT_INSERTION_LOSS_DB;
        return Math.max(DUT_STOP_BAND_DB, response);
    }

    private double noise() {
        return Math.pow(10.0, (NOISE_FLOOR_DBM + _random.nextGaussian() * NOISE_SPREAD_DB) / 10.0);
    }

    // the filter is 3 dB down half a bandwidth away from the tone
    private static double seen(double frequencyHz, double bandwidthHz, double toneFrequencyHz, double levelDbm) {
        double offset = (frequencyHz - toneFrequencyHz) / bandwidthHz;
        double filterDb = 12.0 * offset * offset;
        return filterDb < 150.0 ? Math.pow(10.0, (levelDbm - filterDb) / 10.0) : 0.0;
    }
}
