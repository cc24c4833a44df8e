/*
 * Reflection tracking mode with three calibrations, short, open and load, each backed by its own
 * frequency-keyed DataList. The lists exist only after setSettingsManager; until then
 * getNormalizedAmplitude returns the measured value unchanged. When normalized, the reference
 * level is the highest of the no-signal level and the short and open averages at the frequency;
 * the load average acts as a floor on the measured value, and the result is the difference plus
 * settings deltas. applyNormalizationData rebuilds the lists from stored metering values through
 * the base class stream begin and end calls.
 */
package com.talnelia.ssa.lib.managers.components.data;

import com.talnelia.ssa.lib.entries.MeteringData;
import com.talnelia.ssa.lib.entries.dataList.DataList;
import com.talnelia.ssa.lib.entries.dataList.DataListItem;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.components.data.enums.NormalizationType;

import java.util.ArrayList;

public class S11TrackingGeneratorMode extends TrackingGeneratorMode {
    public S11TrackingGeneratorMode(int maxMarkerCount) {
        super(maxMarkerCount);
    }

    /**
     * Null until setSettingsManager runs; each calling path checks this or goes through
     * getNormalizationDataList.
     */
    private DataList _shortNormalizationDataList;
    private DataList _openNormalizationDataList;
    private DataList _loadNormalizationDataList;

    @Override
    public void setSettingsManager(SettingsManager settingsManager) {
        super.setSettingsManager(settingsManager);

        // Fresh lists are built on every call, so attaching a settings manager again discards any
        // collected calibration data.
        _shortNormalizationDataList = new DataList();
        _openNormalizationDataList = new DataList();
        _loadNormalizationDataList = new DataList();

        initDataList(_shortNormalizationDataList);
        initDataList(_openNormalizationDataList);
        initDataList(_loadNormalizationDataList);
    }

    @Override
    void initNormalizations() {
        addNormalization(new Normalization(NormalizationType.ShortNormalization));
        addNormalization(new Normalization(NormalizationType.OpenNormalization));
        addNormalization(new Normalization(NormalizationType.LoadNormalization));
    }

    @Override
    DataList getNormalizationDataList(NormalizationType normalizationType) {
        DataList dataList = null;
        if (normalizationType == NormalizationType.ShortNormalization) {
            dataList = _shortNormalizationDataList;
        } else if (normalizationType == NormalizationType.OpenNormalization) {
            dataList = _openNormalizationDataList;
        } else if (normalizationType == NormalizationType.LoadNormalization) {
            dataList = _loadNormalizationDataList;
        }
        return dataList;
    }

    @Override
    public boolean isNormalized() {
        Normalization shortNormalization = getNormalization(NormalizationType.ShortNormalization);
        Normalization openNormalization = getNormalization(NormalizationType.OpenNormalization);
        // The load calibration alone does not count, because it only sets a floor and gives no
        // reference level; short or open must be finished.
        return shortNormalization.isNormalized() || openNormalization.isNormalized();
    }

    @Override
    public void copyCalibrations(S11TrackingGeneratorMode S11TrackingGeneratorMode) {
        // Each list copies from the matching list of the other mode, so both modes must already
        // have had setSettingsManager called, or the getter returns null.
        super.copyCalibrations(S11TrackingGeneratorMode);

        getNormalizationDataList(NormalizationType.ShortNormalization).copyData(S11TrackingGeneratorMode.getNormalizationDataList(NormalizationType.ShortNormalization));
        getNormalizationDataList(NormalizationType.OpenNormalization).copyData(S11TrackingGeneratorMode.getNormalizationDataList(NormalizationType.OpenNormalization));
        getNormalizationDataList(NormalizationType.LoadNormalization).copyData(S11TrackingGeneratorMode.getNormalizationDataList(NormalizationType.LoadNormalization));
    }

    @Override
    void onLoadNormalizationComplete() {
        super.onLoadNormalizationComplete();
    }

    @Override
    public long getNormalizedAmplitude(long frequency, long value) {
        // Before setSettingsManager the lists are null, and the raw value passes through.
        if (this._shortNormalizationDataList == null || this._openNormalizationDataList == null || this._loadNormalizationDataList == null) {
            return value;
        }

        if (!isNormalized()) {
            return value;
        }

        Normalization shortNormalization = getNormalization(NormalizationType.ShortNormalization);
        Normalization openNormalization = getNormalization(NormalizationType.OpenNormalization);
        Normalization loadNormalization = getNormalization(NormalizationType.LoadNormalization);

        // The reference starts at the no-signal level and can only go up: each finished short or
        // open calibration replaces it when its average is higher.
        long refNormalizationValue = _settingsManager.getNoSignalAmplitudeLevel();

        DataListItem dataListItem;
        // The measured value is the starting point; only a finished load calibration can raise it.
        long returnLostLongValue = value;

        if (shortNormalization.isNormalized()) {
            dataListItem = this._shortNormalizationDataList.getItem(frequency);
            // Items still holding exactly the no-signal level have no real data, so the walk moves
            // forward to the next higher-frequency item; if it runs off the end, the reference
            // keeps its value.
            while (dataListItem != null && dataListItem.getAVGAmplitude() == _settingsManager.getNoSignalAmplitudeLevel()) {
                dataListItem = dataListItem.next;
            }

            if (dataListItem != null) {
                refNormalizationValue = refNormalizationValue <= dataListItem.getAVGAmplitude() ? dataListItem.getAVGAmplitude() : refNormalizationValue;
            }
        }

        if (openNormalization.isNormalized()) {
            dataListItem = this._openNormalizationDataList.getItem(frequency);

            while (dataListItem != null && dataListItem.getAVGAmplitude() == _settingsManager.getNoSignalAmplitudeLevel()) {
                dataListItem = dataListItem.next;
            }

            if (dataListItem != null) {
                refNormalizationValue = refNormalizationValue <= dataListItem.getAVGAmplitude() ? dataListItem.getAVGAmplitude() : refNormalizationValue;
            }
        }

        if (loadNormalization.isNormalized()) {
            dataListItem = this._loadNormalizationDataList.getItem(frequency);

            while (dataListItem != null && dataListItem.getAVGAmplitude() == _settingsManager.getNoSignalAmplitudeLevel()) {
                dataListItem = dataListItem.next;
            }

            if (dataListItem != null) {
                // The measured value is lifted to the load average when it is lower, so nothing is
                // reported below the load level.
                returnLostLongValue = returnLostLongValue <= dataListItem.getAVGAmplitude() ? dataListItem.getAVGAmplitude() : returnLostLongValue;
            }
        }

        // Example: no-signal -1200, short average -100, open average -150, load average -3000,
        // value -2000, both deltas 0; the reference is max(-1200, -100, -150) = -100 and the value
        // stays -2000, giving -1900. The attenuation delta is subtracted here, while the S21 mode
        // adds it.
        return (returnLostLongValue - refNormalizationValue)
                + _settingsManager.getTrackingGeneratorNormalizedAmplitudeDelta()
                - _settingsManager.getAnalyzerAttenuationForNormalizedTrackingDelta();
    }

    @Override
    public void applyNormalizationData(ArrayList<MeteringData> meteringDataList) {
        // The base call happens before the empty check, so it runs even for a null or empty list.
        super.applyNormalizationData(meteringDataList);

        Normalization normalization;
        DataList dataList;

        if (meteringDataList == null || meteringDataList.isEmpty()) {
            return;
        }

        // Only the first item decides which calibrations reload: a nonzero stored value for a type
        // means data exists for it.
        boolean isShortNormalizationLost = meteringDataList.get(0).shortNormalization != 0;
        boolean isOpenNormalizationLost = meteringDataList.get(0).openNormalization != 0;
        boolean isLoadNormalizationLost = meteringDataList.get(0).loadNormalization != 0;

        for (NormalizationType type : NormalizationType.values()) {
            // Passes only for short, open or load, and only when that type's flag from the first
            // item is set.
            if ((type == NormalizationType.ShortNormalization || type == NormalizationType.OpenNormalization || type == NormalizationType.LoadNormalization) &&
                    !(type == NormalizationType.ShortNormalization && !isShortNormalizationLost) &&
                    !(type == NormalizationType.OpenNormalization && !isOpenNormalizationLost) &&
                    !(type == NormalizationType.LoadNormalization && !isLoadNormalizationLost)
            ) {
                normalization = getNormalization(type);
                dataList = getNormalizationDataList(type);

                if (normalization == null || dataList == null) {
                    continue;
                }

                // The start flag is set before the stream begins, so the base class sees a fresh
                // run of this calibration.
                normalization.setNeedStartNormalization(true);
                processMeteringStreamBegin(normalization);

                for (MeteringData meteringData : meteringDataList) {
                    if (type == NormalizationType.ShortNormalization) {
                        dataList.updateAmplitude(meteringData.frequency, meteringData.shortNormalization, false);
                    } else if (type == NormalizationType.OpenNormalization) {
                        dataList.updateAmplitude(meteringData.frequency, meteringData.openNormalization, false);
                    } else {
                        dataList.updateAmplitude(meteringData.frequency, meteringData.loadNormalization, false);
                    }
                }

                // The step is advanced up to its maximum so that the stream end sees a completed
                // calibration, as if every step had been measured.
                for (int i = 0; i < normalization.getNormalizationStepMaxCount(); i++) {
                    normalization.incNormalizationStep();
                }

                processMeteringStreamEnd(normalization);
            }
        }

        // Reached only for a non-empty list; the early return above leaves _lock as it was.
        _lock = false;
    }
}
