package com.talnelia.ssa.lib.managers;
import com.talnelia.ssa.lib.drawing.dictionaryEnums.TrackingGeneratorMeasurementTypeEnum;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.components.TrackingSettings;
import com.talnelia.ssa.lib.managers.dataManager.DataManager;
import com.talnelia.ssa.lib.renderers.data.FrequencyBand;
import com.talnelia.ssa.lib.utils.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class SettingsManager implements Serializable {
    public static final String TAG = SettingsManager.class.getSimpleName();
    
    public static boolean ANDROID = true;

    private DataManager _dataManager = null;

    private boolean _frequencyMergesSplitRefLevel;
    private ArrayList<Handler> _frequencyMergesSplitViewUpdatedEventHandler;
    private ArrayList<Handler> _frequencyMergesSplitRefLevelUpdatedEventHandler;
    private Handler _regionsLocationUpdatedEventHandler;
    private ArrayList<FrequencyBand> _frequencyBands;
    private int _activeFrequencyBandId;

    private long _frequencyMergeRangeStart;
    private long _frequencyMergeRangeStartMin;
    private long _frequencyMergeRangeStartMax;

    private long _frequencyMergeRangeStop;
    private long _frequencyMergeRangeStopMin;
    private long _frequencyMergeRangeStopMax;

    private boolean _generatorIsOn;

    private String _frequencyBandsLocation;
    private boolean _showRegions;
    private boolean _trackingGeneratorWorking;
    private boolean _trackingGenerator;
    private int _trackingGeneratorMeasurementType;

    private final TrackingSettings _trackingSettings;

    protected String _regionRootDirectory;

    public boolean getFrequencyMergesSplitRefLevel() {
        return _frequencyMergesSplitRefLevel;
    }

    public void addFrequencyMergesSplitViewUpdatedEventHandler(Handler frequencyMergesSplitViewUpdatedEventHandler) {
        if (_frequencyMergesSplitViewUpdatedEventHandler == null) {
            _frequencyMergesSplitViewUpdatedEventHandler = new ArrayList<>();
        }
        _frequencyMergesSplitViewUpdatedEventHandler.add(frequencyMergesSplitViewUpdatedEventHandler);
    }

    private void sendFrequencyMergesSplitViewUpdatedEventMessage() {
        if (_frequencyMergesSplitViewUpdatedEventHandler == null) return;
        for (int i = 0; i<_frequencyMergesSplitViewUpdatedEventHandler.size(); i++) {
            Handler handler = _frequencyMergesSplitViewUpdatedEventHandler.get(i);
            handler.sendEmptyMessage(17);
        }
    }

    public void addFrequencyMergesSplitRefLevelUpdatedEventHandler(Handler frequencyMergesSplitRefLevelUpdatedEventHandler) {
        if (_frequencyMergesSplitRefLevelUpdatedEventHandler == null) {
            _frequencyMergesSplitRefLevelUpdatedEventHandler = new ArrayList<>();
        }
        _frequencyMergesSplitRefLevelUpdatedEventHandler.add(frequencyMergesSplitRefLevelUpdatedEventHandler);
    }

    private void sendFrequencyMergesSplitRefLevelUpdatedEventMessage() {
        if (_frequencyMergesSplitRefLevelUpdatedEventHandler == null) return;
        for (int i = 0; i<_frequencyMergesSplitRefLevelUpdatedEventHandler.size(); i++) {
            Handler handler = _frequencyMergesSplitRefLevelUpdatedEventHandler.get(i);
            handler.sendEmptyMessage(18);
        }
    }

    private File _editableFrequencyMergeFile;
    public String getFrequencyMergeTitle() {
        if (_editableFrequencyMergeFile == null) return "";
        return FilenameUtils.getBaseName(_editableFrequencyMergeFile.getName());
    }

    public void setFrequencyMergeTitle(String value) {
        if (_editableFrequencyMergeFile == null) return;
        String oldName = FilenameUtils.getBaseName(_editableFrequencyMergeFile.getName());
        String oldPath = _editableFrequencyMergeFile.getPath();
        if (oldName.contentEquals(value)) return;
        File newFile = new File(getFrequencyMergesRootDirectory()+"/"+value+".fmf");
        if (newFile.exists()) return;
        try {
            if (!ANDROID) {
                Files.move(_editableFrequencyMergeFile.toPath(),newFile.toPath());
                _editableFrequencyMergeFile = newFile;
            } else {
                // On Android the file is copied line by line and the old one removed
                StringBuilder text = new StringBuilder();
                FileInputStream fileInputStream = new FileInputStream(_editableFrequencyMergeFile.getPath());
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    text.append(line);
                    text.append("\r\n");
                }
                bufferedReader.close();
                boolean success = newFile.createNewFile();
                if (success) {
                    FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                    outputStreamWriter.append(text.toString());
                    outputStreamWriter.close();
                    fileOutputStream.close();
                    success = _editableFrequencyMergeFile.delete();
                    if (success) {
                        _editableFrequencyMergeFile = newFile;
                    }
                    File fileForRemove = new File(oldPath);
                    if (fileForRemove.exists()) {
                        fileForRemove.delete();
                    }
                }
            }
        } catch (Exception e) {
            Log.i(TAG,e.toString());
        }
    }

    public long getFrequencyMergeRangeStartLongValue() {
        return _frequencyMergeRangeStart;
    }

    public double getFrequencyMergeRangeStart() {
        return (double) _frequencyMergeRangeStart/getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setFrequencyMergeRangeStartLongValue(long value) {
        _frequencyMergeRangeStart = value;
        sendNeedSaveMessage();
    }

    public void setFrequencyMergeRangeStart(double value) {
        value = Math.round(value * getDivider(OrientationEnum.HORIZONTAL));
        setFrequencyMergeRangeStartLongValue((long) value);
    }

    public double getMinFrequencyMergeRangeStart() {
        return (double) _frequencyMergeRangeStartMin/getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxFrequencyMergeRangeStart() {
        return (double) _frequencyMergeRangeStartMax/getDivider(OrientationEnum.HORIZONTAL);
    }

    public long getFrequencyMergeRangeStopLongValue() {
        return _frequencyMergeRangeStop;
    }

    public double getFrequencyMergeRangeStop() {
        return (double) _frequencyMergeRangeStop/getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setFrequencyMergeRangeStopLongValue(long value) {
        _frequencyMergeRangeStop = value;
        sendNeedSaveMessage();
    }

    public void setFrequencyMergeRangeStop(double value) {
        value = Math.round(value * getDivider(OrientationEnum.HORIZONTAL));
        setFrequencyMergeRangeStopLongValue((long) value);
    }

    public double getMinFrequencyMergeRangeStop() {
        return (double) _frequencyMergeRangeStopMin/getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxFrequencyMergeRangeStop() {
        return (double) _frequencyMergeRangeStopMax/getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setShowRegions(boolean value) {
        if (_showRegions != value) {
            _showRegions = value;
            sendNeedSaveMessage();
        }
    }

    public boolean getShowRegions() {
        return _showRegions;
    }

    public void setRegionsLocation(String value) {
        if (_frequencyBandsLocation == null || !_frequencyBandsLocation.contentEquals(value)) {
            _frequencyBandsLocation = value;
            sendNeedSaveMessage();
            sendRegionsLocationUpdatedEventMessage();
        }
    }

    public String getRegionsLocation() {
        return _frequencyBandsLocation;
    }

    public void setRegionsLocationUpdatedEventHandler(Handler regionsLocationUpdatedEventHandler) {
        _regionsLocationUpdatedEventHandler = regionsLocationUpdatedEventHandler;
    }

    private void sendRegionsLocationUpdatedEventMessage() {
        if (_regionsLocationUpdatedEventHandler == null) return;
        _regionsLocationUpdatedEventHandler.sendEmptyMessage(19);
    }

    public String getRegionTitle() {
        if (_activeFrequencyBandId == -1) return "";
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return "";
        return frequencyBand.title;
    }

    public void setRegionTitle(String value) {
        if (_activeFrequencyBandId == -1) return;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return;
        frequencyBand.title = value;
        sendNeedSaveMessage();
    }

    public long getRegionCenterLongValue() {
        if (_activeFrequencyBandId == -1) return 0;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return 0;
        long startFrequency = frequencyBand.startFrequency;
        long stopFrequency = frequencyBand.stopFrequency;
        return startFrequency+(long)Math.round((stopFrequency-startFrequency)/2.0);
    }

    public double getRegionCenter() {
        long value = getRegionCenterLongValue();
        return (double) value/getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setRegionCenter(double value) {
        if (_activeFrequencyBandId == -1) return;
        value = Math.round(value*getDivider(OrientationEnum.HORIZONTAL));
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return;
        long startFrequency = frequencyBand.startFrequency;
        long stopFrequency = frequencyBand.stopFrequency;
        long oldSpan = stopFrequency-startFrequency;
        long start = (long)value-(long)Math.round(oldSpan/2.0);
        if (start < getMinLimit(OrientationEnum.HORIZONTAL)) start = getMinLimit(OrientationEnum.HORIZONTAL);
        if (start+oldSpan > getMaxLimit(OrientationEnum.HORIZONTAL)) start = getMaxLimit(OrientationEnum.HORIZONTAL)-oldSpan;
        frequencyBand.startFrequency = start;
        frequencyBand.stopFrequency = start+oldSpan;
        updateFrequencyBandsLevels(_frequencyBands);
        sendNeedSaveMessage();
    }

    public double getMinRegionCenter() {
        if (_activeFrequencyBandId == -1) return 0;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return 0;
        double startFrequency = frequencyBand.startFrequency;
        double stopFrequency = frequencyBand.stopFrequency;
        double oldSpan = stopFrequency-startFrequency;
        return (getMinLimit(OrientationEnum.HORIZONTAL)+oldSpan/2.0)/getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxRegionCenter() {
        if (_activeFrequencyBandId == -1) return 0;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return 0;
        double startFrequency = frequencyBand.startFrequency;
        double stopFrequency = frequencyBand.stopFrequency;
        double oldSpan = stopFrequency-startFrequency;
        return (getMaxLimit(OrientationEnum.HORIZONTAL)-oldSpan/2.0)/getDivider(OrientationEnum.HORIZONTAL);
    }

    public long getRegionSpanLongValue() {
        if (_activeFrequencyBandId == -1) return 0;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return 0;
        long start = frequencyBand.startFrequency;
        long stop = frequencyBand.stopFrequency;
        return stop-start;
    }

    public double getRegionSpan() {
        long value = getRegionSpanLongValue();
        return (double) value/getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setRegionSpan(double value) {
        if (_activeFrequencyBandId == -1) return;
        value = Math.round(value*getDivider(OrientationEnum.HORIZONTAL));
        if (value < 0) value = 0;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return;
        long startFrequency = frequencyBand.startFrequency;
        long stopFrequency = frequencyBand.stopFrequency;
        long minLimit = getMinLimit(OrientationEnum.HORIZONTAL);
        long maxLimit = getMaxLimit(OrientationEnum.HORIZONTAL);
        long max = (maxLimit-minLimit);
        if (value > max) value = max;
        long center = startFrequency+(long)Math.round((stopFrequency-startFrequency)/2.0);
        long start = center-(long)Math.round(value/2.0);
        if (start < minLimit) start = minLimit;
        if (start+value > maxLimit) value = maxLimit-start;
        frequencyBand.startFrequency = start;
        frequencyBand.stopFrequency = start+(long)value;
        updateFrequencyBandsLevels(_frequencyBands);
        sendNeedSaveMessage();
    }

    public double getMinRegionSpan() {
        return 0;
    }

    public double getMaxRegionSpan() {
        double minLimit = getMinLimit(OrientationEnum.HORIZONTAL);
        double maxLimit = getMaxLimit(OrientationEnum.HORIZONTAL);
        return (maxLimit-minLimit)/getDivider(OrientationEnum.HORIZONTAL);
    }

    public long getRegionStartLongValue() {
        if (_activeFrequencyBandId == -1) return 0;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return 0;
        return frequencyBand.startFrequency;
    }

    public double getRegionStart() {
        long value = getRegionStartLongValue();
        return (double) value/getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setRegionStart(double value) {
        if (_activeFrequencyBandId == -1) return;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return;
        long startFrequency = frequencyBand.startFrequency;
        long stopFrequency = frequencyBand.stopFrequency;
        long oldSpan = stopFrequency-startFrequency;
        long start = (long) Math.round(value*getDivider(OrientationEnum.HORIZONTAL));
        if (start < getMinLimit(OrientationEnum.HORIZONTAL)) start = getMinLimit(OrientationEnum.HORIZONTAL);
        if (start+oldSpan > getMaxLimit(OrientationEnum.HORIZONTAL)) start = getMaxLimit(OrientationEnum.HORIZONTAL)-oldSpan;
        frequencyBand.startFrequency = start;
        frequencyBand.stopFrequency = start+oldSpan;
        updateFrequencyBandsLevels(_frequencyBands);
        sendNeedSaveMessage();
    }

    public double getMinRegionStart() {
        return (double) getMinLimit(OrientationEnum.HORIZONTAL)/getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxRegionStart() {
        if (_activeFrequencyBandId == -1) return 0;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return 0;
        double startFrequency = frequencyBand.startFrequency;
        double stopFrequency = frequencyBand.stopFrequency;
        double oldSpan = stopFrequency-startFrequency;
        return (getMaxLimit(OrientationEnum.HORIZONTAL)-oldSpan)/getDivider(OrientationEnum.HORIZONTAL);
    }

    public long getRegionStopLongValue() {
        if (_activeFrequencyBandId == -1) return 0;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return 0;
        return frequencyBand.stopFrequency;
    }

    public double getRegionStop() {
        long value = getRegionStopLongValue();
        return (double) value/getDivider(OrientationEnum.HORIZONTAL);
    }

    public void setRegionStop(double value) {
        if (_activeFrequencyBandId == -1) return;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return;
        long stop = (long) Math.round(value*getDivider(OrientationEnum.HORIZONTAL));
        if (stop > getMaxLimit(OrientationEnum.HORIZONTAL)) stop = getMaxLimit(OrientationEnum.HORIZONTAL);
        frequencyBand.stopFrequency = stop;
        updateFrequencyBandsLevels(_frequencyBands);
        sendNeedSaveMessage();
    }

    public double getMinRegionStop() {
        if (_activeFrequencyBandId == -1) return 0;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return 0;
        double startFrequency = frequencyBand.startFrequency;
        double stopFrequency = frequencyBand.stopFrequency;
        double oldSpan = stopFrequency-startFrequency;
        return (getMinLimit(OrientationEnum.HORIZONTAL)+oldSpan)/getDivider(OrientationEnum.HORIZONTAL);
    }

    public double getMaxRegionStop() {
        return getMaxLimit(OrientationEnum.HORIZONTAL)/getDivider(OrientationEnum.HORIZONTAL);
    }

    public int getRegionColor() {
        if (_activeFrequencyBandId == -1) return 0;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return 0;
        return frequencyBand.getColor();
    }

    public void setRegionColor(int value) {
        if (_activeFrequencyBandId == -1) return;
        FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
        if (frequencyBand == null) return;
        frequencyBand.setColor(value);
        sendNeedSaveMessage();
    }

    public String getRegionRootDirectory() {
        return _regionRootDirectory;
    }

    public void setRegionRootDirectory(String value) {
        if (_regionRootDirectory != null && _regionRootDirectory.contentEquals(value)) return;
        _regionRootDirectory = value;
        sendNeedUpdateMenuMessage();
        sendNeedSaveMessage();
    }

    public String getRegionRootDirectoryDefault() {
        return "";
    }

    public void setGeneratorIsOn(boolean value) {
        if (_generatorIsOn != value) {
            _generatorIsOn = value;
        }
        if (!_generatorIsOn) setTrackingGenerator(false);
        if (_dataManager != null) {
            if (_generatorIsOn) {
                _dataManager.generatorOn();
                _dataManager.setTrackingGeneratorFrequency(getTrackingGeneratorFrequencyLongValue(),null);
                setTrackingGeneratorAmplitude(getTrackingGeneratorAmplitude());
            } else {
                _dataManager.generatorOff();
            }
        }
        sendSettingsChangeMessage();
        sendNeedUpdateMenuMessage();
    }

    public boolean getGeneratorIsOn() {
        return _generatorIsOn;
    }

    public void setTrackingGeneratorWorking(boolean value) {
        if (_trackingGeneratorWorking != value) {
            _trackingGeneratorWorking = value;
        }
        if (_dataManager != null) {
            if (_trackingGeneratorWorking) {
                _dataManager.generatorOn();
            } else {
                _dataManager.generatorOff();
            }
        }
        sendTrackingGeneratorStateChange();
        sendSettingsChangeMessage();
        sendNeedUpdateMenuMessage();
    }

    public boolean getTrackingGeneratorWorking() {
        return _trackingGeneratorWorking;
    }

    public void setTrackingGenerator(boolean value) {
        if (_trackingGenerator != value) {
            _trackingGenerator = value;
            if (!_trackingGenerator) {
                _trackingSettings.resetAllNormalizations();
                if (!_trackingGeneratorWorking) {
                    setGeneratorIsOn(false);
                    _trackingGeneratorWorking = true;
                }
                if (getGeneratorIsOn()) {
                    if (_dataManager != null) _dataManager.setTrackingGeneratorFrequency(getTrackingGeneratorFrequencyLongValue(),null);
                }
                updateSpan();
            } else {
                setGeneratorIsOn(true);
                _trackingGeneratorWorking = true;
            }
            sendViewInfoChangeMessage("ref");
            sendViewInfoChangeMessage("att");
            sendTrackingGeneratorStateChange();
            sendNeedUpdateMenuMessage();
            sendSettingsChangeMessage();
            checkTrackingGeneratorLevel();
        }
    }

    public boolean getTrackingGenerator() {
        return _trackingGenerator;
    }

    public void setTrackingGeneratorMeasurementType(int measurementType) {
        if (measurementType == _trackingGeneratorMeasurementType) return;
        boolean needCopyCalibration = false;
        if (_trackingGeneratorMeasurementType == 0 || measurementType == 0) {
            _trackingGeneratorMeasurementType = measurementType;
            _trackingSettings.resetAllNormalizations();
        } else {
            _trackingGeneratorMeasurementType = measurementType;
            needCopyCalibration = true;
        }
        if (needCopyCalibration) _trackingSettings.copyCalibrations();
        if (_trackingSettings.isS11MeasurementInProcess() || _trackingSettings.isSwrMeasurementInProcess()) {
            if (_dataManager != null) {
                _dataManager.setAttenuation(0L);
                _dataManager.setGeneratorAttenuation(0L);
                setAnalyzerAttenuationForTracking(0);
            }
        }
        sendViewInfoChangeMessage("att");
        sendSettingsChangeMessage();
        sendNeedSaveMessage();
    }

    public int getTrackingGeneratorMeasurementType() {
        return _trackingGeneratorMeasurementType;
    }

    public HashMap<Integer,String> getTrackingGeneratorMeasurementTypeEnum() {
        return TrackingGeneratorMeasurementTypeEnum.getDictionary();
    }

}
