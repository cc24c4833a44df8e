/*
 * Stand-in for the radio input of the SSA analyzer: the signal the simulated device measures. A noise floor with a
 * little random spread and a few continuous-wave tones, each seen through a resolution filter of the given bandwidth.
 */
package stubs.device;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SpectrumModel {
    private static final double NOISE_FLOOR_DBM = -100.0;
    private static final double NOISE_SPREAD_DB = 2.0;

    private final List<double[]> _tones = new ArrayList<>();
    private final Random _random = new Random();

    /** Adds a tone of {@code levelDbm} at {@code frequencyHz}. */
    public void addTone(double frequencyHz, double levelDbm) {
        _tones.add(new double[] { frequencyHz, levelDbm });
    }

    /**
     * The level in dBm at the analyzer's mixer at {@code frequencyHz}, after the input attenuation {@code attenuationDb}
     * (not above 0), with a resolution bandwidth of {@code bandwidthHz}.
     */
    public synchronized double measure(double frequencyHz, double bandwidthHz, double attenuationDb) {
        double power = Math.pow(10.0, (NOISE_FLOOR_DBM + _random.nextGaussian() * NOISE_SPREAD_DB) / 10.0);
        for (double[] tone : _tones) {
            double offset = (frequencyHz - tone[0]) / bandwidthHz;
            // the filter is 3 dB down half a bandwidth away from the tone
            double filterDb = 12.0 * offset * offset;
            if (filterDb < 150.0) {
                power += Math.pow(10.0, (tone[1] + attenuationDb - filterDb) / 10.0);
            }
        }
        return 10.0 * Math.log10(power);
    }
}
