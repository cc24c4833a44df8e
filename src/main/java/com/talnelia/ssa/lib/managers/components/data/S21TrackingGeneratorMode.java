/*
 * Transmission tracking mode with a single S21 calibration list, created when the settings manager
 * is attached. A normalized amplitude is the measured value minus the stored level at that
 * frequency, plus two settings deltas; before calibration it is the raw value.
 * applyNormalizationData refills the list from each metering item's s21Normalization field when
 * the first item holds a nonzero value.
 */
package com.talnelia.ssa.lib.managers.components.data;

import com.talnelia.ssa.lib.entries.MeteringData;
import com.talnelia.ssa.lib.entries.dataList.DataList;
import com.talnelia.ssa.lib.entries.dataList.DataListItem;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.components.data.enums.NormalizationType;

import java.util.ArrayList;

public class S21TrackingGeneratorMode extends TrackingGeneratorMode {
    public S21TrackingGeneratorMode(int maxMarkerCount) {
        super(maxMarkerCount);
    }

    /**
     * Null until setSettingsManager, which getNormalizedAmplitude checks first.
     */
    private DataList _s21Normalization;

    @Override
    public void setSettingsManager(SettingsManager settingsManager) {
        super.setSettingsManager(settingsManager);

        _s21Normalization = new DataList();

        initDataList(_s21Normalization);
    }

    @Override
    void initNormalizations() {
        addNormalization(new Normalization(NormalizationType.S21Normalization));
    }

    /**
     * Any type other than S21Normalization yields null.
     */
    @Override
    DataList getNormalizationDataList(NormalizationType normalizationType) {
        DataList dataList = null;
        if (normalizationType == NormalizationType.S21Normalization) {
            dataList = _s21Normalization;
        }
        return dataList;
    }

    @Override
    public long getNormalizedAmplitude(long frequency, long value) {
        if (this._s21Normalization == null) {
            return value;
        }

        if (!isNormalized()) {
            return value;
        }

        DataListItem dataListItem = this._s21Normalization.getItem(frequency);

        // When the item still holds the no-signal level, the previous item's amplitude is used
        // instead, and the walk goes only one step back; the first item has no previous, so its
        // own value is used.
        long normalization = dataListItem.getAmplitude() != _settingsManager.getNoSignalAmplitudeLevel() || dataListItem.prev == null ?
                dataListItem.getAmplitude() : dataListItem.prev.getAmplitude();

        // Example: value -2000, stored -500, generator delta 30, attenuation delta 10 gives -1500
        // + 30 + 10 = -1460.
        return (value - normalization)
                + _settingsManager.getTrackingGeneratorNormalizedAmplitudeDelta()
                + _settingsManager.getAnalyzerAttenuationForNormalizedTrackingDelta();
    }

    @Override
    public void applyNormalizationData(ArrayList<MeteringData> meteringDataList){
        super.applyNormalizationData(meteringDataList);

        Normalization normalization;
        DataList dataList;

        if (meteringDataList == null || meteringDataList.isEmpty()) {
            return;
        }

        // A zero value in the first item means nothing is stored, and no reload happens.
        boolean isS21NormalizationLost = meteringDataList.get(0).s21Normalization != 0;

        for(NormalizationType type: NormalizationType.values()){
            if (type == NormalizationType.S21Normalization && isS21NormalizationLost) {
                normalization = getNormalization(type);
                dataList = getNormalizationDataList(type);

                if (normalization == null || dataList == null) {
                    continue;
                }

                normalization.setNeedStartNormalization(true);

                processMeteringStreamBegin(normalization);

                for (MeteringData meteringData: meteringDataList){
                    dataList.updateAmplitude(meteringData.frequency, meteringData.s21Normalization, false);
                }

                // The step is advanced to its maximum so that the stream end treats the
                // calibration as complete.
                for (int i = 0; i < normalization.getNormalizationStepMaxCount(); i++){
                    normalization.incNormalizationStep();
                }

                processMeteringStreamEnd(normalization);
            }
        }

        // Not reached for a null or empty list, which returns early.
        _lock = false;
    }
}
