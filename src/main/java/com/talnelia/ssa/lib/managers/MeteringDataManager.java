package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.drawing.data.GraphViewMeteringData;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.entries.dataList.DataList;
import com.talnelia.ssa.lib.entries.dataList.DataListItem;
import com.talnelia.ssa.lib.managers.components.TrackingSettings;
import com.talnelia.ssa.lib.managers.enums.MeteringDataListTypeEnum;
import com.talnelia.ssa.lib.utils.Util;

import java.util.ArrayList;

/**
 * The metering data behind the graph, ordered by frequency:
 * - the source list: the amplitudes as measured;
 * - the prepared list: the amplitudes as shown (normalized while a tracking generator is normalized) with the trace
 *   (average / max hold / min hold / spreading power), or the trace of a loaded file;
 * - the phantom list: the live amplitudes while a file is loaded;
 * - the calibration list: the average of the sweeps since a calibration step started.
 * Points come from the reader thread and snapshots are taken by the render thread, so every call holds one lock.
 */
public class MeteringDataManager {

    private static MeteringDataManager _instance;

    private final Object _lock = new Object();

    private final DataList _sourceDataList = new DataList();
    private final DataList _preparedDataList = new DataList();
    private final DataList _phantomDataList = new DataList();
    private final DataList _calibrationDataList = new DataList();

    private SettingsManager _settingsManager;
    private boolean _calibrationInProgress;
    private boolean _trackingGeneratorNormalizing;

    public static synchronized MeteringDataManager instance() {
        if (_instance == null) {
            _instance = new MeteringDataManager();
        }
        return _instance;
    }

    private MeteringDataManager() {
    }

    public void setSettingsManager(SettingsManager settingsManager) {
        synchronized (_lock) {
            _settingsManager = settingsManager;
            initDataLists();
        }
    }

    /**
     * A point of the live stream. While a file is loaded it goes to the phantom list only.
     */
    public void updateData(long frequency, long amplitude, boolean fileLoaded) {
        synchronized (_lock) {
            if (fileLoaded) {
                _phantomDataList.updateAmplitude(frequency, amplitude, true);
                return;
            }

            if (_calibrationInProgress) {
                _calibrationDataList.updateAmplitude(frequency, amplitude, false);
            }

            long shownAmplitude = amplitude;
            TrackingSettings trackingSettings = getTrackingSettings();
            if (trackingSettings != null) {
                if (_trackingGeneratorNormalizing) {
                    trackingSettings.updateNormalizationData(frequency, amplitude);
                }
                shownAmplitude = trackingSettings.getNormalizedAmplitude(frequency, amplitude);
            }

            _sourceDataList.updateAmplitude(frequency, amplitude, true);
            _preparedDataList.updateAmplitude(frequency, shownAmplitude, false);
        }
    }

    /**
     * A point of a loaded file, with its trace values.
     */
    public void updateData(long frequency, long amplitude, long avgAmplitude, long minHoldAmplitude, long maxHoldAmplitude) {
        synchronized (_lock) {
            _sourceDataList.updateAmplitude(frequency, amplitude, true);
            _preparedDataList.setItemData(frequency, amplitude, avgAmplitude, minHoldAmplitude, maxHoldAmplitude);
        }
    }

    public void onMeteringStreamBegin() {
        synchronized (_lock) {
            _sourceDataList.onMeteringStreamBegin();
            _preparedDataList.onMeteringStreamBegin();
            _phantomDataList.onMeteringStreamBegin();
            _calibrationDataList.onMeteringStreamBegin();
        }
    }

    /**
     * A sweep is complete: the points it no longer measures are dropped.
     */
    public void onMeteringStreamEnd() {
        synchronized (_lock) {
            _sourceDataList.onMeteringStreamEnd();
            _preparedDataList.onMeteringStreamEnd();
            _phantomDataList.onMeteringStreamEnd();
            _calibrationDataList.onMeteringStreamEnd();
        }
    }

    /**
     * Forgets the metering data (not the trace settings nor the calibration data).
     */
    public void clearData() {
        synchronized (_lock) {
            _sourceDataList.clear();
            _preparedDataList.clear();
            _phantomDataList.clear();
        }
    }

    /**
     * Takes the limits from the settings again and forgets the metering data.
     */
    public void clearDataList() {
        synchronized (_lock) {
            initDataLists();
        }
    }

    /**
     * Appends to {@code out} the points of the list type (PREPARED or PHANTOM) from start to stop, with the points
     * just below start and just above stop, for the lines to reach the edges. Each point carries the shown values,
     * the amplitude without normalization and the phantom amplitude at its frequency.
     *
     * @param index the caller's position in {@code out}; the points are always appended after those already there
     * @return the size of {@code out}
     */
    public int fillMeteringDataSnapshot(ArrayList<GraphViewMeteringData> out, int index, long startFrequency, long stopFrequency, int listType) {
        synchronized (_lock) {
            DataList dataList = listType == MeteringDataListTypeEnum.PHANTOM ? _phantomDataList : _preparedDataList;
            long noSignal = getNoSignalAmplitudeLevel();

            DataListItem item = dataList.getItem(startFrequency);
            if (item.prev != null && item.prev.prev != null && item.frequency != startFrequency) {
                item = item.prev;
            }

            while (item != null && item.next != null) {
                GraphViewMeteringData data = new GraphViewMeteringData();
                data.frequency = item.getFrequency();
                data.isActualData = dataList.isActualData(item);

                if (dataList == _phantomDataList) {
                    data.phantomAmplitude = item.getAmplitude();
                    setPreparedValues(data, noSignal);
                    data.amplitudeWithoutNormalization = data.amplitude;
                } else {
                    data.amplitude = item.getAmplitude();
                    data.avgAmplitude = item.getAVGAmplitude();
                    data.minHoldAmplitude = item.getMinHoldAmplitude();
                    data.maxHoldAmplitude = item.getMaxHoldAmplitude();
                    DataListItem sourceItem = _sourceDataList.getItem(item.frequency);
                    data.amplitudeWithoutNormalization = sourceItem.frequency == item.frequency ? sourceItem.getAmplitude() : data.amplitude;
                    data.phantomAmplitude = getAmplitude(_phantomDataList, item.frequency, noSignal);
                }
                out.add(data);

                if (item.frequency > stopFrequency) {
                    break;
                }
                item = item.next;
            }

            return out.size();
        }
    }

    /**
     * Sets the trace mode of the shown data; -1 stops the trace.
     */
    public void setDataListType(int dataListType) {
        synchronized (_lock) {
            _preparedDataList.setDataListType(dataListType);
        }
    }

    /**
     * Starts a trace: mode 0 average, 1 max hold, 2 min hold, 3 spreading power; tracing type 0 stops after
     * traceMaxCount sweeps (-1: unlimited).
     */
    public void updateTraceParam(int dataListType, int tracingType, int traceMaxCount) {
        synchronized (_lock) {
            _preparedDataList.updateTraceParam(dataListType, tracingType, traceMaxCount);
        }
    }

    public void updateTraceMaxCountParam(int traceMaxCount) {
        synchronized (_lock) {
            _preparedDataList.updateTraceMaxCountParam(traceMaxCount);
        }
    }

    public DataListItem getItem(long frequency) {
        synchronized (_lock) {
            return _preparedDataList.getItem(frequency);
        }
    }

    /**
     * Starts a calibration step: from now on the live points are averaged into the calibration list.
     */
    public void initTraceParamCalibrationDataList() {
        synchronized (_lock) {
            initDataList(_calibrationDataList);
            _calibrationDataList.updateTraceParam(0, 0, -1);
            _calibrationDataList.onMeteringStreamBegin();
            _calibrationInProgress = true;
        }
    }

    /**
     * @return the averaged amplitude of the calibration step at the frequency
     */
    public long getCalibrationData(long frequency) {
        synchronized (_lock) {
            return _calibrationDataList.getItem(frequency).getAVGAmplitude();
        }
    }

    public DataListItem getCalibrationItem(long frequency) {
        synchronized (_lock) {
            return _calibrationDataList.getItem(frequency);
        }
    }

    /**
     * Ends the calibration step and forgets its data.
     */
    public void clearCalibrationData() {
        synchronized (_lock) {
            _calibrationInProgress = false;
            _calibrationDataList.clear();
        }
    }

    /**
     * A tracking generator normalization started: its data starts empty and is fed with the live points.
     */
    public void startNormalizeTrackingGenerator() {
        synchronized (_lock) {
            TrackingSettings trackingSettings = getTrackingSettings();
            if (trackingSettings != null) {
                trackingSettings.clearNormalizationData();
            }
            _trackingGeneratorNormalizing = true;
        }
    }

    public void stopNormalizeTrackingGenerator() {
        synchronized (_lock) {
            _trackingGeneratorNormalizing = false;
        }
    }

    public void clearTrackingGeneratorNormalization() {
        synchronized (_lock) {
            _trackingGeneratorNormalizing = false;
            TrackingSettings trackingSettings = getTrackingSettings();
            if (trackingSettings != null) {
                trackingSettings.clearNormalizationData();
                trackingSettings.stopNormalizingProgress();
            }
        }
    }

    private void initDataLists() {
        initDataList(_sourceDataList);
        initDataList(_preparedDataList);
        initDataList(_phantomDataList);
        initDataList(_calibrationDataList);
    }

    private void initDataList(DataList dataList) {
        if (_settingsManager != null) {
            dataList.setHorizontalDivider(_settingsManager.getDivider(OrientationEnum.HORIZONTAL));
            dataList.setHorizontalMaxLimit(_settingsManager.getMaxLimit(OrientationEnum.HORIZONTAL, true));
            dataList.setNoSignalAmplitudeLevel(_settingsManager.getNoSignalAmplitudeLevel());
            dataList.setMaxFrequencyOffsetLongValue(_settingsManager.getMaxFrequencyOffsetLongValue());
        }
        dataList.init();
    }

    private TrackingSettings getTrackingSettings() {
        return _settingsManager != null ? _settingsManager.getTrackingSettings() : null;
    }

    private long getNoSignalAmplitudeLevel() {
        return _settingsManager != null ? _settingsManager.getNoSignalAmplitudeLevel() : 0L;
    }

    /** The shown values of the prepared list at the point's frequency, interpolated between its points. */
    private void setPreparedValues(GraphViewMeteringData data, long noSignal) {
        DataListItem next = _preparedDataList.getItem(data.frequency);
        DataListItem prev = next.frequency == data.frequency ? next : next.prev;
        if (prev == null || prev.prev == null || next.next == null) {
            data.amplitude = noSignal;
            data.avgAmplitude = noSignal;
            data.minHoldAmplitude = noSignal;
            data.maxHoldAmplitude = noSignal;
            return;
        }
        long f = data.frequency;
        data.amplitude = Util.interpolation(f, prev.frequency, prev.getAmplitude(), next.frequency, next.getAmplitude());
        data.avgAmplitude = Util.interpolation(f, prev.frequency, prev.getAVGAmplitude(), next.frequency, next.getAVGAmplitude());
        data.minHoldAmplitude = Util.interpolation(f, prev.frequency, prev.getMinHoldAmplitude(), next.frequency, next.getMinHoldAmplitude());
        data.maxHoldAmplitude = Util.interpolation(f, prev.frequency, prev.getMaxHoldAmplitude(), next.frequency, next.getMaxHoldAmplitude());
    }

    /** The amplitude of the list at the frequency, interpolated between its points; no signal outside them. */
    private static long getAmplitude(DataList dataList, long frequency, long noSignal) {
        DataListItem next = dataList.getItem(frequency);
        if (next.frequency == frequency && next.prev != null && next.next != null) {
            return next.getAmplitude();
        }
        DataListItem prev = next.prev;
        if (prev == null || prev.prev == null || next.next == null) {
            return noSignal;
        }
        return Util.interpolation(frequency, prev.frequency, prev.getAmplitude(), next.frequency, next.getAmplitude());
    }
}
