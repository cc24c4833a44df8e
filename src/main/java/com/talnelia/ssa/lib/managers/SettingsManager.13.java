package com.talnelia.ssa.lib.managers;
import com.talnelia.ssa.lib.drawing.data.Color4f;
import com.talnelia.ssa.lib.drawing.data.Margin;
import com.talnelia.ssa.lib.drawing.data.PointB;
import com.talnelia.ssa.lib.drawing.data.PointD;
import com.talnelia.ssa.lib.drawing.data.PointL;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.components.TrackingSettings;
import com.talnelia.ssa.lib.managers.components.data.TrackingGeneratorMode;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class SettingsManager implements Serializable {

	private Handler _needSaveHandler;

	private Handler _enterSecretKeyHandler;

	private Handler _versionChangedHandlerHandler;

	private ArrayList<Long> _xStepArray;
	private ArrayList<Long> _yStepArray;
	private ArrayList<Long> _yStepArrayForSWR;

	private double _bigSegmentationLength;
	private double _middleSegmentationLength;
	private double _minSegmentationLength;

	private double _gridLabelTitleWidth;
	private double _gridLabelTitleHeight;

	private Margin _totalMargin;
	private Margin _graphMargin;

	private final PointL _step;
	private final PointD _scaleFactor;

	private final PointL _defaultStep;
	private final PointD _defaultStepCount;
	private final PointL _minLimit;
	private final PointL _maxLimit;
	private final PointL _maxLimit_SSA;
	private final PointL _maxLimit_SSA_UNIV;

	private final PointL _minSpan;
	private final PointL _maxSpan;
	private final PointL _maxSpan_SSA_UNIV;

	private final PointB _stepped;
	private final PointL _divider;

	private long _noSignalAmplitudeLevel;

	private int _maxVerticalLineCount;

	private int _maxHorizontalLineCount;
	private int _verticalGridLineCount;
	private int _horizontalGridLineCount;


	private File _loadedFile;
	private PointL _fileMinLimit;
	private PointL _fileMaxLimit;

	private PointL _generatorMinLimit;
	private PointL _generatorMaxLimit;


	private boolean _muteMode;

	private Color4f _graphBackgroundColor;

	protected int _drawerLockMode;

	private boolean _rebootMode;

	private int _updatePartsSize;

	private int _updatePartsCount;

	private int _currentUpdatePartsIndex;


	private int _fileTraceType;

	private ArrayList<Double> _secretKeys;

	private ArrayList<Double> _enteredSecretKeys;

	private final TrackingSettings _trackingSettings;

	public long getMinLimit(int orientation, boolean absolute) {
		if (_minLimit == null) {
			return 0;
		}

		if (!absolute && (getFileLoaded() || getActiveFrequencyMerge() != null)) {
			if (orientation == OrientationEnum.HORIZONTAL) {
				return _fileMinLimit.x + getFrequencyOffsetLongValue();
			}

			if (_trackingSettings.isSwrMeasurementInProcess()) {
				return Math.round(0.9 * getDivider(OrientationEnum.VERTICAL));
			} else {
				return _fileMinLimit.y + getRefOffsetLongValue();
			}
		} else {
			if (_trackingSettings.isTrackingGeneratorModeNormalized()) {
				TrackingGeneratorMode trackingGeneratorMode = null;
				if (_trackingSettings.isS21MeasurementInProcess()) {
					trackingGeneratorMode = _trackingSettings.getS21TrackingGeneratorMode();
				} else if (_trackingSettings.isS11MeasurementInProcess()) {
					trackingGeneratorMode = _trackingSettings.getS11TrackingGeneratorMode();
				} else if (_trackingSettings.isSwrMeasurementInProcess()) {
					trackingGeneratorMode = _trackingSettings.getSwrTrackingGeneratorMode();
				}

				if (trackingGeneratorMode != null) {
					if (orientation == OrientationEnum.HORIZONTAL) {
						return trackingGeneratorMode.getNormalizationBorderMinLimitX() + getFrequencyOffsetLongValue();
					}

					if (_trackingSettings.isSwrMeasurementInProcess()) {
						return Math.round(0.9 * getDivider(OrientationEnum.VERTICAL));
					} else {
						return _minLimit.y + getRefOffsetLongValue();
					}
				}
			}


			int programMode = ProgramModeManager.getInstance().getProgramMode();
			if (ProgramModeManager.isGenerator(programMode)) {
				if (orientation == OrientationEnum.HORIZONTAL) {
					return _minLimit.x + getFrequencyOffsetLongValue();
				}

				return _generatorMinLimit.y + getRefOffsetLongValue();
			} else if (ProgramModeManager.isTrackingGenerator(programMode) ||
					ProgramModeManager.isTrackingGeneratorBP(programMode) ||
					ProgramModeManager.isTrackingGeneratorCalibrator(programMode) ||
					ProgramModeManager.isTrackingGeneratorWithoutAmplifier(programMode) ||
					ProgramModeManager.isUniversalDevice(programMode) ||
					ProgramModeManager.isUniversalCalibratorDevice(programMode)) {
				if (orientation == OrientationEnum.HORIZONTAL) {
					long left = _minLimit.x + getFrequencyOffsetLongValue() +
							getIntermediateFrequencyForTrackingGeneratorLongValue();

					return left;
				}

				return _minLimit.y + getRefOffsetLongValue();
			} else {
				if (orientation == OrientationEnum.HORIZONTAL) {
					return _minLimit.x + getFrequencyOffsetLongValue();
				}

				return _minLimit.y + getRefOffsetLongValue();
			}
		}
	}

	public long getMaxLimit(int orientation) {
		return getMaxLimit(orientation, false);
	}

	public long getMaxLimit(int orientation, boolean absolute) {
		if (_maxLimit == null) {
			return 0;
		}

		long maxLimitX = 0;
		int programMode = ProgramModeManager.getInstance().getProgramMode();
		// universal device modes use their own horizontal limit
		if ((programMode & 0x80) != 0) {
			maxLimitX = _maxLimit_SSA_UNIV.x;
		} else {
			maxLimitX = _maxLimit.x;
		}

		if (!absolute && (getFileLoaded() || getActiveFrequencyMerge() != null)) {
			if (orientation == OrientationEnum.HORIZONTAL) {
				return _fileMaxLimit.x + getFrequencyOffsetLongValue();
			} else {
				if (_trackingSettings.isTrackingGeneratorModeNormalized()) {
					if (_trackingSettings.isSwrMeasurementInProcess()) {
						return 6 * getDivider(OrientationEnum.VERTICAL);
					} else {
						return 100 * getDivider(OrientationEnum.VERTICAL);
					}
				} else {
					return _fileMaxLimit.y + getRefOffsetLongValue();
				}
			}
		} else {
			if (_trackingSettings.isTrackingGeneratorModeNormalized()) {
				TrackingGeneratorMode trackingGeneratorMode = null;
				if (_trackingSettings.isS21MeasurementInProcess()) {
					trackingGeneratorMode = _trackingSettings.getS21TrackingGeneratorMode();
				} else if (_trackingSettings.isS11MeasurementInProcess()) {
					trackingGeneratorMode = _trackingSettings.getS11TrackingGeneratorMode();
				} else if (_trackingSettings.isSwrMeasurementInProcess()) {
					trackingGeneratorMode = _trackingSettings.getSwrTrackingGeneratorMode();
				}

				if (trackingGeneratorMode != null) {
					if (orientation == OrientationEnum.HORIZONTAL) {
						return trackingGeneratorMode.getNormalizationBorderMaxLimitX() +
								getFrequencyOffsetLongValue();
					} else {
						if (_trackingSettings.isSwrMeasurementInProcess()) {
							return 6 * getDivider(OrientationEnum.VERTICAL);
						} else {
							return 100 * getDivider(OrientationEnum.VERTICAL);
						}
					}
				}
			}


			if (ProgramModeManager.isGenerator(programMode)) {
				if (orientation == OrientationEnum.HORIZONTAL) {
					return maxLimitX + getFrequencyOffsetLongValue();
				}
				return _generatorMaxLimit.y + getRefOffsetLongValue();
			} else if (ProgramModeManager.isTrackingGenerator(programMode) ||
					ProgramModeManager.isTrackingGeneratorBP(programMode) ||
					ProgramModeManager.isTrackingGeneratorCalibrator(programMode) ||
					ProgramModeManager.isTrackingGeneratorWithoutAmplifier(programMode) ||
					ProgramModeManager.isUniversalDevice(programMode) ||
					ProgramModeManager.isUniversalCalibratorDevice(programMode)) {
				if (orientation == OrientationEnum.HORIZONTAL) {
					return maxLimitX + getFrequencyOffsetLongValue() -
							getIntermediateFrequencyForTrackingGeneratorLongValue();
				}

				return _maxLimit.y + getRefOffsetLongValue();
			} else {
				if (orientation == OrientationEnum.HORIZONTAL) {
					return maxLimitX + getFrequencyOffsetLongValue();
				}

				return _maxLimit_SSA.y + getRefOffsetLongValue();
			}
		}
	}

	public long getMinSpan(int orientation) {
		if (_minSpan == null) {
			return 0;
		}

		return orientation == OrientationEnum.HORIZONTAL ?
				_minSpan.x :
				_minSpan.y;
	}

	public long getMaxSpan(int orientation) {
		if (_maxSpan == null) {
			return 0;
		}

		long maxSpanX = 0;
		int programMode = ProgramModeManager.getInstance().getProgramMode();
		// universal device modes use their own horizontal span
		if ((programMode & 0x80) != 0) {
			maxSpanX = _maxSpan_SSA_UNIV.x;
		} else {
			maxSpanX = _maxSpan.x;
		}

		if (getFileLoaded()) {
			if (orientation == OrientationEnum.HORIZONTAL) {
				long fileSpan = _fileMaxLimit.x - _fileMinLimit.x;
				if (maxSpanX < fileSpan) {
					return maxSpanX;
				}

				return fileSpan;
			} else {
				long fileSpan = _fileMaxLimit.y - _fileMinLimit.y;

				return _maxSpan.y < fileSpan ?
						_maxSpan.y :
						fileSpan;
			}
		} else {
			if (_trackingSettings.isTrackingGeneratorModeNormalized()) {
				TrackingGeneratorMode trackingGeneratorMode = null;
				if (_trackingSettings.isS21MeasurementInProcess()) {
					trackingGeneratorMode = _trackingSettings.getS21TrackingGeneratorMode();
				} else if (_trackingSettings.isS11MeasurementInProcess()) {
					trackingGeneratorMode = _trackingSettings.getS11TrackingGeneratorMode();
				} else if (_trackingSettings.isSwrMeasurementInProcess()) {
					trackingGeneratorMode = _trackingSettings.getSwrTrackingGeneratorMode();
				}

				if (trackingGeneratorMode != null) {
					if (orientation == OrientationEnum.HORIZONTAL) {
						long normalizationSpan =  trackingGeneratorMode.getNormalizationBorderMaxLimitX() -
								trackingGeneratorMode.getNormalizationBorderMinLimitX();
						long trackingSpan = getMaxLimit(OrientationEnum.HORIZONTAL) - getMinLimit(OrientationEnum.HORIZONTAL);
						if (trackingSpan < normalizationSpan) {
							return trackingSpan;
						}

						return normalizationSpan;
					} else {
						return _maxSpan.y;
					}
				}
			}


			if (getTrackingGenerator() &&
					orientation == OrientationEnum.HORIZONTAL) {
				return getMaxLimit(OrientationEnum.HORIZONTAL) - getMinLimit(OrientationEnum.HORIZONTAL);
			} else {
				if (orientation == OrientationEnum.HORIZONTAL &&
						getActiveFrequencyMerge() != null) {
					long totalSpan = getActiveFrequencyMergeTotalLength();

					if (maxSpanX < totalSpan) {
						return maxSpanX;
					} else {
						return totalSpan;
					}
				}

				return orientation == OrientationEnum.HORIZONTAL ?
						maxSpanX :
						_maxSpan.y;
			}
		}
	}

	public void updateSpan() {
		long span = getSpanLongValue();
		long maxSpan = getMaxSpan(OrientationEnum.HORIZONTAL);
		if (span > maxSpan) {
			setSpan(maxSpan / getDivider(OrientationEnum.HORIZONTAL));
		}
	}

	public PointD getScaleFactor() {
		if (_scaleFactor == null) {
			return new PointD(1.0, 1.0);
		}

		return _scaleFactor;
	}

	public double getScaleFactor(int orientation) {
		if (_scaleFactor == null) {
			return 1.0;
		}

		return orientation == OrientationEnum.HORIZONTAL ?
				_scaleFactor.x :
				_scaleFactor.y;
	}

	public void setScaleFactor(int orientation, double scaleFactor) {
		if (getScaleFactor(orientation) != scaleFactor) {
			if (orientation == OrientationEnum.HORIZONTAL) {
				if (_scaleFactor.x != scaleFactor) {
					_scaleFactor.x = scaleFactor;
				}
			} else {
				if (_scaleFactor.y != scaleFactor) {
					_scaleFactor.y = scaleFactor;
				}
			}

			sendViewInfoChangeMessage("span");
		}
	}

	public PointL getStep() {
		if (_step == null) {
			return new PointL(0, 0);
		}

		return _step;
	}

	public long getStep(int orientation) {
		if (_step == null) {
			return getDefaultStep(orientation);
		}

		return orientation == OrientationEnum.HORIZONTAL ?
				_step.x :
				_step.y;
	}

	public void setStep(int orientation, long step) {
		if (orientation == OrientationEnum.HORIZONTAL) {
			_step.x = step;
		} else {
			_step.y = step;
			sendViewInfoChangeMessage("scale");
		}
	}

	public PointL getDefaultStep() {
		if (_defaultStep == null) {
			return new PointL(0, 0);
		}

		return _defaultStep;
	}

	public long getDefaultStep(int orientation) {
		if (_defaultStep == null) {
			return 0;
		}

		return orientation == OrientationEnum.HORIZONTAL ?
				_defaultStep.x :
				_defaultStep.y;
	}

	public PointD getDefaultStepCount() {
		if (_defaultStepCount == null) {
			return new PointD(0, 0);
		}

		double x = getDefaultStepCount(OrientationEnum.HORIZONTAL);
		double y = getDefaultStepCount(OrientationEnum.VERTICAL);

		return new PointD(x, y);
	}

	public double getDefaultStepCount(int orientation) {
		if (_defaultStepCount == null) {
			return 5;
		}

		if (_trackingSettings.isSwrMeasurementInProcess() &&
				_trackingSettings.isTrackingGeneratorModeNormalized()) {
			return orientation == OrientationEnum.HORIZONTAL ?
					_defaultStepCount.x :
					5.1;
		} else {
			return orientation == OrientationEnum.HORIZONTAL ?
					_defaultStepCount.x :
					_defaultStepCount.y;
		}
	}


	public boolean getStepped(int orientation) {
		if (_stepped == null) {
			return false;
		}

		return orientation == OrientationEnum.HORIZONTAL ?
				_stepped.x :
				_stepped.y;
	}

	public int getMaxVerticalLineCount() {
		return _maxVerticalLineCount;
	}

	public int getMaxHorizontalLineCount() {
		return _maxHorizontalLineCount;
	}

	public int getHorizontalGridLineCount() {
		return _horizontalGridLineCount;
	}

	public int getVerticalGridLineCount() {
		return _verticalGridLineCount;
	}

	public double getBigSegmentationLength() {
		return _bigSegmentationLength;
	}

	public double getMiddleSegmentationLength() {
		return _middleSegmentationLength;
	}

	public double getMinSegmentationLength() {
		return _minSegmentationLength;
	}

	public void setGridLabelTitleWidth(double gridTitleWidth) {
		_gridLabelTitleWidth = gridTitleWidth;
	}

	public double getGridLabelTitleWidth() {
		return _gridLabelTitleWidth;
	}

	public void setGridLabelTitleHeight(double gridTitleHeight) {
		_gridLabelTitleHeight = gridTitleHeight;
	}

	public double getGridLabelTitleHeight() {
		return _gridLabelTitleHeight;
	}


	public long getDivider(int orientation) {
		return orientation == OrientationEnum.HORIZONTAL ?
				_divider.x :
				_divider.y;
	}

	public int getStepArrayLength(int orientation) {
		if (_trackingSettings.isSwrMeasurementInProcess() &&
				_trackingSettings.isTrackingGeneratorModeNormalized()) {
			return orientation == OrientationEnum.HORIZONTAL ?
					_xStepArray.size() :
					_yStepArrayForSWR.size();
		} else {
			return orientation == OrientationEnum.HORIZONTAL ?
					_xStepArray.size() :
					_yStepArray.size();
		}
	}

	public long getStepArrayValue(int orientation, int index) {
		if (_trackingSettings.isSwrMeasurementInProcess() &&
				_trackingSettings.isTrackingGeneratorModeNormalized()) {
			return orientation == OrientationEnum.HORIZONTAL ?
					_xStepArray.get(index) :
					_yStepArrayForSWR.get(index);
		} else {
			return orientation == OrientationEnum.HORIZONTAL ?
					_xStepArray.get(index) :
					_yStepArray.get(index);
		}
	}

	public long getNoSignalAmplitudeLevel() {
		return _noSignalAmplitudeLevel;
	}

	public Margin getTotalMargin() {
		return _totalMargin;
	}

	public void setTotalMargin(Margin totalMargin) {
		_totalMargin = totalMargin;

		sendViewInfoChangeMessage("margin");
	}

	public Margin getGraphMargin() {
		return _graphMargin;
	}

	public void setGraphMargin(Margin graphMargin) {
		_graphMargin = graphMargin;
	}


	public void initSaveHandler(Handler handler) {
		_needSaveHandler = handler;
	}

	public void saveSettings() {
		sendNeedSaveMessage();
	}

	private void sendNeedSaveMessage() {
		if (_needSaveHandler == null || _muteMode || getFileLoaded()) {
			return;
		}

		Message msg = _needSaveHandler.obtainMessage(1);
		Bundle bundle = new Bundle();

		msg.setData(bundle);

		_needSaveHandler.sendMessage(msg);
	}


	public boolean getFileLoaded() {
		return _loadedFile != null;
	}

	public File getLoadedFile() {
		return _loadedFile;
	}

	public boolean isLoadedFile(String fileName) {
		return _loadedFile != null && _loadedFile.getName().contentEquals(fileName);
	}

	public void setLoadedFile(File file) {
		_loadedFile = file;

		if (_loadedFile == null) {
			sendViewInfoChangeMessage("att");
			sendViewInfoChangeMessage("ref");
			sendViewInfoChangeMessage("refOffset");
			sendViewInfoChangeMessage("frequencyOffset");
		}

		if (_loadedFile == null) {
			ProgramModeManager.getInstance().onFileUnloaded();
		} else {
			ProgramModeManager.getInstance().onFileLoaded();
		}

		sendNeedUpdateMenuMessage();
	}

	public void setFileMinLimit(int orientation, long limit) {
		if (orientation == OrientationEnum.HORIZONTAL) {
			_fileMinLimit.x = limit;
		} else {
			_fileMinLimit.y = limit;
		}
	}

	public void setFileMaxLimit(int orientation, long limit) {
		if (orientation == OrientationEnum.HORIZONTAL) {
			_fileMaxLimit.x = limit;
		} else {
			_fileMaxLimit.y = limit;
		}
	}

	public void setGeneratorMinLimit(int orientation, long limit) {
		if (orientation == OrientationEnum.HORIZONTAL) {
			_generatorMinLimit.x = limit;
		} else {
			_generatorMinLimit.y = limit;
		}
	}

	public void setGeneratorMaxLimit(int orientation, long limit) {
		if (orientation == OrientationEnum.HORIZONTAL) {
			_generatorMaxLimit.x = limit;
		} else {
			_generatorMaxLimit.y = limit;
		}
	}


	public int getFileTraceType() {
		return _fileTraceType;
	}

	public void setFileTraceType(int fileTraceType) {
		_fileTraceType = fileTraceType;
	}


	public void addSecretKey(double secretKey) {
		if (_secretKeys == null) {
			_secretKeys = new ArrayList<>();
		}

		if (_secretKeys.indexOf(secretKey) == -1) {
			_secretKeys.add(secretKey);
		}
	}

	public boolean isSecretKey(double secretKey) {
		if (_secretKeys == null) {
			_secretKeys = new ArrayList<>();
		}

		return _secretKeys.indexOf(secretKey) != -1;
	}

	public void enterSecretKey(double secretKey) {
		if (_enteredSecretKeys == null) {
			_enteredSecretKeys = new ArrayList<>();
		}

		if (_enteredSecretKeys.indexOf(secretKey) == -1) {
			_enteredSecretKeys.add(secretKey);
		}

		sendEnterSecretKeyMessage();
	}

	public boolean isEnteredSecretKey(double secretKey) {
		if (_enteredSecretKeys == null) {
			_enteredSecretKeys = new ArrayList<>();
		}

		return _enteredSecretKeys.indexOf(secretKey) != -1;
	}


	public void initEnterSecretKeyHandler(Handler handler) {
		_enterSecretKeyHandler = handler;
	}

	private void sendEnterSecretKeyMessage() {
		if (_enterSecretKeyHandler == null) {
			return;
		}

		Message msg = _enterSecretKeyHandler.obtainMessage(10);
		_enterSecretKeyHandler.sendMessage(msg);
	}


	public void initVersionChangedHandler(Handler handler) {
		_versionChangedHandlerHandler = handler;
	}

	private void sendVersionChangedMessage() {
		if (_versionChangedHandlerHandler == null) {
			return;
		}

		Message msg = _versionChangedHandlerHandler.obtainMessage(12);
		_versionChangedHandlerHandler.sendMessage(msg);
	}


	public void setGraphBackgroundColor(Color4f value) {
		_graphBackgroundColor = value;
	}

	public Color4f getGraphBackgroundColor() {
		return _graphBackgroundColor;
	}

	public int getDrawerLockMode() {
		return _drawerLockMode;
	}

	public void setDrawerLockMode(int drawerLockMode) {
		_drawerLockMode = drawerLockMode;
	}

	public int getUpdatePartsSize() {
		return _updatePartsSize;
	}

	public void setRebootMode(boolean value) {
		if (_rebootMode &&
				!value) {
			sendSettingsChangeMessage();
		}

		_rebootMode = value;

		if (!_rebootMode) {
			sendNewVersionUpdateCompleteEventMessage();
		} else {
			sendNewVersionUpdateEventMessage();
		}
	}

	public boolean getRebootMode() {
		return _rebootMode;
	}

	public int getUpdatePartsCount() {
		return _updatePartsCount;
	}

	public void setUpdatePartsCount(int updatePartsCount) {
		_updatePartsCount = updatePartsCount;

		sendNewVersionUpdateEventMessage();
	}

	public int getCurrentUpdatePartsIndex() {
		return _currentUpdatePartsIndex;
	}

	public void setCurrentUpdatePartsIndex(int currentUpdatePartsIndex) {
		_currentUpdatePartsIndex = currentUpdatePartsIndex;

		if (_currentUpdatePartsIndex == _updatePartsCount &&
				_updatePartsCount != 0) {
			_rebootMode = true;
		}

		sendNewVersionUpdateEventMessage();
	}

}
