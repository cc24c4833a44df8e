/*
 * Builds a polyline as pairs of line-segment vertices, so from the third vertex on, each new point
 * is preceded by a copy of the previous one. addPolygonVertexes writes into the inherited
 * _linePoints under the shared _lock and keeps the last point in _lastX/Y/Z. updateLastPoint
 * replaces that stored point, and clear resets it to -1.
 */
package com.talnelia.ssa.lib.drawing.shapes;

public class GraphPolygonLineModel extends PolygonLineModel {
    private double _lastX;
    private double _lastY;
    private double _lastZ;

    public GraphPolygonLineModel(int vertexCount) {
        super(vertexCount);
    }

    public void addPolygonVertexes(double x, double y, double z) {
        synchronized (_lock) {
            // Returns without change when the vertex at _pointIndex cannot hold all three
            // coordinates.
            if (_pointIndex * COORDINATES_PER_VERTEX >= _linePoints.length || _pointIndex * COORDINATES_PER_VERTEX + (COORDINATES_PER_VERTEX - 1) >= _linePoints.length)
                return;

            // From the third vertex on, the previous point is written first so it starts the new
            // segment. Trace: A, B, C, D give A B B C C D, which form the pairs AB, BC and CD. The
            // copy is written only when _lastX is non-negative.
            if (_pointIndex > 1) {
                try {
                    if (_pointIndex < _vertexCount && _lastX >= 0)
                        _linePoints[(_pointIndex) * COORDINATES_PER_VERTEX] = (float) _lastX;
                    if (_pointIndex < _vertexCount && _lastX >= 0)
                        _linePoints[_pointIndex * COORDINATES_PER_VERTEX + 1] = (float) _lastY;
                    if (_pointIndex < _vertexCount && _lastX >= 0)
                        _linePoints[_pointIndex * COORDINATES_PER_VERTEX + 2] = (float) _lastZ;
                } catch (Exception ex) {
                    // Cancels the increment below, so a failed write leaves the count unchanged.
                    _pointIndex--;
                }

                _pointIndex++;
            }

            try {
                if (_pointIndex < _vertexCount)
                    _linePoints[_pointIndex * COORDINATES_PER_VERTEX] = (float) x;
                if (_pointIndex < _vertexCount)
                    _linePoints[_pointIndex * COORDINATES_PER_VERTEX + 1] = (float) y;
                if (_pointIndex < _vertexCount)
                    _linePoints[_pointIndex * COORDINATES_PER_VERTEX + 2] = (float) z;

                // The new point is also copied into the next slot without being counted, so
                // prepareToDraw, which sends only _pointIndex vertices, leaves it out until the
                // next call overwrites it.
                if(_pointIndex + 1 < _vertexCount)
                    _linePoints[(_pointIndex + 1) * COORDINATES_PER_VERTEX] = (float)x;
                if(_pointIndex < _vertexCount)
                    _linePoints[(_pointIndex + 1) * COORDINATES_PER_VERTEX + 1] = (float)y;
                if(_pointIndex < _vertexCount)
                    _linePoints[(_pointIndex + 1) * COORDINATES_PER_VERTEX + 2] = (float)z;
            } catch (Exception ex) {
                _pointIndex--;
            }

            _pointIndex++;

            _lastX = x;
            _lastY = y;
            _lastZ = z;
        }
    }

    public void updateLastPoint(double x, double y, double z)
    {
        _lastX = x;
        _lastY = y;
        _lastZ = z;
    }

    @Override
    public void clear()
    {
        super.clear();

        _lastX = -1;
        _lastY = -1;
        _lastZ = -1;
    }
}
