/*
 * Orders metering data by ascending frequency; Long.compare avoids the overflow that subtracting
 * two long frequencies could give.
 */
package com.talnelia.ssa.lib.utils.comparators;

import com.talnelia.ssa.lib.drawing.data.GraphViewMeteringData;

import java.util.Comparator;

public class GraphViewMeteringDataComparator implements Comparator<GraphViewMeteringData> {
    @Override
    public int compare(GraphViewMeteringData meteringData, GraphViewMeteringData otherData) {
        return Long.compare(meteringData.frequency, otherData.frequency);
    }
}
