/*
 * Holds the progress state of one calibration whose kind is fixed at construction: three flags for
 * whether it must start, is running, or has finished, plus a step counter and its maximum. Classes
 * in this package reset and advance the counter toward the maximum while data is collected.
 * copyCalibrations carries over only the three flags, so the step counter, its maximum and the
 * type stay with the receiving object. The class is Serializable, so all of these fields travel
 * with it.
 */
package com.talnelia.ssa.lib.managers.components.data;

import com.talnelia.ssa.lib.managers.components.data.enums.NormalizationType;

import java.io.Serializable;

public class Normalization implements Serializable {
    /**
     * With no argument the calibration kind defaults to S21Normalization.
     */
    public Normalization(){
        this._type = NormalizationType.S21Normalization;
    }

    public Normalization(NormalizationType type){
        this._type = type;
    }

    /**
     * Final, so the kind cannot change; other code looks normalizations up by this value.
     */
    private final NormalizationType _type;

    private boolean _needStartNormalization;
    private boolean _normalizationInProgress;
    private boolean _normalized;
    private int _normalizationStep;
    /**
     * Stays zero until set, and a loop bounded by it then runs no times.
     */
    private int _normalizationStepMaxCount;

    public NormalizationType getType() {
        return _type;
    }

    public void setNeedStartNormalization(boolean value) {
        this._needStartNormalization = value;
    }

    public boolean isNeedStartNormalization() {
        return this._needStartNormalization;
    }

    public void setNormalizationInProgress(boolean value) {
        this._normalizationInProgress = value;
    }

    public boolean isNormalizationInProgress() {
        return this._normalizationInProgress;
    }

    public void setNormalized(boolean value) {
        this._normalized = value;
    }

    public boolean isNormalized() {
        return this._normalized;
    }

    public void resetNormalizationStep() {
        this._normalizationStep = 0;
    }

    public void incNormalizationStep() {
        this._normalizationStep++;
    }

    public int getNormalizationStep() {
        return this._normalizationStep;
    }

    public void setNormalizationStepMaxCount(int value) {
        this._normalizationStepMaxCount = value;
    }

    public int getNormalizationStepMaxCount() {
        return this._normalizationStepMaxCount;
    }

    /**
     * Package-private; the step counter and its maximum are left unchanged, so a copied
     * calibration can report being normalized while its step is still zero.
     */
    void copyCalibrations(Normalization normalization){
        setNeedStartNormalization(normalization.isNeedStartNormalization());
        setNormalizationInProgress(normalization.isNormalizationInProgress());
        setNormalized(normalization.isNormalized());
    }
}
