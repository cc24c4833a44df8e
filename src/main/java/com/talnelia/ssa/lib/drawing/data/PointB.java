/*
 * A serializable pair of boolean x and y flags, settable at construction or directly.
 */
package com.talnelia.ssa.lib.drawing.data;

import java.io.Serializable;

public class PointB implements Serializable {
    public boolean x;
    public boolean y;

    public PointB() {
    }

    public PointB(boolean x, boolean y) {
        this.x = x;
        this.y = y;
    }
}
