/*
 * Checks how DataList builds per-frequency items from sweeps. Each sweep begins with
 * onMeteringStreamBegin and adds its points with updateAmplitude. The list keeps its items as a
 * doubly linked chain in frequency order and derives averages and min/max holds from the trace
 * parameters. A sweep that ends drops the points it did not measure again.
 */
package com.talnelia.ssa.lib.entries.dataList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class DataListTest {

    /**
     * NO_SIGNAL is the level the list gives the items at the ends of the chain, which hold no
     * measured point.
     */
    private static final long NO_SIGNAL = -30000L;
    private static final long F = 100_000_000L;

    /**
     * init runs after the divider, limit, no-signal level and offset are set, and before the trace
     * parameters: mode, tracing type and count.
     */
    private static DataList newList(int mode, int tracingType, int count) {
        DataList list = new DataList();
        list.setHorizontalDivider(1_000_000L);
        list.setHorizontalMaxLimit(6_000_000_000L);
        list.setNoSignalAmplitudeLevel(NO_SIGNAL);
        list.setMaxFrequencyOffsetLongValue(0L);
        list.init();
        list.updateTraceParam(mode, tracingType, count);
        return list;
    }

    /**
     * Each amplitude is a sweep of its own at the single point F, and no stream end is signalled.
     */
    private static void sweeps(DataList list, long... amplitudes) {
        for (long amplitude : amplitudes) {
            list.onMeteringStreamBegin();
            list.updateAmplitude(F, amplitude, false);
        }
    }

    @Test
    void averageIsTheMeanUpToTheCountThenStopsOrRolls() {
        DataList stopping = newList(0, 0, 3);
        // The average is the mean of the first three sweeps, (-1000 - 2000 - 3000) / 3 = -2000;
        // the fourth sweep changes only the current amplitude, to -9000.
        sweeps(stopping, -1000, -2000, -3000, -9000);
        assertEquals(-2000, stopping.getItem(F).getAVGAmplitude());
        assertEquals(-9000, stopping.getItem(F).getAmplitude());

        DataList continuous = newList(0, 1, 2);
        // After the count is reached the average rolls: the first two sweeps average -2000, then
        // (-2000 * 1 + -5000) / 2 = -3500.
        sweeps(continuous, -1000, -3000, -5000);
        assertEquals(-3500, continuous.getItem(F).getAVGAmplitude());
    }

    @Test
    void holdsKeepTheExtremesAndSpreadingPowerKeepsBoth() {
        DataList maxHold = newList(1, 1, -1);
        sweeps(maxHold, -5000, -1000, -3000);
        assertEquals(-1000, maxHold.getItem(F).getMaxHoldAmplitude());

        DataList minHold = newList(2, 1, -1);
        sweeps(minHold, -5000, -1000, -7000);
        assertEquals(-7000, minHold.getItem(F).getMinHoldAmplitude());

        DataList spreading = newList(3, 0, 2);
        // With tracing type 0 and a count of 2, only the first two sweeps count (min -4000, max
        // -2000); the -9000 and 0 sweeps are ignored.
        sweeps(spreading, -4000, -2000, -9000, 0);
        DataListItem item = spreading.getItem(F);
        assertEquals(-4000, item.getMinHoldAmplitude());
        assertEquals(-2000, item.getMaxHoldAmplitude());

        // a new trace starts from the next sweep
        spreading.updateTraceParam(3, 0, 2);
        sweeps(spreading, -6000);
        assertEquals(-6000, item.getMinHoldAmplitude());
        assertEquals(-6000, item.getMaxHoldAmplitude());
    }

    @Test
    void itemsAreOrderedAndASweepDropsThePointsItNoLongerMeasures() {
        DataList list = newList(-1, 0, -1);
        list.onMeteringStreamBegin();
        // Points added out of order are linked by frequency: 100, 200, 300.
        list.updateAmplitude(300, -3000, false);
        list.updateAmplitude(100, -1000, false);
        list.updateAmplitude(200, -2000, false);

        DataListItem first = list.getItem(100);
        assertEquals(200, first.next.getFrequency());
        assertEquals(300, first.next.next.getFrequency());
        // between points: the next one above; above all points: the last item, at no signal, after the last point
        assertEquals(200, list.getItem(150).getFrequency());
        DataListItem end = list.getItem(5_000_000_000L);
        assertEquals(NO_SIGNAL, end.getAmplitude());
        assertEquals(300, end.prev.getFrequency());
        assertNull(end.next);
        // A head item at no-signal level sits before the lowest point.
        assertEquals(NO_SIGNAL, first.prev.getAmplitude());

        // a sweep in two interleaved passes keeps the points of both
        list.onMeteringStreamBegin();
        list.updateAmplitude(100, -1100, false);
        list.updateAmplitude(300, -3100, false);
        list.updateAmplitude(200, -2100, false);
        list.updateAmplitude(400, -4100, false);
        list.onMeteringStreamEnd();
        assertEquals(-2100, first.next.getAmplitude());
        assertEquals(-3100, first.next.next.getAmplitude());

        // the steps and the span changed: 200 and 400 were not measured again
        list.onMeteringStreamBegin();
        list.updateAmplitude(100, -1100, false);
        list.updateAmplitude(250, -2500, false);
        list.updateAmplitude(300, -3100, false);
        list.onMeteringStreamEnd();
        assertEquals(250, first.next.getFrequency());
        assertSame(list.getItem(300), first.next.next);
        assertEquals(250, list.getItem(200).getFrequency());
        // After 300 only the last item remains, so 400 is gone.
        assertNull(list.getItem(300).next.next);
    }

    @Test
    void emptyListGivesTheLastItemWithAPrevious() {
        DataList list = new DataList();
        // Even with no points, getItem returns the last item, already linked to a previous one.
        DataListItem item = list.getItem(F);
        assertNotNull(item);
        assertNotNull(item.prev);
    }
}
