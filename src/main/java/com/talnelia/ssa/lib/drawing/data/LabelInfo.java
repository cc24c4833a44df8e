/*
 * Pairs a label text with its x and y position; the selection flag is fixed at construction,
 * unlike the public text and coordinates.
 */
package com.talnelia.ssa.lib.drawing.data;

import java.io.Serializable;

public class LabelInfo implements Serializable {
    public String text;
    public double x;
    public double y;

    private final boolean _isSelected;

    /**
     * New labels start unselected.
     */
    public LabelInfo(String text, double x, double y) {
        this(text, x, y, false);
    }

    public LabelInfo(String text, double x, double y, boolean isSelected) {
        this.text = text;
        this.x = x;
        this.y = y;
        _isSelected = isSelected;
    }

    public boolean getIsSelected() {
        return _isSelected;
    }
}
