/*
 * Extends the graph component with trace modes (average, max hold, min hold, spreading power) and
 * peak search (single or automatic peak, signal tracking, multi-peak) over the metering data.
 * Settings events reach it through two handlers, which set trace flags or trigger a peak update.
 * Each update then flows through the overridden steps in turn: the snapshot copies and consumes
 * the peak flags, completeUpdateData collects local maxima, applyNewValues swaps in marker
 * geometry, and updateView turns found peaks into markers. Bit 0x80 of the changed-items mask
 * gates all peak work. A small integer trace state, advanced once per metering stream, counts
 * trace levels and drives the info label and the service-button messages.
 */
package com.talnelia.ssa.lib.drawing.graphComponent;

import com.talnelia.ssa.lib.drawing.data.GraphViewMeteringData;
import com.talnelia.ssa.lib.drawing.data.Margin;
import com.talnelia.ssa.lib.drawing.data.Marker;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.drawing.graphComponent.managers.GraphViewPeakManager;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBuffer;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBufferUpdateData;
import com.talnelia.ssa.lib.entries.dataList.DataListItem;
import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import com.talnelia.ssa.lib.utils.Util;
import com.talnelia.ssa.lib.utils.comparators.GraphViewMeteringDataComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class TraceGraphComponent extends GraphComponent {

    /**
     * Message codes sent to the service handler to show or hide buttons, and to the info-label
     * handler to replace the label text.
     */
    public static final int NEED_SHOW_SERVICE_BUTTONS_MESSAGE = 10;
    public static final int NEED_HIDE_SERVICE_BUTTONS_MESSAGE = 11;
    public static final int NEED_HIDE_TRACE_SERVICE_BUTTONS_MESSAGE = 12;
    public static final int NEED_SHOW_STOP_BUTTONS_MESSAGE = 13;
    public static final int NEED_UPDATE_INFO_LABEL_MESSAGE = 14;
    /**
     * Bundle key under which showInfoLabels puts the label text.
     */
    public static final String LABEL = "Label";

    /**
     * Stays null until initGraphViewManagers runs, so updateGraphViewPeakManager checks it first.
     */
    private GraphViewPeakManager _graphViewPeakManager;

    /**
     * Only the start methods set these mode flags true, and only stopTrace clears them. If several
     * are set, average wins over max hold, then min hold, then spreading power, both in the state
     * machine and in the label.
     */
    private boolean _average;
    private boolean _maxHold;
    private boolean _minHold;
    private boolean _spreadingPower;
    /**
     * Values 1 to 5 as used by onTraceAndPeakMeteringStreamBegin: 1 waits to start, 2 counts
     * levels up to a limit, 3 counts without limit, 4 has reached the limit, 5 is stand-by. The
     * field defaults to 0, which the state machine ignores.
     */
    private int _traceState;

    private Handler _serviceHandler;
    private Handler _updateInfoLabelHandler;
    /**
     * Both hold the last label text built; a new text is sent only when it differs from them.
     */
    private String _infoLabelText;
    private String _lastInfoLabelText;

    TraceGraphComponent()
    {
        _average = false;
        _maxHold = false;
        _minHold = false;
        _spreadingPower = false;
    }

    @Override
    public void init(SettingsManager settingsManager, Handler graphHandler)
    {
        super.init(settingsManager, graphHandler);

        // The handlers are field initialisers, so they already exist when super.init has set
        // _settingsManager and they are registered here.
        _settingsManager.initTraceEventHandler(_traceEventHandler);
        _settingsManager.initPeakEventHandler(_peakEventHandler);
    }

    @Override
    public void initGraphViewManagers()
    {
        super.initGraphViewManagers();

        _graphViewPeakManager = new GraphViewPeakManager();
        // Passes null as the second argument and shares the superclass shapes renderer with the
        // peak manager.
        _graphViewPeakManager.init(_settingsManager, null, _glShapesRenderer);
    }

    @Override
    protected synchronized void setItemUpdated(int itemMask)
    {
        super.setItemUpdated(itemMask);

        // Metering-data changes (0x20) add the peak-search bit 0x80 only while a single or
        // automatic peak mode is active. Without that bit, completeUpdateData, applyNewValues and
        // updateView skip all peak work.
        if ((itemMask & 0x20) != 0 && isPeak())
            _changedItemsMask |= 0x80;
    }

    @Override
    protected void completeUpdateData(RenderingBuffer buffer)
    {
        super.completeUpdateData(buffer);

        RenderingBufferUpdateData updateData = buffer.getUpdateData();
        int changedItemsMask = updateData.getChangedItemsMask();

        if ((changedItemsMask & 0x80) != 0)
        {
            // The update range is kept in virtual units; it is turned into real frequencies so it
            // can be compared with data1.frequency.
            long minX = Util.virtualFrequencyToReal(buffer, updateData.getMinX());
            long maxX = Util.virtualFrequencyToReal(buffer, updateData.getMaxX());

            int currentIndex = 0;

            ArrayList<GraphViewMeteringData> meteringData = buffer.getMeteringData();
            ArrayList<GraphViewMeteringData> meteringDataExtremums = buffer.getMeteringDataExtremums();
            // Only interior points are tested because each needs a neighbour on both sides. With
            // fewer than three points the loop never runs and the extremum count becomes 0.
            int meteringDataCount = buffer.getMeteringData().size();

            for (int i = 1; i < meteringDataCount - 1; i++)
            {
                GraphViewMeteringData data0 = meteringData.get(i - 1);
                GraphViewMeteringData data1 = meteringData.get(i);
                GraphViewMeteringData data2 = meteringData.get(i + 1);

                long amplitude0 = data0.amplitude;
                long amplitude1 = data1.amplitude;
                long amplitude2 = data2.amplitude;

                // Picks which amplitude series to compare. The average series replaces the plain
                // one, and a min-hold, max-hold or spreading-power choice then overrides both. A
                // loaded file selects by trace type 1 to 4 instead of the live settings.
                if (_settingsManager.getAverage() || (_settingsManager.getFileLoaded() && _settingsManager.getFileTraceType() == 1))
                {
                    amplitude0 = data0.avgAmplitude;
                    amplitude1 = data1.avgAmplitude;
                    amplitude2 = data2.avgAmplitude;
                }

                if (_settingsManager.getMinHold() || (_settingsManager.getFileLoaded() && _settingsManager.getFileTraceType() == 2)) {
                    amplitude0 = data0.minHoldAmplitude;
                    amplitude1 = data1.minHoldAmplitude;
                    amplitude2 = data2.minHoldAmplitude;
                }
                else if (_settingsManager.getMaxHold() || (_settingsManager.getFileLoaded() && _settingsManager.getFileTraceType() == 3)) {
                    amplitude0 = data0.maxHoldAmplitude;
                    amplitude1 = data1.maxHoldAmplitude;
                    amplitude2 = data2.maxHoldAmplitude;
                } else if (_settingsManager.getSpreadingPower() || (_settingsManager.getFileLoaded() && _settingsManager.getFileTraceType() == 4))
                {
                    amplitude0 = data0.maxHoldAmplitude;
                    amplitude1 = data1.maxHoldAmplitude;
                    amplitude2 = data2.maxHoldAmplitude;
                }

                // local maximum inside the visible frequency range
                if (data1.frequency > minX && data1.frequency < maxX &&
                        ((amplitude0 < amplitude1 && amplitude1 > amplitude2)
                                || (amplitude0 == amplitude1 && amplitude1 > amplitude2)
                                || (amplitude0 < amplitude1 && amplitude1 == amplitude2)))
                {
                    // Reuses preallocated entries of the extremum list instead of adding new ones,
                    // so that list must hold at least as many entries as there are maxima. The
                    // copy takes every amplitude series, not only the one compared.
                    GraphViewMeteringData data = meteringDataExtremums.get(currentIndex++);

                    data.frequency = data1.frequency;
                    data.amplitude = data1.amplitude;
                    data.avgAmplitude = data1.avgAmplitude;
                    data.minHoldAmplitude = data1.minHoldAmplitude;
                    data.maxHoldAmplitude = data1.maxHoldAmplitude;
                }
            }

            // Entries past this count may still hold values from an earlier search; readers must
            // honour the count instead of the list size.
            buffer.setMeteringDataExtremumsCount(currentIndex);
        }
    }

    @Override
    protected RenderingBufferUpdateData getRenderingBufferUpdateDataSnapshot()
    {
        RenderingBufferUpdateData result = super.getRenderingBufferUpdateDataSnapshot();

        // In stand-by (trace state 5) the live trace flags go out false, so the buffer shows no
        // trace while it is paused.
        if (!_settingsManager.getFileLoaded())
        {
            result.setAVG(_settingsManager.getAverage() && getTraceState() != 5);
            result.setMinHold(_settingsManager.getMinHold() && getTraceState() != 5);
            result.setMaxHold(_settingsManager.getMaxHold() && getTraceState() != 5);
            result.setSpreadingPower(_settingsManager.getSpreadingPower() && getTraceState() != 5);
        }
        else
        {
            int fileTraceType = _settingsManager.getFileTraceType();

            result.setAVG(fileTraceType == 1);
            result.setMinHold(fileTraceType == 2);
            result.setMaxHold(fileTraceType == 3);
            result.setSpreadingPower(fileTraceType == 4);
        }

        result.setFileLoaded(_settingsManager.getFileLoaded());

        // Peak flags default to false so that a snapshot without the 0x80 bit never triggers
        // marker updates.
        result.setPeak(false);
        result.setSignalTrack(false);
        result.setMultiPeak(false);

        // a single search is spent only by the snapshot that searches the peaks
        if ((result.getChangedItemsMask() & 0x80) == 0)
            return result;

        // The single flag is cleared here, so a one-shot request is used by exactly one snapshot.
        // Auto flags stay set and request a search on every peak snapshot.
        if (_settingsManager.getSinglePeak() || _settingsManager.getAutoPeak())
        {
            _settingsManager.setSinglePeak(false);
            result.setPeak(true);
        }
        if (_settingsManager.getSingleSignalTrack() || _settingsManager.getAutoSignalTrack())
        {
            _settingsManager.setSingleSignalTrack(false);
            result.setSignalTrack(true);
        }
        if (_settingsManager.getSingleMultiPeak() || _settingsManager.getAutoMultiPeak())
        {
            _settingsManager.setSingleMultiPeak(false);
            result.setMultiPeak(true);
            // The multi-peak count is taken with the flag, so a later settings change does not
            // alter this buffer's search.
            result.setMultiPeakCount(_settingsManager.getMultiPeakNumber());
        }

        return result;
    }

    @Override
    protected void applyNewValues(RenderingBuffer buffer)
    {
        super.applyNewValues(buffer);

        int changedItemsMask = buffer.getUpdateData().getChangedItemsMask();

        // The marker geometry and label fields are swapped under the same lock that guards the
        // new-value fields. They change only on peak updates, so other frames keep the last
        // markers.
        synchronized (_updateNewValueLock)
        {
            if ((changedItemsMask & 0x80) != 0)
            {
                _markersPolygonLine = _markersPolygonLineNewValue;
                _markersCanvasPolygonLine = _markersCanvasPolygonLineNewValue;
                _markersTableCanvasPolygonLine = _markersTableCanvasPolygonLineNewValue;
                _markersLabelInfo = _markersLabelInfoNewValue;
                _markersTableLabelInfo = _markersTableLabelInfoNewValue;
            }
        }
    }

    @Override
    protected void updateView(RenderingBuffer buffer)
    {
        super.updateView(buffer);

        RenderingBufferUpdateData updateData = buffer.getUpdateData();
        int changedItemsMask = updateData.getChangedItemsMask();

        if ((changedItemsMask & 0x80) != 0)
        {
            // Peaks are found and written into the markers before the markers manager runs, so it
            // draws the new marker positions.
            updateGraphViewPeakManager(buffer);
            updateGraphViewMarkersManager(buffer);
        }
    }

    private void updateGraphViewPeakManager(RenderingBuffer buffer)
    {
        if (_graphViewPeakManager == null)
            return;

        // update -> search peak and set result into manager..
        _graphViewPeakManager.update(buffer);
        ArrayList<GraphViewMeteringData> peaks = buffer.getPeaks();
        updatePeaks(buffer, peaks);
    }

    private void updatePeaks(RenderingBuffer buffer, ArrayList<GraphViewMeteringData> peaks)
    {
        // The flags come from the buffer's snapshot, not from the current settings, so every
        // action matches the request that started this update.
        RenderingBufferUpdateData updateData = buffer.getUpdateData();
        if (updateData.getPeak())
            updatePeak(peaks);
        if (updateData.getSignalTrack())
            updateSignalTrack(peaks);
        if (updateData.getMultiPeak())
            updateMultiPeak(peaks);
    }

    private void updatePeak(ArrayList<GraphViewMeteringData> peaks)
    {
        // An empty peak list leaves the existing markers as they are.
        if (peaks.size() <= 0)
            return;

        int peakCount = 1;

        FrequencyMerge frequencyMerge = _settingsManager.getActiveFrequencyMerge();
        // In split view over a frequency merge, one peak is taken per merge range. For example,
        // three ranges give three markers.
        if (frequencyMerge != null && frequencyMerge.ranges != null && _settingsManager.getFrequencyMergesSplitView())
            peakCount = frequencyMerge.ranges.size();

        ArrayList<Marker> markers = _settingsManager.getMarkers();

        // A count mismatch clears all markers, and they are then rebuilt one by one. When the
        // count already matches, each existing marker is moved to its peak in order.
        if (markers.size() != peakCount)
            _settingsManager.clearMarkers();

        for (int i = 0; i < peakCount; i++) {
            GraphViewMeteringData peakItem = peaks.get(i);
            if (peakItem == null)
                continue;

            synchronized (_markersLock) {
                Marker peakMarker;

                if (markers.size() == peakCount) {
                    peakMarker = markers.get(i);
                    peakMarker.setFrequency(peakItem.frequency);
                } else {
                    peakMarker = new Marker();
                    peakMarker.setFrequency(peakItem.frequency);
                    // The second argument is true for a one-shot peak and false while auto peak is
                    // on.
                    _settingsManager.addMarker(peakMarker, !_settingsManager.getAutoPeak());
                }
            }
        }
    }

    private void updateSignalTrack(ArrayList<GraphViewMeteringData> peaks)
    {
        if (peaks.size() <= 0)
            return;

        GraphViewMeteringData peakItem = peaks.get(0);
        if (peakItem == null)
            return;

        // The peak frequency is divided by the horizontal divider to get the center value. For
        // example, 100000000 with a divider of 1000000 sets a center of 100.0.
        _settingsManager.setCenter((double)peakItem.frequency / (double)_settingsManager.getDivider(OrientationEnum.HORIZONTAL));
    }

    private void updateMultiPeak(ArrayList<GraphViewMeteringData> peaks)
    {
        int multiPeakNumber = _settingsManager.getMultiPeakNumber();

        // Sorts the shared peak list in place with the comparator, before the first peakCount
        // entries are taken.
        Collections.sort(peaks, new GraphViewMeteringDataComparator());

        int peakCount = multiPeakNumber;

        FrequencyMerge frequencyMerge = _settingsManager.getActiveFrequencyMerge();
        // Split view asks for multiPeakNumber peaks per range. For example, three ranges and a
        // number of 2 give six markers.
        if (frequencyMerge != null && frequencyMerge.ranges != null && _settingsManager.getFrequencyMergesSplitView())
            peakCount = frequencyMerge.ranges.size() * multiPeakNumber;

        // With too few peaks the markers are left as they are, instead of being shown partly
        // updated.
        if (peaks.size() < peakCount)
            return;

        // Unlike updatePeak, the whole clear, add and sort sequence runs under one lock hold, so
        // no reader sees a half-built marker list.
        synchronized (_markersLock)
        {
            ArrayList<Marker> markers = _settingsManager.getMarkers();

            if (markers.size() != peakCount)
                _settingsManager.clearMarkers();

            for (int i = 0; i < peakCount; i++)
            {
                GraphViewMeteringData peakItem = peaks.get(i);
                if (peakItem == null)
                    continue;

                Marker peakMarker;

                if (markers.size() == peakCount)
                {
                    peakMarker = markers.get(i);
                    peakMarker.setFrequency(peakItem.frequency);
                }
                else
                {
                    peakMarker = new Marker();
                    peakMarker.setFrequency(peakItem.frequency);
                    _settingsManager.addMarker(peakMarker, false);
                }
            }

            // Markers are added in the comparator's order and then re-sorted by the settings
            // manager's own rule.
            _settingsManager.sortMarkers();
        }
    }

    /**
     * Forces a redraw with a peak search, used after peak settings change and after stopAction.
     */
    private void updatePeaks()
    {
        // the peaks are searched in the metering data this update reads (0x20), not in what its buffer held before
        setItemUpdated(32 | 128);
        // 32 | 128 is 160, the metering-data bit plus the peak bit. It is passed directly, so the
        // peak bit is set even when isPeak() is false, for example after stopAction has switched
        // every auto mode off.
        updateView();
    }

    @Override
    protected void sendMinChangedMessage(int orientation)
    {
        super.sendMinChangedMessage(orientation);
        // A changed axis minimum makes the collected trace levels stale, so an active trace goes
        // back to state 1 and restarts at level 0.
        restartTracing();
    }

    private boolean isPeak()
    {
        return isSinglePeak() || isAutoPeak();
    }

    private boolean isSinglePeak()
    {
        return _settingsManager.getSinglePeak() || _settingsManager.getSingleSignalTrack() || _settingsManager.getSingleMultiPeak();
    }

    private boolean isAutoPeak()
    {
        return _settingsManager.getAutoPeak() || _settingsManager.getAutoSignalTrack() || _settingsManager.getAutoMultiPeak();
    }

    private void setDataListType(int dataListType)
    {
        // Skipped while a file is loaded, so the file's own data list type is kept.
        if (_meteringDataManager == null || _settingsManager.getFileLoaded())
            return;

        _meteringDataManager.setDataListType(dataListType);
    }

    private void updateTraceParam(final int dataListType, final int tracingType, final int traceMaxCount)
    {
        if (_meteringDataManager == null)
            return;

        _meteringDataManager.updateTraceParam(dataListType, tracingType, traceMaxCount);
    }

    private void updateTraceMaxCountParam(final int traceMaxCount)
    {
        if (_meteringDataManager == null)
            return;

        _meteringDataManager.updateTraceMaxCountParam(traceMaxCount);
    }

    /**
     * Returns null before the metering data manager exists.
     */
    DataListItem getItem(final long frequency)
    {
        if (_meteringDataManager == null)
            return null;
        return _meteringDataManager.getItem(frequency);
    }

    public void clearData()
    {
        if (_meteringDataManager == null)
            return;
        _meteringDataManager.clearData();
    }

    private void setTraceState(final int traceState)
    {
        _traceState = traceState;
    }

    int getTraceState()
    {
        return _traceState;
    }

    private final Handler _traceEventHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Codes 1 to 4 first unfreeze the signal, then set one mode flag and trace state 1.
            // The other mode flags are left unchanged. Codes 5 and 6 share the max-count handling.
            // Returning true marks every message as handled, including unknown codes.
            switch (message.what) {
                case 0:
                    stopTrace();
                    break;

                case 1:
                    stopSignalFreeze();
                    startAverageTrace();
                    break;

                case 2:
                    stopSignalFreeze();
                    startMaxHoldTrace();
                    break;

                case 3:
                    stopSignalFreeze();
                    startMinHoldTrace();
                    break;

                case 4:
                    stopSignalFreeze();
                    startSpreadingPowerTrace();
                    break;

                case 5:
                    onTraceMaxCountChanged();
                    break;

                case 6:
                    onTraceMaxCountChanged();
                    break;

                case 7:
                    onTracingTypeChanged();
                    break;

                default:
                    break;
            }
            return true;
        }
    });

    private void stopSignalFreeze()
    {
        _settingsManager.setSignalFrozen(false);
        sendNeedHideTraceButtonMessage();
    }

    private void stopTrace()
    {
        _average = false;
        _maxHold = false;
        _minHold = false;
        _spreadingPower = false;

        // -1 is passed as the data list type when tracing stops. The trace state is left
        // unchanged; the next start sets it to 1.
        setDataListType(-1);
        sendNeedHideServiceButtonsMessage();
    }

    private void startAverageTrace()
    {
        _average = true;
        setTraceState(1);
    }

    private void startMaxHoldTrace()
    {
        _maxHold = true;
        setTraceState(1);
    }

    private void startMinHoldTrace()
    {
        _minHold = true;
        setTraceState(1);
    }

    private void startSpreadingPowerTrace()
    {
        _spreadingPower = true;
        setTraceState(1);
    }

    @Override
    protected void onMeteringStreamBegin()
    {
        super.onMeteringStreamBegin();

        // The trace state machine advances once per metering stream, and only while a trace mode
        // is on. Labels are refreshed for tracing or peak modes so the level counter stays
        // current.
        if (isTracing())
            onTraceAndPeakMeteringStreamBegin();

        if (isTracing() || isPeak())
            showInfoLabels();
    }

    private void onTraceAndPeakMeteringStreamBegin()
    {
        int traceState = getTraceState();

        // Worked trace with max count 3 and tracing type 0. The first stream, in state 1, resets
        // the level to 0 and moves to state 2. The next three streams raise the level to 1, 2 and
        // 3. The fifth stream sees 3 >= 3 and moves to state 4, where later streams do nothing.
        // States 4 and 5 fall to the default branch.
        switch (traceState) {
            case 1:
            {
                _settingsManager.setTracingLevel(0);

                int traceMaxCount = _settingsManager.getTraceMaxCount();
                int traceType = _settingsManager.getTracingType();

                // The data list types 0 to 3 passed here follow the same mode priority as the
                // isTracing flags.
                if (_average)
                    updateTraceParam(0, traceType, traceMaxCount);
                else if (_maxHold)
                    updateTraceParam(1, traceType, traceMaxCount);
                else if (_minHold)
                    updateTraceParam(2, traceType, traceMaxCount);
                else if (_spreadingPower)
                    updateTraceParam(3, traceType, traceMaxCount);

                sendNeedShowServiceButtonsMessage();

                setTraceState(2);
            }
            break;

            case 2:
                // With any tracing type other than 0, state 2 neither counts nor ends; it stays in
                // state 2.
                if (_settingsManager.getTracingType() == 0)
                {
                    int traceLevel = _settingsManager.getTracingLevel();
                    int traceLevelMax = _settingsManager.getTraceMaxCount();

                    // -1 means an unlimited trace count
                    if (traceLevelMax != -1 && traceLevel >= traceLevelMax)
                    {
                        setTraceState(4);
                        return;
                    }

                    // An unlimited count moves to state 3, which increments on every stream
                    // without checking a limit.
                    if (traceLevelMax == -1)
                        setTraceState(3);

                    _settingsManager.incTracingLevel();
                }
                break;

            case 3:
                _settingsManager.incTracingLevel();
                break;

            default:
                break;
        }
    }

    private final Handler _peakEventHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Messages 0 to 2 all refresh the label and buttons and then force a peak update. Auto
            // modes get the stop button; a single request hides the service buttons instead.
            switch (message.what) {
                case 0:
                case 1:
                case 2:
                    showInfoLabels();
                    if (isAutoPeak())
                        sendNeedShowStopButtonMessage();
                    else
                        sendNeedHideServiceButtonsMessage();
                    updatePeaks();
                    break;

                default:
                    break;
            }
            return true;
        }
    });

    private void showInfoLabels()
    {
        String frozenLabelText = getFrozenLabel();
        String peakLabelText = getPeakLabel();
        String traceLabelText = getTraceLabel();
        String trackingText = getTrackingLabel();

        // Non-empty parts are joined with ", " and followed by " ...". For example, a frozen part
        // and a peaking part give "frozen, peaking ..." in their localized texts. With no parts
        // the result is the empty string, and it is still sent if it differs from the previous
        // text.
        StringBuilder stringBuilder = new StringBuilder();

        appendString(stringBuilder, frozenLabelText);
        appendString(stringBuilder, peakLabelText);
        appendString(stringBuilder, traceLabelText);
        appendString(stringBuilder, trackingText);

        if (stringBuilder.length() != 0)
            stringBuilder.append(" ...");

        String labelText = stringBuilder.toString();

        if (_lastInfoLabelText != null && _lastInfoLabelText.contentEquals(labelText))
            return;

        _lastInfoLabelText = labelText;

        if (_infoLabelText != null && _infoLabelText.contentEquals(labelText))
            return;

        _infoLabelText = labelText;

        if (_updateInfoLabelHandler != null)
        {
            // The message is obtained from the service handler but is delivered to the info-label
            // handler.
            Message message = _serviceHandler.obtainMessage(NEED_UPDATE_INFO_LABEL_MESSAGE);
            Bundle bundle = new Bundle();
            bundle.putString(LABEL, _infoLabelText);
            message.setData(bundle);
            _updateInfoLabelHandler.sendMessage(message);
        }
    }

    private String getFrozenLabel()
    {
        if (_settingsManager != null && _settingsManager.getSignalFrozen())
            return StringManager.instance().getString("frozen_info_label");

        return "";
    }

    private String getPeakLabel()
    {
        if (_settingsManager == null)
            return "";

        StringBuilder stringBuilder = new StringBuilder();

        if (_settingsManager.getAutoPeak())
            appendString(stringBuilder, StringManager.instance().getString("peaking_info_label"));

        if (_settingsManager.getAutoSignalTrack())
            appendString(stringBuilder, StringManager.instance().getString("signal_tracking_info_label"));

        // The localized format string takes the multi-peak number as its only argument.
        if (_settingsManager.getAutoMultiPeak())
            appendString(
                stringBuilder,
                String.format(
                    StringManager.instance().getString("multi_peaking_info_label"),
                    _settingsManager.getMultiPeakNumber()
                )
            );

        return stringBuilder.toString();
    }

    private String getTraceLabel()
    {
        if (_settingsManager == null)
            return "";

        StringBuilder stringBuilder = new StringBuilder();
        if (isTracing())
        {
            int count;
            int maxCount;

            // The label names the mode with the highest priority, and count and maxCount come from
            // that mode's own settings pair.
            if (_average) {
                appendString(stringBuilder, StringManager.instance().getString("average_info_label"));
                count = _settingsManager.getAverageCount();
                maxCount = _settingsManager.getAverageMaxCount();
            } else if (_maxHold) {
                appendString(stringBuilder, StringManager.instance().getString("max_hold_info_label"));
                count = _settingsManager.getMaxHoldCount();
                maxCount = _settingsManager.getMaxHoldMaxCount();
            } else if (_minHold) {
                appendString(stringBuilder, StringManager.instance().getString("min_hold_info_label"));
                count = _settingsManager.getMinHoldCount();
                maxCount = _settingsManager.getMinHoldMaxCount();
            } else {
                appendString(stringBuilder, StringManager.instance().getString("spreading_power_info_label"));
                count = _settingsManager.getSpreadingPowerCount();
                maxCount = _settingsManager.getSpreadingPowerMaxCount();
            }

            // Tracing type 0 shows the current level against count while the trace is running:
            // always for average, and for the other modes only while count differs from maxCount.
            // Stand-by shows level 0, and a negative level is clamped to 0.
            if (_settingsManager.getTracingType() == 0 &&
                (count != maxCount || _average))
            {
                stringBuilder.append(" ");

                int traceState = getTraceState();
                if (traceState == 5)
                    stringBuilder.append(
                        String.format(
                            StringManager.instance().getString("current_level_info_label"),
                            0,
                            count
                        )
                    );
                else
                    stringBuilder.append(
                        String.format(
                            StringManager.instance().getString("current_level_info_label"),
                            _settingsManager.getTracingLevel() >= 0 ? _settingsManager.getTracingLevel() : 0,
                            count
                        )
                    );
            } else
            {
                // Otherwise the max-level text is shown with count, either in average mode or when
                // the trace count is limited (not -1).
                if (_settingsManager.getAverage() || _settingsManager.getTraceMaxCount() != -1) {
                    stringBuilder.append(" ");
                    stringBuilder.append(
                        String.format(
                            StringManager.instance().getString("max_level_info_label"),
                            count
                        )
                    );
                }
            }
        }

        return stringBuilder.toString();
    }

    private String getTrackingLabel()
    {
        if (_settingsManager == null)
            return "";

        // Normalization takes precedence over any running measurement. Within a measurement, S21
        // is checked before S11 and S11 before SWR, and the first match is returned.
        if (_settingsManager.getTrackingSettings().isTrackingMeasurementInProcess())
        {
            if (_settingsManager.getTrackingSettings().isNormalizingInProgress())
                return StringManager.instance().getString("normalization_process_info_label");

            if (!_settingsManager.getTrackingSettings().isTrackingGeneratorModeNormalized())
            {
                if (_settingsManager.getTrackingSettings().isS21MeasurementInProcess())
                    return StringManager.instance().getString("s21_measurement_info_label");

                if (_settingsManager.getTrackingSettings().isS11MeasurementInProcess())
                    return StringManager.instance().getString("s11_measurement_info_label");

                if (_settingsManager.getTrackingSettings().isSwrMeasurementInProcess())
                    return StringManager.instance().getString("swr_measurement_info_label");
            }
            else
            {
                if (_settingsManager.getTrackingSettings().isS21MeasurementInProcess())
                    return StringManager.instance().getString("s21_measurement_normalized_info_label");

                if (_settingsManager.getTrackingSettings().isS11MeasurementInProcess())
                    return StringManager.instance().getString("s11_measurement_normalized_info_label");

                if (_settingsManager.getTrackingSettings().isSwrMeasurementInProcess())
                    return StringManager.instance().getString("swr_measurement_normalized_info_label");
            }
        }

        return "";
    }

    private void appendString(StringBuilder stringBuilder, String stringValue)
    {
        // Empty parts are dropped so that no stray ", " separator appears.
        if (stringValue.equals(""))
            return;

        if (stringBuilder.length() != 0)
            stringBuilder.append(", ");

        stringBuilder.append(stringValue);
    }

    boolean isTracing()
    {
        // Reads only this component's own flags, not the settings manager's trace flags.
        return _average || _maxHold || _minHold || _spreadingPower;
    }

    private void onTracingTypeChanged()
    {
        if (!isTracing())
            return;

        restartTracing();
    }

    private void onTraceMaxCountChanged()
    {
        if (!isTracing())
            return;

        final int traceState = getTraceState();
        final int currentTraceLevel = _settingsManager.getTracingLevel();
        final int traceMaxCount = _settingsManager.getTraceMaxCount();

        // A level equal to the new maximum ends the trace (state 4). A level above it restarts
        // from state 1, for example a new maximum of -1 (unlimited) with any level of 0 or more. A
        // level below it pushes the new maximum, and the trace keeps counting when already in
        // state 2, for example level 2 with a new maximum of 10.
        if (currentTraceLevel == traceMaxCount)
            setTraceState(4);
        else if (currentTraceLevel > traceMaxCount) {

            if (traceState != 2)
                setTraceState(1);
            else
                restartTracing();
        } else {

            updateTraceMaxCountParam(traceMaxCount);

            if (traceState != 2)
                restartTracing();
        }
    }

    void standByTracing()
    {
        // State 5 stops the state machine, turns off the trace flags in later snapshots, and makes
        // the label show level 0.
        setTraceState(5);
        setDataListType(-1);
        showInfoLabels();
    }

    public void restartTracing()
    {
        // Only an active trace is restarted; with no mode flag set the state is left unchanged.
        if (isTracing())
            setTraceState(1);
    }

    /**
     * Until this is called, every button and label message is silently skipped.
     */
    public void initServiceHandler(Handler serviceHandler, Handler updateInfoLabelHandler)
    {
        _serviceHandler = serviceHandler;
        _updateInfoLabelHandler = updateInfoLabelHandler;
    }

    void sendNeedHideServiceButtonsMessage()
    {
        if (_serviceHandler == null)
            return;

        Message message = _serviceHandler.obtainMessage(NEED_HIDE_SERVICE_BUTTONS_MESSAGE);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        _serviceHandler.sendMessage(message);
    }

    private void sendNeedShowServiceButtonsMessage()
    {
        if (_serviceHandler == null)
            return;

        Margin totalMargin = _settingsManager.getTotalMargin();
        // Both show messages wait until the settings report a total margin; before that they are
        // dropped.
        if (totalMargin == null)
            return;

        Message message = _serviceHandler.obtainMessage(NEED_SHOW_SERVICE_BUTTONS_MESSAGE);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        _serviceHandler.sendMessage(message);
    }

    void sendNeedShowStopButtonMessage()
    {
        if (_serviceHandler == null)
            return;

        Margin totalMargin = _settingsManager.getTotalMargin();
        if (totalMargin == null)
            return;

        Message message = _serviceHandler.obtainMessage(NEED_SHOW_STOP_BUTTONS_MESSAGE);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        _serviceHandler.sendMessage(message);
    }

    private void sendNeedHideTraceButtonMessage()
    {
        if (_serviceHandler == null)
            return;

        Message message = _serviceHandler.obtainMessage(NEED_HIDE_TRACE_SERVICE_BUTTONS_MESSAGE);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        _serviceHandler.sendMessage(message);
    }

    public void singleScan()
    {
        // Records the scan start time in milliseconds, in the superclass field.
        _lastTime = new Date().getTime();
        _settingsManager.singleScan();
        showInfoLabels();
    }

    public void runScan()
    {
        _settingsManager.setSignalFrozen(false);
        sendNeedHideTraceButtonMessage();
        showInfoLabels();
    }

    public void stopAction()
    {
        // Turns off every auto peak mode before the forced peak update below, so that update
        // performs no automatic search.
        if (_settingsManager.getAutoPeak())
            _settingsManager.setAutoPeak(false);

        if (_settingsManager.getAutoSignalTrack())
            _settingsManager.setAutoSignalTrack(false);

        if (_settingsManager.getAutoMultiPeak())
            _settingsManager.setAutoMultiPeak(false);

        if (_settingsManager.getAverage() || _settingsManager.getMaxHold() || _settingsManager.getMinHold() || _settingsManager.getSpreadingPower())
            _settingsManager.stopTracing();

        if (_settingsManager.getTrackingGenerator())
            _settingsManager.setTrackingGenerator(false);

        if (_settingsManager.getCalibrationFlag())
            stopCalibration();

        // Called last, so the redraw reflects every mode stopped above.
        updatePeaks();
    }

    void stopCalibration()
    {
        _settingsManager.setCalibrationFlag(false);
    }

    public void update()
    {
        updateCoordinateSystemGrid();
    }

    public void resetSettings() {

        // Defaults are reloaded under the region polygon lock, so drawing code holding that lock
        // does not see a half-reset state.
        synchronized (_regionPolygonLock) {
            _settingsManager.initDefaultValues();
        }

        update();
    }

    public void updateInfoLabel()
    {
        showInfoLabels();
    }
}
