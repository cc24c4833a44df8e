/*
 * Marker polygon model kept as its own type, with all behaviour inherited unchanged.
 */
package com.talnelia.ssa.lib.drawing.shapes;

public class DynamicRangeExceededLabelsPolygonFigureModel extends MarkerPolygonFigureModel {
    public DynamicRangeExceededLabelsPolygonFigureModel(int vertexCount) {
        super(vertexCount);
    }
}
