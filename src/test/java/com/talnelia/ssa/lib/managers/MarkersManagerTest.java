/*
 * Checks that MarkersManager hands a new marker the lowest free id and that sortMarkers orders
 * markers by frequency.
 */
package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.drawing.data.Marker;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MarkersManagerTest {

    private static Marker add(MarkersManager manager, long frequency) {
        Marker marker = new Marker();
        marker.setFrequency(frequency);
        manager.addMarker(marker);
        return marker;
    }

    @Test
    void aMarkerGetsTheLowestFreeIdAndSortingOrdersByFrequency() {
        MarkersManager manager = new MarkersManager();
        add(manager, 300);
        Marker removed = add(manager, 100);
        add(manager, 200);

        manager.removeMarker(removed);
        // The markers at 300, 100 and 200 take ids 0, 1 and 2; removing the one at 100 frees id 1,
        // the lowest free id, so the new marker takes it.
        assertEquals(1, add(manager, 400).id);

        manager.sortMarkers();
        // After sorting, the order is 200, 300, 400.
        assertEquals(200, manager.getMarkers().get(0).getFrequency());
        assertEquals(400, manager.getMarkers().get(2).getFrequency());
    }
}
