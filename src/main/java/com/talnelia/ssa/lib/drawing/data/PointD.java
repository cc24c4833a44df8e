/*
 * A serializable pair of double x and y coordinates with public, mutable fields.
 */
package com.talnelia.ssa.lib.drawing.data;

import java.io.Serializable;

public class PointD implements Serializable {
    public double x;
    public double y;

    public PointD() {
    }

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
