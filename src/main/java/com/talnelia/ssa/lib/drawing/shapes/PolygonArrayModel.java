/*
 * Collects filled axis-aligned rectangles, each stored as two triangles of plain vertices, with
 * one colour per rectangle kept in _colors in the same order.
 */
package com.talnelia.ssa.lib.drawing.shapes;

import com.talnelia.ssa.lib.drawing.data.PointD;

import java.util.ArrayList;

public class PolygonArrayModel extends MarkerPolygonFigureModel {
    private ArrayList<Integer> _colors = new ArrayList<Integer>();

    private short _figureCount;

    public PolygonArrayModel(int vertexCount) {
        super(vertexCount);
    }

    @Override
    public void clear() {
        super.clear();

        _colors.clear();

        _figureCount = 0;
    }

    public void addPolygon(PointD point1, PointD point2, int color) {
        // The corners form two triangles split along the diagonal; they go through addVertexes, so
        // no draw-order indices are written.
        addVertexes(point1.x, point1.y, 0.0);
        addVertexes(point1.x, point2.y, 0.0);
        addVertexes(point2.x, point2.y, 0.0);

        addVertexes(point1.x, point1.y, 0.0);
        addVertexes(point2.x, point2.y, 0.0);
        addVertexes(point2.x, point1.y, 0.0);

        _colors.add(color);

        _figureCount++;
    }

    /**
     * Returns the live list, which clear empties.
     */
    public ArrayList<Integer> getColors()
    {
        return _colors;
    }
}
