/*
 * Adds a triangle index list to the vertex model so that six-vertex figures can be drawn as
 * indexed triangles. addPolygonFigure appends the vertices through the inherited addVertexes and
 * writes the matching indices into _drawOrder. prepareToDraw copies that array into a direct short
 * buffer after the base class fills the vertex buffer.
 */
package com.talnelia.ssa.lib.drawing.shapes;

import com.talnelia.ssa.lib.drawing.data.PointD;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class MarkerPolygonFigureModel extends PolygonLineModel {

    private short _drawOrder[]; // order to draw vertices
    private ShortBuffer _drawListBuffer;

    private int _index;
    /**
     * Separate from the inherited _pointIndex: it counts only vertices added through
     * addPolygonFigure and serves as the base for their indices.
     */
    private int _pointIndex = 0;

    public MarkerPolygonFigureModel(int vertexCount) {
        super(vertexCount);
        // Sized at three shorts per vertex, while each figure uses 12 indices for 6 vertices.
        int fillCount = vertexCount * 3;

        _drawOrder = new short[fillCount];

        _index = 0;
        _pointIndex = 0;

        // Two bytes per short, in native byte order.
        ByteBuffer dlb = ByteBuffer.allocateDirect(_drawOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        _drawListBuffer = dlb.asShortBuffer();
    }

    public void addPolygonFigure(PointD vertex1, PointD vertex2, PointD vertex3, PointD vertex4, PointD vertex5, PointD vertex6) {
        addVertexes(vertex1.x, vertex1.y, 0.0);
        addVertexes(vertex2.x, vertex2.y, 0.0);
        addVertexes(vertex3.x, vertex3.y, 0.0);
        addVertexes(vertex4.x, vertex4.y, 0.0);
        addVertexes(vertex5.x, vertex5.y, 0.0);
        addVertexes(vertex6.x, vertex6.y, 0.0);

        // Fans the hexagon into four triangles that share its first vertex: (0,1,2), (0,2,3),
        // (0,3,4), (0,4,5). For the second figure _index is 12 and _pointIndex is 6, so its first
        // triangle is 6, 7, 8.
        _drawOrder[_index] = (short) (_pointIndex);
        _drawOrder[_index + 1] = (short) (_pointIndex + 1);
        _drawOrder[_index + 2] = (short) (_pointIndex + 2);

        _drawOrder[_index + 3] = (short) (_pointIndex);
        _drawOrder[_index + 4] = (short) (_pointIndex + 2);
        _drawOrder[_index + 5] = (short) (_pointIndex + 3);

        _drawOrder[_index + 6] = (short) (_pointIndex);
        _drawOrder[_index + 7] = (short) (_pointIndex + 3);
        _drawOrder[_index + 8] = (short) (_pointIndex + 4);

        _drawOrder[_index + 9] = (short) (_pointIndex);
        _drawOrder[_index + 10] = (short) (_pointIndex + 4);
        _drawOrder[_index + 11] = (short) (_pointIndex + 5);

        _index += 12;
        _pointIndex += 6;
    }

    @Override
    public void clear() {
        super.clear();

        _index = 0;
        _pointIndex = 0;
    }

    @Override
    public void prepareToDraw() {
        super.prepareToDraw();

        synchronized (_lock) {
            _drawListBuffer.clear();
            // Copies the whole array, including entries past _index, then rewinds it for reading.
            _drawListBuffer.put(_drawOrder);
            _drawListBuffer.position(0);
        }
    }
}
