package com.talnelia.ssa.lib.drawing.data;

import java.io.Serializable;

public class Marker implements Serializable {

    /** The texts of the marker's label and its horizontal position. */
    public static class Label implements Serializable {
        public String text = "";
        public String text2 = "";
        public String text3 = "";
        public double x;
    }

    public int id;
    public final Label label;

    public long amplitude;
    public long amplitudeWithoutNormalization;
    public long showedFrequency;

    public long labelStartFrequency;
    public long labelStopFrequency;
    public long platformStartFrequency;
    public long platformStopFrequency;

    public double xPosition;

    private long _frequency;
    private boolean _isSelected;
    private int _level = -1;
    private int _orientation;
    private boolean _orientationForced;
    private long _platformAmplitude = Long.MIN_VALUE;

    public Marker() {
        label = new Label();
    }

    public long getFrequency() {
        return _frequency;
    }

    public void setFrequency(long frequency) {
        _frequency = frequency;
    }

    public boolean getIsSelected() {
        return _isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        _isSelected = isSelected;
    }

    public int getLevel() {
        return _level;
    }

    /**
     * Level -1 means "not placed": the marker is laid out anew, so a forced orientation is released.
     */
    public void setLevel(int level) {
        _level = level;
        if (level == -1) {
            _orientationForced = false;
        }
    }

    public int getOrientation() {
        return _orientation;
    }

    /**
     * Ignored while the orientation is forced (see {@link #setOrientation(int, boolean)}).
     */
    public void setOrientation(int orientation) {
        if (!_orientationForced) {
            _orientation = orientation;
        }
    }

    public void setOrientation(int orientation, boolean forced) {
        _orientation = orientation;
        _orientationForced = forced;
    }

    public long getPlatformAmplitude() {
        return _platformAmplitude;
    }

    public void setPlatformAmplitude(long maxY, long amplitude) {
        _platformAmplitude = Math.min(maxY, amplitude);
    }

    /**
     * Forgets the label platform's amplitude, so that it is placed again.
     */
    public void clearData() {
        _platformAmplitude = Long.MIN_VALUE;
    }
}
