package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.drawing.data.Marker;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MarkersManagerTest {

    private static Marker add(MarkersManager manager, long frequency) {
        Marker marker = new Marker();
        marker.setFrequency(frequency);
        manager.addMarker(marker);
        return marker;
    }

    @Test
    void addAssignsTheLowestFreeIdAndIdsAreWalkedInOrder() {
        MarkersManager manager = new MarkersManager();
        assertEquals(Integer.MAX_VALUE, manager.getMinMarkerId());

        Marker m0 = add(manager, 300);
        Marker m1 = add(manager, 100);
        Marker m2 = add(manager, 200);
        assertEquals(0, m0.id);
        assertEquals(1, m1.id);
        assertEquals(2, m2.id);

        manager.removeMarker(m1);
        assertNull(manager.getMarkerById(1));
        assertEquals(2, manager.getNextMarkerId(0));
        assertEquals(1, add(manager, 400).id);

        assertEquals(0, manager.getMinMarkerId());
        assertEquals(1, manager.getNextMarkerId(0));
        assertEquals(Integer.MAX_VALUE, manager.getNextMarkerId(2));

        manager.sortMarkers();
        assertEquals(200, manager.getMarkers().get(0).getFrequency());
        assertEquals(400, manager.getMarkers().get(2).getFrequency());
    }
}
