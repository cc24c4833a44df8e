/*
 * Turns the S11 normalized return loss into a standing wave ratio, scaled by the vertical divider.
 */
package com.talnelia.ssa.lib.managers.components.data;

import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;

public class SwrTrackingGeneratorMode extends S11TrackingGeneratorMode {
    public SwrTrackingGeneratorMode(int maxMarkerCount) {
        super(maxMarkerCount);
    }

    @Override
    public long getNormalizedAmplitude(long frequency, long value) {
        long returnLostLongValue = super.getNormalizedAmplitude(frequency, value);

        double returnLost = ((double) returnLostLongValue) / _settingsManager.getDivider(OrientationEnum.VERTICAL);

        // The reflection magnitude comes from the absolute return loss: 20 gives 0.1, giving SWR
        // 1.1 / 0.9 ≈ 1.22.
        double s11 = Math.pow(10, -Math.abs(returnLost) / 20);

        double standingWaveRatio = (1 + s11) / (1 - s11);

        // A return loss of 0 makes the ratio infinite, and Math.round then gives Long.MAX_VALUE.
        return Math.round(standingWaveRatio * _settingsManager.getDivider(OrientationEnum.VERTICAL));
    }
}
