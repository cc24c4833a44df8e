/*
 * Plain mutable holder of scan settings, from header and request text to start, finish and step
 * values. It has no constructor, so every field starts at Java's zero, false or null.
 */
package com.talnelia.ssa.lib.managers.dataManager.data;

public class ScanRequest {
    public String header;
    public String request;
    public long start;
    public long finish;
    public long step;
    public long intermediateFrequency;
    public int calibrationIndex;
    public int frequencySetTimeOut;
    public boolean useOldScanAlgorithm;
    public int rangeIndex;
    public long trackingMaxIndex;
    public boolean firstRange;
    public int useMaxValue;
    public int samplesCount;
    public int updateVoltageData;
}
