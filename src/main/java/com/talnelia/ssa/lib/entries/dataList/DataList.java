package com.talnelia.ssa.lib.entries.dataList;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Metering points linked in ascending frequency order, between a first item at frequency 0 and a last item at the
 * horizontal max limit plus the max frequency offset (moved up if a point comes above it); both stay at the no-signal
 * level. {@link #getItem(long)} gives the item at the frequency or, between points, the next one above it, and the
 * last item above all points, so it is never null.
 *
 * Each item keeps its last amplitude and the trace built from the updates since the trace started
 * ({@link #updateTraceParam(int, int, int)}):
 * - trace mode (data list type) -1: no trace, the trace values follow the amplitude;
 * - 0: average; 1: max hold; 2: min hold; 3: spreading power (min and max hold).
 * The trace counts the item's updates, at most traceMaxCount of them (-1: no limit). Tracing type 0 stops the trace
 * once that count is reached; any other tracing type goes on: max and min hold keep holding and the average weighs
 * each new update by 1 / traceMaxCount.
 *
 * A sweep ({@link #onMeteringStreamBegin()}) may come in several ascending passes (levels that interleave): at its end
 * ({@link #onMeteringStreamEnd()}) an item it did not measure again (the span or the steps changed) is dropped, unless
 * the sweep measured nothing in this list.
 */
public class DataList implements Serializable {

    private static final int NO_TRACE = -1;
    private static final int AVERAGE = 0;
    private static final int MAX_HOLD = 1;
    private static final int MIN_HOLD = 2;
    private static final int SPREADING_POWER = 3;

    private int _dataListType = NO_TRACE;
    private int _tracingType;
    private int _traceMaxCount = -1;

    private long _horizontalDivider;
    private long _horizontalMaxLimit;
    private long _maxFrequencyOffsetLongValue;
    private long _noSignalAmplitudeLevel;

    private final DataListItem _head;
    private final DataListItem _tail;
    // The items between the first and the last one, by frequency.
    private final TreeMap<Long, DataListItem> _items = new TreeMap<Long, DataListItem>();

    private long _sweep;
    // Whether the current sweep has put a point into the list.
    private boolean _sweepUpdated;

    public DataList() {
        _head = new DataListItem(0L, _noSignalAmplitudeLevel);
        _tail = new DataListItem(Long.MAX_VALUE, _noSignalAmplitudeLevel);
        relink();
    }

    public synchronized void setDataListType(int dataListType) {
        _dataListType = dataListType;
    }

    public synchronized void setHorizontalDivider(long horizontalDivider) {
        _horizontalDivider = horizontalDivider;
    }

    public synchronized void setHorizontalMaxLimit(long horizontalMaxLimit) {
        _horizontalMaxLimit = horizontalMaxLimit;
    }

    public synchronized void setNoSignalAmplitudeLevel(long noSignalAmplitudeLevel) {
        _noSignalAmplitudeLevel = noSignalAmplitudeLevel;
    }

    public synchronized void setMaxFrequencyOffsetLongValue(long maxFrequencyOffsetLongValue) {
        _maxFrequencyOffsetLongValue = maxFrequencyOffsetLongValue;
    }

    /**
     * Applies the span and the no-signal level set before and empties the list.
     */
    public synchronized void init() {
        setBoundary(_head, 0L);
        setBoundary(_tail, _horizontalMaxLimit > 0 ? _horizontalMaxLimit + _maxFrequencyOffsetLongValue : Long.MAX_VALUE);
        clear();
    }

    /**
     * Sets the trace mode, the tracing type and the count, and starts the trace anew.
     */
    public synchronized void updateTraceParam(int dataListType, int tracingType, int traceMaxCount) {
        _dataListType = dataListType;
        _tracingType = tracingType;
        _traceMaxCount = traceMaxCount;

        for (DataListItem item : _items.values()) {
            item.traceCount = 0;
        }
    }

    /**
     * Changes the count of a running trace without restarting it.
     */
    public synchronized void updateTraceMaxCountParam(int traceMaxCount) {
        _traceMaxCount = traceMaxCount;
    }

    public synchronized void clear() {
        _items.clear();
        relink();
    }

    public synchronized void onMeteringStreamBegin() {
        _sweep++;
        _sweepUpdated = false;
    }

    /**
     * Drops the items that the sweep did not measure.
     */
    public synchronized void onMeteringStreamEnd() {
        if (!_sweepUpdated) {
            return;
        }

        boolean dropped = _items.values().removeIf(item -> item.sweep != _sweep);
        if (dropped) {
            relink();
        }
    }

    /**
     * Puts the amplitude measured at the frequency into the list.
     *
     * @param skipTrace true to set only the item's amplitude and leave its trace values as they are
     */
    public synchronized void updateAmplitude(long frequency, long amplitude, boolean skipTrace) {
        DataListItem item = getSweepItem(frequency);
        if (item == null) {
            return;
        }

        item.amplitude = amplitude;
        item.sweep = _sweep;

        if (!skipTrace) {
            updateTrace(item, amplitude);
        }
    }

    /**
     * Sets an item's values as they are (a loaded trace).
     */
    public synchronized void setItemData(long frequency, long amplitude, long avgAmplitude, long minHoldAmplitude, long maxHoldAmplitude) {
        DataListItem item = getSweepItem(frequency);
        if (item == null) {
            return;
        }

        item.amplitude = amplitude;
        item.avgAmplitude = avgAmplitude;
        item.minHoldAmplitude = minHoldAmplitude;
        item.maxHoldAmplitude = maxHoldAmplitude;
        item.sweep = _sweep;
    }

    /**
     * @return the item at the frequency, or the next one above it (the last item beyond the measured points)
     */
    public synchronized DataListItem getItem(long frequency) {
        Map.Entry<Long, DataListItem> entry = _items.ceilingEntry(frequency);
        return entry != null ? entry.getValue() : _tail;
    }

    /**
     * @return whether the item was updated in the current sweep
     */
    public synchronized boolean isActualData(DataListItem item) {
        return item.sweep == _sweep && item != _head && item != _tail;
    }

    public synchronized void copyData(DataList src) {
        if (src == this) {
            return;
        }

        TreeMap<Long, DataListItem> items = new TreeMap<Long, DataListItem>();
        DataListItem head;
        DataListItem tail;
        synchronized (src) {
            _dataListType = src._dataListType;
            _tracingType = src._tracingType;
            _traceMaxCount = src._traceMaxCount;
            _horizontalDivider = src._horizontalDivider;
            _horizontalMaxLimit = src._horizontalMaxLimit;
            _maxFrequencyOffsetLongValue = src._maxFrequencyOffsetLongValue;
            _noSignalAmplitudeLevel = src._noSignalAmplitudeLevel;
            _sweep = src._sweep;
            head = src._head;
            tail = src._tail;
            for (DataListItem item : src._items.values()) {
                items.put(item.frequency, new DataListItem(item));
            }
        }

        setBoundary(_head, head.frequency);
        setBoundary(_tail, tail.frequency);
        _items.clear();
        _items.putAll(items);
        relink();
    }

    private void setBoundary(DataListItem item, long frequency) {
        item.frequency = frequency;
        item.amplitude = _noSignalAmplitudeLevel;
        item.avgAmplitude = _noSignalAmplitudeLevel;
        item.minHoldAmplitude = _noSignalAmplitudeLevel;
        item.maxHoldAmplitude = _noSignalAmplitudeLevel;
    }

    /**
     * Finds or inserts the item of the frequency.
     */
    private DataListItem getSweepItem(long frequency) {
        if (frequency <= _head.frequency || frequency == Long.MAX_VALUE) {
            return null;
        }
        if (frequency >= _tail.frequency) {
            _tail.frequency = frequency + 1;
        }
        _sweepUpdated = true;

        DataListItem item = getItem(frequency);
        if (item.frequency != frequency) {
            DataListItem newItem = new DataListItem(frequency, _noSignalAmplitudeLevel);
            newItem.prev = item.prev;
            newItem.next = item;
            item.prev.next = newItem;
            item.prev = newItem;
            _items.put(frequency, newItem);
            item = newItem;
        }

        return item;
    }

    private void updateTrace(DataListItem item, long amplitude) {
        if (_dataListType == NO_TRACE) {
            item.avgAmplitude = amplitude;
            item.minHoldAmplitude = amplitude;
            item.maxHoldAmplitude = amplitude;
            return;
        }

        boolean limited = _traceMaxCount != -1;
        if (_tracingType == 0 && limited && item.traceCount >= _traceMaxCount) {
            return;
        }

        item.traceCount++;
        boolean first = item.traceCount == 1;

        if (_dataListType == AVERAGE) {
            int weight = limited ? Math.min(item.traceCount, Math.max(_traceMaxCount, 1)) : item.traceCount;
            item.avgAmplitude = first ? amplitude : item.avgAmplitude + (amplitude - item.avgAmplitude) / weight;
        } else {
            item.avgAmplitude = amplitude;
        }

        if (_dataListType == MAX_HOLD || _dataListType == SPREADING_POWER) {
            item.maxHoldAmplitude = first ? amplitude : Math.max(item.maxHoldAmplitude, amplitude);
        } else {
            item.maxHoldAmplitude = amplitude;
        }

        if (_dataListType == MIN_HOLD || _dataListType == SPREADING_POWER) {
            item.minHoldAmplitude = first ? amplitude : Math.min(item.minHoldAmplitude, amplitude);
        } else {
            item.minHoldAmplitude = amplitude;
        }
    }

    private void relink() {
        DataListItem prev = _head;
        _head.prev = null;
        for (DataListItem item : _items.values()) {
            prev.next = item;
            item.prev = prev;
            prev = item;
        }
        prev.next = _tail;
        _tail.prev = prev;
        _tail.next = null;
    }
}
