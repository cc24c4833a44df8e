/*
 * Stores four edge coordinates of a rectangle, each with a getter and setter; the setters do no
 * checking, so top > bottom holds only if callers keep it.
 */
package com.talnelia.ssa.lib.drawing.data;

import java.io.Serializable;

/**
 * A rectangle in graph coordinates, y pointing up (top > bottom).
 */
public class Margin implements Serializable {
    private double _left;
    private double _right;
    private double _top;
    private double _bottom;

    /**
     * All edges start at 0.0, an empty rectangle.
     */
    public Margin() {
    }

    /**
     * Arguments go in left, right, top, bottom order, not the clockwise left, top, right, bottom
     * order.
     */
    public Margin(double left, double right, double top, double bottom) {
        _left = left;
        _right = right;
        _top = top;
        _bottom = bottom;
    }

    public double getLeft() {
        return _left;
    }

    public void setLeft(double left) {
        _left = left;
    }

    public double getRight() {
        return _right;
    }

    public void setRight(double right) {
        _right = right;
    }

    public double getTop() {
        return _top;
    }

    public void setTop(double top) {
        _top = top;
    }

    public double getBottom() {
        return _bottom;
    }

    public void setBottom(double bottom) {
        _bottom = bottom;
    }
}
