/*
 * Stores vertices as x, y, z floats in _linePoints and turns them into a native-order direct
 * FloatBuffer for drawing, along with an RGBA colour and a line width. addVertexes appends one
 * vertex at _pointIndex under _lock, clear only resets the count, and prepareToDraw copies the
 * first _pointIndex vertices into _vertexBuffer and rewinds it. Subclasses in the package share
 * _lock and _pointIndex to add their own vertex layouts.
 */
package com.talnelia.ssa.lib.drawing.shapes;

import com.talnelia.ssa.lib.drawing.data.Color4f;
import com.talnelia.ssa.lib.drawing.data.PointD;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class PolygonLineModel {
    /**
     * Guards _pointIndex, _linePoints and _vertexBuffer; it is package-private so that subclasses
     * here lock on the same object.
     */
    final Object _lock = new Object();

    protected FloatBuffer _vertexBuffer;

    /**
     * RGBA components, which need to stay between 0 and 1 for getColor to pack them into separate
     * bytes.
     */
    protected float _color[] = {0.0f, 0.0f, 0.0f, 1.0f};
    protected float[] _linePoints;
    protected float[] _clearBuffer;

    protected int _pointIndex;
    protected int _lineWidth;

    public static final int COORDINATES_PER_VERTEX = 3;

    protected final int _vertexCount;
    /**
     * Bytes from one vertex to the next: three floats of four bytes each, which is 12.
     */
    protected final int _vertexStride = COORDINATES_PER_VERTEX * 4;

    public PolygonLineModel(int vertexCount) {
        int fillCount = vertexCount * COORDINATES_PER_VERTEX;

        _linePoints = new float[fillCount];
        _clearBuffer = new float[fillCount];

        for (int i = 0; i < _clearBuffer.length; i++)
            _clearBuffer[i] = 0.0f;

        _vertexCount = vertexCount;
        _pointIndex = 0;
        _lineWidth = 1;

        // Four bytes per float, in native byte order.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(_linePoints.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        _vertexBuffer = byteBuffer.asFloatBuffer();
    }

    public void clear()
    {
        synchronized (_lock)
        {
            // Only the count is reset; old coordinates remain in _linePoints, but prepareToDraw
            // copies no more than _pointIndex vertices.
            _pointIndex = 0;
        }
    }

    public void addVertexes(PointD vertex)
    {
        synchronized (_lock){
            if (_pointIndex * COORDINATES_PER_VERTEX >= _linePoints.length || _pointIndex * COORDINATES_PER_VERTEX + (COORDINATES_PER_VERTEX - 1) >= _linePoints.length)
                return;

            try {
                if (_pointIndex < _vertexCount)
                    _linePoints[(_pointIndex) * COORDINATES_PER_VERTEX] = (float) vertex.x;
                if (_pointIndex < _vertexCount)
                    _linePoints[_pointIndex * COORDINATES_PER_VERTEX + 1] = (float) vertex.y;
                if (_pointIndex < _vertexCount)
                    _linePoints[_pointIndex * COORDINATES_PER_VERTEX + 2] = 0.0f;

                // Skipped when a write throws, so a failed vertex is dropped without advancing the
                // count.
                _pointIndex++;
            } catch (Exception ex) {
            }
        }
    }

    public void addVertexes(double x, double y, double z){
        synchronized (_lock){
            if (_pointIndex * COORDINATES_PER_VERTEX >= _linePoints.length || _pointIndex * COORDINATES_PER_VERTEX + (COORDINATES_PER_VERTEX - 1) >= _linePoints.length)
                return;

            try {
                if (_pointIndex < _vertexCount)
                    _linePoints[_pointIndex * COORDINATES_PER_VERTEX] = (float) x;
                if (_pointIndex < _vertexCount)
                    _linePoints[_pointIndex * COORDINATES_PER_VERTEX + 1] = (float) y;
                if (_pointIndex < _vertexCount)
                    _linePoints[_pointIndex * COORDINATES_PER_VERTEX + 2] = (float) z;

                _pointIndex++;
            } catch (Exception ex) {
            }
        }
    }

    public void prepareToDraw() {
        synchronized (_lock) {
            try
            {
                // First fills the whole buffer with zeros, so slots past the current vertices read
                // as 0 when fewer vertices are present than before.
                _vertexBuffer.clear();
                _vertexBuffer.put(_clearBuffer, 0, _clearBuffer.length);
                _vertexBuffer.position(0);
            }
            catch(Exception ex)
            {
            }
        }

        synchronized (_lock) {
            try
            {
                _vertexBuffer.clear();
                // Copies _pointIndex * 3 floats (for example, 4 vertices give 12 floats), then
                // rewinds so readers start at the first vertex.
                _vertexBuffer.put(_linePoints, 0, _pointIndex * COORDINATES_PER_VERTEX);
                _vertexBuffer.position(0);
            }
            catch(Exception ex)
            {
            }
        }
    }

    public void setColor(float r, float g, float b, float a) {
        _color[0] = r;
        _color[1] = g;
        _color[2] = b;
        _color[3] = a;
    }

    public void setColor(Color4f color) {
        _color[0] = color.red;
        _color[1] = color.green;
        _color[2] = color.blue;
        _color[3] = color.alpha;
    }

    public void setLineWidth(int lineWidth) {
        _lineWidth = lineWidth;
    }

    public int getColor() {
        int r = (int) (_color[0] * 255);
        int g = (int) (_color[1] * 255);
        int b = (int) (_color[2] * 255);
        int a = (int) (_color[3] * 255);

        // Packs the colour as ARGB; for example, (1, 0.5, 0, 1) gives a=255, r=255, g=127, b=0,
        // which is 0xFFFF7F00 and is negative as an int.
        return (a << 24) + (r << 16) + (g << 8) + b;
    }

    public int getLineWidth() {
        return _lineWidth;
    }

    public float[] getFloatColor() {
        // Returns the internal array, so the caller shares it with setColor.
        return _color;
    }
    public int getVertexCount() {
        return _vertexCount;
    }

    public int getVertexStride() {
        return _vertexStride;
    }

    public FloatBuffer getVertexBuffer() {
        return _vertexBuffer;
    }
}
