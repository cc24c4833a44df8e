/*
 * Rebuilds a rendering buffer's peak list from its precomputed metering-data extremums. update
 * clears the list and then runs each enabled search (peak, signal track, multi-peak). In split
 * view it runs them once per frequency-merge range, otherwise once over all data. Every search
 * appends its top amplitudes to the list, and each listed frequency is then mapped from real to
 * virtual. The amplitude compared is the field that matches the active trace mode or the loaded
 * file's trace type.
 */
package com.talnelia.ssa.lib.drawing.graphComponent.managers;

import com.talnelia.ssa.lib.drawing.data.GraphViewMeteringData;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBuffer;
import com.talnelia.ssa.lib.drawing.renderingBuffer.RenderingBufferUpdateData;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import com.talnelia.ssa.lib.renderers.data.FrequencyMergeRange;
import com.talnelia.ssa.lib.utils.Util;

import java.util.ArrayList;

public class GraphViewPeakManager extends BaseGraphViewManager
{
    @Override
    public void update(RenderingBuffer renderingBuffer)
    {
        if (renderingBuffer == null)
            return;

        ArrayList<GraphViewMeteringData> peaks = renderingBuffer.getPeaks();
        // Cleared first because every search below appends to this same list; without this, peaks
        // from the previous update would pile up.
        peaks.clear();

        RenderingBufferUpdateData updateData = renderingBuffer.getUpdateData();
        // The loop counts the ranges of the update data's merge, but getExtremums looks each index
        // up in the settings manager's active merge; an index outside that merge gives no range
        // filter.
        FrequencyMerge frequencyMerge = renderingBuffer.getUpdateData().getFrequencyMerge();
        if (frequencyMerge != null && _settingsManager.getFrequencyMergesSplitView())
        {
            // Each enabled search runs once per range, so with three ranges and only peak enabled,
            // three peaks are appended, one per range.
            for(int i = 0; i < frequencyMerge.ranges.size(); i++)
            {
                if (updateData.getPeak())
                    peak(renderingBuffer, i);

                if(updateData.getSignalTrack())
                    signalTrack(renderingBuffer, i);

                if(updateData.getMultiPeak())
                    multiPeak(renderingBuffer, i);
            }
        } else {
            // A range index of -1 selects no range, so each search spans all extremums.
            if (updateData.getPeak())
                peak(renderingBuffer, -1);

            if(updateData.getSignalTrack())
                signalTrack(renderingBuffer, -1);

            if(updateData.getMultiPeak())
                multiPeak(renderingBuffer, -1);
        }

        // Runs after all searches so every collected peak is converted in one pass.
        convertPeakFrequencies(renderingBuffer, peaks);
    }

    private void convertPeakFrequencies(RenderingBuffer renderingBuffer, ArrayList<GraphViewMeteringData> peaks)
    {
        for (int i = 0; i < peaks.size(); i++)
        {
            GraphViewMeteringData peak = peaks.get(i);
            // an extremum found by more than one search stands more than once: convert it once
            if (peaks.indexOf(peak) == i)
                peak.frequency = Util.realFrequencyToVirtual(renderingBuffer, peak.frequency);
        }
    }

    /**
     * Appends the single highest extremum for the range.
     */
    private void peak(RenderingBuffer renderingBuffer, int rangeIndex)
    {
        getTopExtremums(renderingBuffer, 1, rangeIndex);
    }

    /**
     * Runs the same search as peak, so with both enabled the same extremum object is appended
     * twice.
     */
    private void signalTrack(RenderingBuffer renderingBuffer, int rangeIndex)
    {
        getTopExtremums(renderingBuffer, 1, rangeIndex);
    }

    private void multiPeak(RenderingBuffer renderingBuffer, int rangeIndex)
    {
        // A count of zero or less appends nothing, because the search loop's size check fails at
        // once.
        int multiPeakNumber = renderingBuffer.getUpdateData().getMultiPeakCount();
        getTopExtremums(renderingBuffer, multiPeakNumber, rangeIndex);
    }

    /**
     * Collects up to top extremums in falling amplitude order. Each pass fetches every extremum at
     * the highest amplitude strictly below the ceiling, takes them until top is reached, and
     * lowers the ceiling to that amplitude. Example: amplitudes 50, 50, 40 with top 2 give both
     * 50s in the first pass; with top 3, a second pass with ceiling 50 adds the 40.
     */
    private void getTopExtremums(RenderingBuffer renderingBuffer, int top, int rangeIndex)
    {
        // Long.MAX_VALUE as the first ceiling lets any amplitude qualify.
        long maxAmplitude = Long.MAX_VALUE;
        ArrayList<GraphViewMeteringData> result = new ArrayList<>();
        int lastSize = -1;
        // Stops once enough items are found or a pass adds nothing; lastSize starts at -1 so the
        // no-progress check cannot stop the first pass.
        while (result.size() < top && lastSize != result.size())
        {
            lastSize = result.size();
            ArrayList<GraphViewMeteringData> tempTop = getExtremums(renderingBuffer, maxAmplitude, rangeIndex
            );
            // All items from one pass share a single amplitude, so the ceiling is the same
            // whichever item sets it; the branch order matches getExtremums so the ceiling is read
            // from the field that was compared.
            for (int i = 0; i < tempTop.size() && result.size() < top; i++)
            {
                GraphViewMeteringData item = tempTop.get(i);
                // File trace types: 1 average, 2 min hold, 3 max hold, 4 spreading power
                if (_settingsManager.getAverage() || (_settingsManager.getFileLoaded() && _settingsManager.getFileTraceType() == 1))
                {
                    maxAmplitude = item.avgAmplitude;
                } else if (_settingsManager.getMinHold() || (_settingsManager.getFileLoaded() && _settingsManager.getFileTraceType() == 2)) {
                    maxAmplitude = item.minHoldAmplitude;
                } else if (_settingsManager.getMaxHold() || (_settingsManager.getFileLoaded() && _settingsManager.getFileTraceType() == 3)) {
                    maxAmplitude = item.maxHoldAmplitude;
                } else if (_settingsManager.getSpreadingPower() || (_settingsManager.getFileLoaded() && _settingsManager.getFileTraceType() == 4)) {
                    maxAmplitude = item.maxHoldAmplitude;
                } else {
                    maxAmplitude = item.amplitude;
                }
                result.add(item);
            }
        }

        // Results are appended, not replaced, so every search in one update adds to the buffer's
        // list.
        ArrayList<GraphViewMeteringData> peaks = renderingBuffer.getPeaks();
        for (int i = 0; i < result.size(); i++)
        {
            GraphViewMeteringData peak = result.get(i);
            peaks.add(peak);
        }
    }

    /**
     * Returns every extremum in range at the highest amplitude below maxAmplitude and above the
     * vertical minimum limit. Example: limit -100, ceiling 50 and amplitudes 60, 30, 30 give both
     * 30s, because 60 is not below the ceiling.
     */
    private ArrayList<GraphViewMeteringData> getExtremums(RenderingBuffer renderingBuffer, long maxAmplitude, int rangeIndex)
    {
        ArrayList<GraphViewMeteringData> result = new ArrayList<>();
        FrequencyMerge frequencyMerge = _settingsManager.getActiveFrequencyMerge();
        FrequencyMergeRange range = null;
        if(frequencyMerge != null && rangeIndex >= 0 && rangeIndex < frequencyMerge.ranges.size())
        {
            range = frequencyMerge.ranges.get(rangeIndex);
        }
        // Starting from the vertical minimum limit means lower amplitudes are never returned.
        long localMaxAmplitude = _settingsManager.getMinLimit(OrientationEnum.VERTICAL);
        ArrayList<GraphViewMeteringData> extremums = renderingBuffer.getMeteringDataExtremums();
        // Only the first count entries are read, not the whole list size.
        int meteringDataExtremumsCount = renderingBuffer.getMeteringDataExtremumsCount();
        for (int i = 0; i < meteringDataExtremumsCount; i++)
        {
            GraphViewMeteringData peak = extremums.get(i);

            // Range bounds are inclusive at both ends.
            if(range == null || (peak.frequency >= range.getStart() && peak.frequency <= range.getStop()))
            {
                // The live amplitude is kept when no trace mode or file trace type applies.
                long peakAmplitude = peak.amplitude;
                if (_settingsManager.getAverage() || (_settingsManager.getFileLoaded() && _settingsManager.getFileTraceType() == 1))
                {
                    peakAmplitude = peak.avgAmplitude;
                } else if (_settingsManager.getMinHold() || (_settingsManager.getFileLoaded() && _settingsManager.getFileTraceType() == 2)) {
                    peakAmplitude = peak.minHoldAmplitude;
                } else if (_settingsManager.getMaxHold() || (_settingsManager.getFileLoaded() && _settingsManager.getFileTraceType() == 3)) {
                    peakAmplitude = peak.maxHoldAmplitude;
                } else if (_settingsManager.getSpreadingPower() || (_settingsManager.getFileLoaded() && _settingsManager.getFileTraceType() == 4)) {
                    peakAmplitude = peak.maxHoldAmplitude;
                }

                // A higher amplitude under the ceiling discards earlier candidates, while an equal
                // one joins them, so ties come back together.
                if (peakAmplitude > localMaxAmplitude && peakAmplitude < maxAmplitude)
                {
                    localMaxAmplitude = peakAmplitude;
                    result.clear();
                    result.add(peak);
                } else if (peakAmplitude == localMaxAmplitude) {
                    result.add(peak);
                }
            }
        }
        return result;
    }
}
