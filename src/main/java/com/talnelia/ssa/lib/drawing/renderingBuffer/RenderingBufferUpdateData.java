/*
 * Holds the settings for one rendering-buffer update as plain fields: view bounds, step and scale
 * points, a frequency offset, a rendering-type code, display-mode flags and a frequency merge
 * object. Each member is a direct getter or setter with no validation, except setFileLoaded, which
 * links the file-loaded flag to the file-data-init flag. Object-typed setters keep the caller's
 * reference rather than a copy, so the caller and this holder share those objects. Nothing is
 * synchronized, so reads and writes from different threads need ordering from outside.
 */
package com.talnelia.ssa.lib.drawing.renderingBuffer;

import com.talnelia.ssa.lib.drawing.data.Margin;
import com.talnelia.ssa.lib.drawing.data.PointD;
import com.talnelia.ssa.lib.drawing.data.PointL;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;

public class RenderingBufferUpdateData {
    /**
     * Bit mask that is stored and returned as given; no bits are interpreted here.
     */
    private int _changedItemsMask;

    private Margin _absMargin;

    /**
     * Bounds of the view on each axis; nothing here checks that a min is below its max.
     */
    private long _minX;
    private long _maxX;
    private long _minY;
    private long _maxY;

    /**
     * Current step, scale factor, default step and default step count per axis; each is null until
     * set.
     */
    private PointL _step;
    private PointD _scaleFactor;
    private PointL _defaultStep;
    private PointD _defaultStepCount;

    private long _frequencyOffset;

    /**
     * Rendering type code, stored as an int with no range check.
     */
    private int _renderingType;
    private boolean _avg;
    private boolean _minHold;
    private boolean _maxHold;
    private boolean _spreadingPower;
    private boolean _needUpdateHorizontalStep;
    private boolean _needUpdateVerticalStep;
    private boolean _loadedFromFile;
    private boolean _fileDataInit;
    private boolean _peak;
    private boolean _signalTrack;
    private boolean _multiPeak;
    /**
     * Stored independently of _multiPeak; nothing ties the count to the flag or bounds it.
     */
    private int _multiPeakCount;

    private FrequencyMerge _frequencyMerge;

    public void setChangedItemsMask(int value)
    {
        _changedItemsMask = value;
    }
    public int getChangedItemsMask()
    {
        return _changedItemsMask;
    }

    public void setAbsMargin(Margin value)
    {
        _absMargin = value;
    }
    public Margin getAbsMargin()
    {
        return _absMargin;
    }

    public void setMinX(long value)
    {
        _minX = value;
    }
    public long getMinX()
    {
        return _minX;
    }
    public void setMinY(long value)
    {
        _minY = value;
    }
    public long getMinY()
    {
        return _minY;
    }
    public void setMaxX(long value)
    {
        _maxX = value;
    }
    public long getMaxX()
    {
        return _maxX;
    }
    public void setMaxY(long value)
    {
        _maxY = value;
    }
    public long getMaxY()
    {
        return _maxY;
    }

    public void setStep(PointL value)
    {
        _step = value;
    }
    public PointL getStep()
    {
        return _step;
    }

    public void setScaleFactor(PointD value)
    {
        _scaleFactor = value;
    }
    public PointD getScaleFactor()
    {
        return _scaleFactor;
    }

    public void setDefaultStep(PointL value)
    {
        _defaultStep = value;
    }
    public PointL getDefaultStep()
    {
        return _defaultStep;
    }

    public void setDefaultStepCount(PointD value)
    {
        _defaultStepCount = value;
    }
    public PointD getDefaultStepCount()
    {
        return _defaultStepCount;
    }

    public void setRenderingType(int value)
    {
        _renderingType = value;
    }
    public int getRenderingType()
    {
        return _renderingType;
    }

    public void setAVG(boolean value)
    {
        _avg = value;
    }
    public boolean getAVG()
    {
        return _avg;
    }

    public void setMinHold(boolean value)
    {
        _minHold = value;
    }
    public boolean getMinHold()
    {
        return _minHold;
    }

    public void setMaxHold(boolean value)
    {
        _maxHold = value;
    }
    public boolean getMaxHold()
    {
        return _maxHold;
    }

    public void setSpreadingPower(boolean value)
    {
        _spreadingPower = value;
    }
    public boolean getSpreadingPower()
    {
        return _spreadingPower;
    }

    public void setNeedUpdateHorizontalStep(boolean value)
    {
        _needUpdateHorizontalStep = value;
    }
    public boolean getNeedUpdateHorizontalStep()
    {
        return _needUpdateHorizontalStep;
    }

    public void setNeedUpdateVerticalStep(boolean value)
    {
        _needUpdateVerticalStep = value;
    }
    public boolean getNeedUpdateVerticalStep()
    {
        return _needUpdateVerticalStep;
    }

    /**
     * A change in the loaded state clears _fileDataInit, so the file data must be initialised
     * again; setting the same value leaves it alone. Example: with loaded false and init true,
     * setFileLoaded(true) makes init false, and a second setFileLoaded(true) keeps whatever init
     * then holds. Call setFileDataInit(true) after setFileLoaded, or the flag may be cleared.
     */
    public void setFileLoaded(boolean value)
    {
        if (_loadedFromFile != value)
        {
            _loadedFromFile = value;
            _fileDataInit = false;
        }
    }
    public boolean getFileLoaded()
    {
        return _loadedFromFile;
    }

    /**
     * Sets the init flag directly, with no check against the loaded state; a later change through
     * setFileLoaded resets it to false.
     */
    public void setFileDataInit(boolean value)
    {
        _fileDataInit = value;
    }
    public boolean getFileDataInit()
    {
        return _fileDataInit;
    }

    public void setFrequencyOffset(long value)
    {
        _frequencyOffset = value;
    }
    public long getFrequencyOffset()
    {
        return _frequencyOffset;
    }

    public void setPeak(boolean value)
    {
        _peak = value;
    }
    public boolean getPeak()
    {
        return _peak;
    }

    public void setSignalTrack(boolean value)
    {
        _signalTrack = value;
    }
    public boolean getSignalTrack()
    {
        return _signalTrack;
    }

    public void setMultiPeak(boolean value)
    {
        _multiPeak = value;
    }
    public boolean getMultiPeak()
    {
        return _multiPeak;
    }

    public void setMultiPeakCount(int value)
    {
        _multiPeakCount = value;
    }
    public int getMultiPeakCount()
    {
        return _multiPeakCount;
    }

    public FrequencyMerge getFrequencyMerge()
    {
        return _frequencyMerge;
    }

    public void setFrequencyMerge(FrequencyMerge value)
    {
        _frequencyMerge = value;
    }
}
