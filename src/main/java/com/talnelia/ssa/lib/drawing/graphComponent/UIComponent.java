/*
 * Holds the size, background color and projection-view matrix of a drawable component through
 * plain getters and setters that do no checking.
 */
package com.talnelia.ssa.lib.drawing.graphComponent;

import com.talnelia.ssa.lib.drawing.data.Color4f;

public class UIComponent
{
    private Color4f _backgroundColor;
    private float[] _projectionAndViewMatrix;
    int _width;
    int _height;

    /**
     * The constructor is package-private, so only classes in this package can create or extend
     * this type.
     */
    UIComponent() {}

    public void recalculateMargin() {}

    public void setBackgroundColor(Color4f value)
    {
        _backgroundColor = value;
    }

    public Color4f getBackgroundColor()
    {
        return _backgroundColor;
    }

    public void setWidth(int value)
    {
        _width = value;
    }

    public int getWidth()
    {
        return _width;
    }

    public void setHeight(int value)
    {
        _height = value;
    }

    public int getHeight()
    {
        return _height;
    }

    /**
     * The array reference itself is kept, so later writes by the caller show through
     * getProjectionAndViewMatrix.
     */
    public void setProjectionAndViewMatrix(float[] value)
    {
        _projectionAndViewMatrix = value;
    }

    float[] getProjectionAndViewMatrix()
    {
        return _projectionAndViewMatrix;
    }
}
