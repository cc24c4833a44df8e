package com.talnelia.ssa.lib.managers.dataManager.generator;

import com.talnelia.ssa.lib.data.Version;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.managers.ProgramModeManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.managers.dataManager.data.ScanRequest;
import com.talnelia.ssa.lib.managers.dataManager.data.StreamCommandListItem;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import com.talnelia.ssa.lib.renderers.data.FrequencyMergeRange;
import com.talnelia.ssa.lib.utils.log.Log;

/**
 * Builds the scan (stream) command from the settings.
 *
 * The request is "<code> start finish step if old att samples timeOut useMax": frequencies in Hz without the frequency
 * offset, old = 1 for the old scan algorithm, att = 10000 + attenuation (0.01 dB, not above 0), samples = 0 in auto mode,
 * timeOut = frequency set time-out, useMax = 1 to keep the maximum of the samples.
 * With a frequency merge every call scans the next range of the merge.
 */
public class RequestGenerator
{
    private static final String TAG = RequestGenerator.class.getSimpleName();
    // the time-out of a device command
    private static final long VERSION_REQUEST_TIME_OUT = 1000L;

    private SettingsManager _settingsManager;
    private int _frequencyMergeIndex;
    private Version _version;
    private long _versionReadTime;

    public RequestGenerator()
    {
        _frequencyMergeIndex = 0;
    }

    public void init(SettingsManager settingsManager)
    {
        _settingsManager = settingsManager;
    }

    public void resetFrequencyMergeIndex()
    {
        _frequencyMergeIndex = 0;
    }

    public StreamCommandListItem createStreamCommand(boolean singleScan)
    {
        if (_settingsManager == null)
        {
            return null;
        }

        ScanRequest scanRequest = createScanRequest();
        if (scanRequest == null)
        {
            return null;
        }

        long attenuation = _settingsManager.getAttenuationLongValue(scanRequest.rangeIndex);

        scanRequest.request = String.format(scanRequest.request,
                scanRequest.start,
                scanRequest.finish,
                scanRequest.step,
                scanRequest.intermediateFrequency,
                scanRequest.useOldScanAlgorithm ? 1 : 0,
                10000L + attenuation,
                scanRequest.samplesCount,
                scanRequest.frequencySetTimeOut,
                scanRequest.useMaxValue);

        StreamCommandListItem command = new StreamCommandListItem(null);
        command.header = scanRequest.header;
        command.request = scanRequest.request;
        command.deviceType = getScanDeviceType();
        command.rangeIndex = scanRequest.rangeIndex;
        command.firstRange = scanRequest.firstRange;
        // the points are shown with the frequency offset applied
        command.startFrequency = scanRequest.start + _settingsManager.getFrequencyOffsetLongValue();
        command.stepFrequency = scanRequest.step;
        command.intermediateFrequency = scanRequest.intermediateFrequency;
        command.useOldScanAlgorithm = scanRequest.useOldScanAlgorithm;
        command.attenuation = attenuation;
        command.divider = _settingsManager.getDivider(OrientationEnum.VERTICAL);
        // above the attenuation start level (compensated by the attenuation) the input leaves its linear range
        command.dynamicRangeExceedingLevel = _settingsManager.getAttenuationStartLongValue() - attenuation;

        if (_settingsManager.REQUEST_GENERATOR_LOG_ENABLE)
        {
            Log.i(TAG, "createStreamCommand(" + singleScan + "): " + command.request + ", range " + command.rangeIndex);
        }

        return command;
    }

    private ScanRequest createScanRequest()
    {
        ScanRequest scanRequest = new ScanRequest();

        long frequencyOffset = _settingsManager.getFrequencyOffsetLongValue();

        FrequencyMerge frequencyMerge = _settingsManager.getActiveFrequencyMerge();
        if (frequencyMerge != null && frequencyMerge.ranges != null && !frequencyMerge.ranges.isEmpty())
        {
            if (_frequencyMergeIndex < 0 || _frequencyMergeIndex >= frequencyMerge.ranges.size())
            {
                _frequencyMergeIndex = 0;
            }

            FrequencyMergeRange range = frequencyMerge.ranges.get(_frequencyMergeIndex);
            scanRequest.start = range.getStart() - frequencyOffset;
            scanRequest.finish = range.getStop() - frequencyOffset;
            scanRequest.rangeIndex = _frequencyMergeIndex;
            scanRequest.firstRange = _frequencyMergeIndex == 0;

            _frequencyMergeIndex = (_frequencyMergeIndex + 1) % frequencyMerge.ranges.size();
        }
        else
        {
            scanRequest.start = _settingsManager.getMin(OrientationEnum.HORIZONTAL) - frequencyOffset;
            scanRequest.finish = _settingsManager.getMax(OrientationEnum.HORIZONTAL) - frequencyOffset;
            scanRequest.rangeIndex = -1;
            scanRequest.firstRange = true;
        }

        scanRequest.step = _settingsManager.getMeteringStepLongValue();
        if (scanRequest.step <= 0 || scanRequest.finish < scanRequest.start)
        {
            return null;
        }

        scanRequest.intermediateFrequency = _settingsManager.getIntermediateFrequency();
        scanRequest.useOldScanAlgorithm = !getVersion().supportsNewScanAlgorithm() || _settingsManager.getUseOldScanAlgorithm();
        scanRequest.samplesCount = _settingsManager.getSamplesCountAutoMode() ? 0 : (int) _settingsManager.getSamplesCount();
        scanRequest.frequencySetTimeOut = (int) _settingsManager.getFrequencySetTimeOut();
        scanRequest.useMaxValue = _settingsManager.getUseMaxValue() ? 1 : 0;

        String commandId = _settingsManager.getTrackingGenerator() ? "run_tracking_scan_2_consistently" : "run_scan_2_consistently";
        if (_settingsManager.getNoCalibrationMode() || _settingsManager.getCalibrationFlag())
        {
            commandId += "_no_calibration";
        }
        scanRequest.header = getString(commandId + "_command_header");
        scanRequest.request = getString(commandId + "_command");

        return scanRequest;
    }

    /***
     * The device's version. The settings ask the device for a version they don't know each time it is read, and take its
     * reply later on the GUI thread: while the version is unknown, sweeps read it again only after a command's time-out,
     * so that each sweep does not send another request (each reply starts another check on the update server).
     */
    private Version getVersion()
    {
        long now = System.currentTimeMillis();
        if (_version == null || _version.getMajor() != -1 || now - _versionReadTime >= VERSION_REQUEST_TIME_OUT)
        {
            _version = _settingsManager.getVersion();
            _versionReadTime = now;
        }
        return _version;
    }

    /***
     * The device that scans: the calibration scan device while calibrating, otherwise the first connected device that can scan.
     */
    private int getScanDeviceType()
    {
        if (_settingsManager.getCalibrationFlag() && _settingsManager.getCalibrationScanDeviceType() != 0)
        {
            return _settingsManager.getCalibrationScanDeviceType();
        }

        int programMode = ProgramModeManager.getInstance().getProgramMode();
        if ((programMode & 2) != 0)
        {
            return 3;
        }
        else if ((programMode & 8) != 0)
        {
            return 9;
        }
        else if ((programMode & 0x40) != 0)
        {
            return 18;
        }
        else if ((programMode & 0x10) != 0)
        {
            return 12;
        }
        else if ((programMode & 0x20) != 0)
        {
            return 15;
        }
        else if ((programMode & 0x80) != 0)
        {
            return 21;
        }
        else if ((programMode & 0x100) != 0)
        {
            return 24;
        }

        return 0;
    }

    private String getString(String stringId)
    {
        return StringManager.instance().getString(stringId);
    }
}
