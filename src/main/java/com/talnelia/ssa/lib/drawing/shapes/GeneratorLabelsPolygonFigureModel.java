/*
 * Marker polygon model with no added behaviour; it only passes on the vertex capacity.
 */
package com.talnelia.ssa.lib.drawing.shapes;

public class GeneratorLabelsPolygonFigureModel extends MarkerPolygonFigureModel {
    public GeneratorLabelsPolygonFigureModel(int vertexCount) {
        super(vertexCount);
    }
}
