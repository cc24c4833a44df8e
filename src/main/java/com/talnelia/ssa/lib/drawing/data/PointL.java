/*
 * A serializable pair of long x and y values with public, mutable fields.
 */
package com.talnelia.ssa.lib.drawing.data;

import java.io.Serializable;

public class PointL implements Serializable {
    public long x;
    public long y;

    public PointL() {
    }

    public PointL(long x, long y) {
        this.x = x;
        this.y = y;
    }
}
