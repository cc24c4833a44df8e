/*
 * Groups the long amplitude values kept for one frequency point, with a flag isActualData.
 */
package com.talnelia.ssa.lib.drawing.data;

import java.io.Serializable;

public class GraphViewMeteringData implements Serializable {
    public long frequency;

    public long amplitude;
    public long avgAmplitude;
    public long minHoldAmplitude;
    public long maxHoldAmplitude;
    public long phantomAmplitude;
    public long amplitudeWithoutNormalization;

    public boolean isActualData;
}
