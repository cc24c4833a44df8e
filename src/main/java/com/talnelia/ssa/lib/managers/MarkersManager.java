package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.drawing.data.Marker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * The markers of the graph and their ids. A new marker gets the lowest id not in use, starting at 0
 * (in the delta marker types id 0 is the base marker).
 */
public class MarkersManager implements Serializable {

    private final ArrayList<Marker> _markers = new ArrayList<Marker>();
    private int _markerType = 0;

    public ArrayList<Marker> getMarkers() {
        return _markers;
    }

    public void addMarker(Marker marker) {
        int id = 0;
        while (getMarkerById(id) != null) {
            id++;
        }
        marker.id = id;
        _markers.add(marker);
    }

    public void removeMarker(Marker marker) {
        _markers.remove(marker);
    }

    public void clearMarkers() {
        _markers.clear();
    }

    public Marker getMarkerById(int id) {
        for (Marker marker : _markers) {
            if (marker.id == id) {
                return marker;
            }
        }
        return null;
    }

    public int getMinMarkerId() {
        return getNextMarkerId(-1);
    }

    /**
     * @return the smallest marker id above {@code id}, or Integer.MAX_VALUE when there is none
     */
    public int getNextMarkerId(int id) {
        int result = Integer.MAX_VALUE;
        for (Marker marker : _markers) {
            if (marker.id > id && marker.id < result) {
                result = marker.id;
            }
        }
        return result;
    }

    public int getMarkerType() {
        return _markerType;
    }

    public void setMarkerType(int markerType) {
        _markerType = markerType;
    }

    /**
     * Orders the markers by frequency.
     */
    public void sortMarkers() {
        _markers.sort(Comparator.comparingLong(Marker::getFrequency));
    }

    public void sortMarkersById(ArrayList<Marker> markers) {
        markers.sort(Comparator.comparingInt((Marker marker) -> marker.id));
    }
}
