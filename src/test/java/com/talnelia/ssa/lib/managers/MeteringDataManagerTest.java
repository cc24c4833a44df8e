/*
 * Checks the snapshots MeteringDataManager fills for drawing. A live sweep gives the requested
 * range plus one neighbouring point on each side, with current, max-hold and unnormalized levels.
 * After clearData, points added with their full values act as a loaded file, and a point flagged
 * true goes to the phantom trace. The file's values are read at the phantom point's frequency.
 */
package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.drawing.data.GraphViewMeteringData;
import com.talnelia.ssa.lib.managers.enums.MeteringDataListTypeEnum;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MeteringDataManagerTest {

    @Test
    void snapshotOfASweepHoldsTheRangeWithItsNeighboursAndThePhantomBehindAFile() {
        SettingsManager settingsManager = new SettingsManager();
        settingsManager.initDefaultValues();
        // The shared instance is given default settings before any data goes in.
        MeteringDataManager manager = MeteringDataManager.instance();
        manager.setSettingsManager(settingsManager);
        // Mode 1 is max hold, as in DataList.
        manager.updateTraceParam(1, 1, -1);

        for (int sweep = 0; sweep < 2; sweep++) {
            manager.onMeteringStreamBegin();
            for (long f = 100; f <= 600; f += 100) {
                // Sweep 0 stores -10·f and sweep 1 stores -20·f, so the point at 300 gets -3000
                // and then -6000.
                manager.updateData(f, sweep == 0 ? -f * 10 : -f * 20, false);
            }
            manager.onMeteringStreamEnd();
        }

        ArrayList<GraphViewMeteringData> snapshot = new ArrayList<>();
        // A request for 250 to 400 returns 300 and 400 plus one neighbour on each side, 200 and
        // 500: four points.
        int size = manager.fillMeteringDataSnapshot(snapshot, 0, 250, 400, MeteringDataListTypeEnum.PREPARED);

        assertEquals(4, size);
        assertEquals(200, snapshot.get(0).frequency);
        assertEquals(500, snapshot.get(3).frequency);
        GraphViewMeteringData point = snapshot.get(1);
        assertEquals(300, point.frequency);
        assertEquals(-6000, point.amplitude);
        // Max hold keeps the first sweep's -3000 while the current level is -6000.
        assertEquals(-3000, point.maxHoldAmplitude);
        assertEquals(-6000, point.amplitudeWithoutNormalization);
        assertTrue(point.isActualData);

        // a loaded file: the live points become the phantom trace, drawn against the file's values
        manager.clearData();
        manager.onMeteringStreamBegin();
        // Of the four levels, the second is read back as the average and the fourth as the max
        // hold.
        manager.updateData(100, -1000, -1100, -1200, -900);
        manager.updateData(300, -3000, -3100, -3200, -2900);
        manager.updateData(200, -5000, true);

        ArrayList<GraphViewMeteringData> phantom = new ArrayList<>();
        manager.fillMeteringDataSnapshot(phantom, 0, 100, 300, MeteringDataListTypeEnum.PHANTOM);
        assertEquals(1, phantom.size());
        assertEquals(-5000, phantom.get(0).phantomAmplitude);
        // The file's values at 200 lie halfway between its points: (-1000 + -3000) / 2 = -2000 and
        // (-900 + -2900) / 2 = -1900.
        assertEquals(-2000, phantom.get(0).amplitude);
        assertEquals(-1900, phantom.get(0).maxHoldAmplitude);

        ArrayList<GraphViewMeteringData> file = new ArrayList<>();
        manager.fillMeteringDataSnapshot(file, 0, 100, 300, MeteringDataListTypeEnum.PREPARED);
        // The prepared list holds only the two file points; the phantom point at 200 is not among
        // them.
        assertEquals(2, file.size());
        assertEquals(-3100, file.get(1).avgAmplitude);

        manager.onMeteringStreamBegin();
        file.clear();
        manager.fillMeteringDataSnapshot(file, 0, 100, 300, MeteringDataListTypeEnum.PREPARED);
        // Once a new sweep begins, point 100, not measured again yet, is no longer flagged as
        // actual data.
        assertFalse(file.get(0).isActualData);
    }
}
