/*
 * Command entry tracking one streamed scan: its indices into frequencies and ranges, point count,
 * timing, level and scan settings, all public and mutable.
 */
package com.talnelia.ssa.lib.managers.dataManager.data;

import com.talnelia.ssa.lib.events.Handler;

public class StreamCommandListItem extends CommandListItem {
    public int frequencyIndex;
    public int lastCheckIndex;
    public int rangeIndex;
    public boolean firstRange;
    public int pointsCount;
    public long streamStartTime;
    public int level;
    public long onDeviceProcessingTime;
    public long startFrequency;
    public long stepFrequency;
    public boolean useOldScanAlgorithm;
    public long intermediateFrequency;
    public long attenuation;
    public long divider;
    public long dynamicRangeExceedingLevel;

    public StreamCommandListItem(Handler completeHandler){
        super(completeHandler);
        frequencyIndex = 0;
        lastCheckIndex = 0;
        // rangeIndex starts at -1 while the other counters start at 0. Fields the constructor
        // leaves alone, such as firstRange and startFrequency, take Java defaults.
        rangeIndex = -1;
        pointsCount = 0;
        streamStartTime = 0;
        level = 0;
        useOldScanAlgorithm = false;
        attenuation = 0;
        divider = 0;
    }
}
