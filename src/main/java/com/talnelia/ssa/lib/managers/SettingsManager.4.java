package com.talnelia.ssa.lib.managers;
import com.talnelia.ssa.lib.drawing.data.Marker;
import com.talnelia.ssa.lib.drawing.data.PointL;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.entries.FeatureModel;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.renderers.data.FrequencyBand;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import com.talnelia.ssa.lib.renderers.data.FrequencyMergeRange;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class SettingsManager implements Serializable {
	private Handler _markerEventHandler;
	private ArrayList<Handler> _featuresListCommitEventHandler;
	private ArrayList<Handler> _activeFrequencyMergeChangeHandler;

	private final PointL _minLimit;
	private final PointL _maxLimit;
	private final PointL _maxLimit_SSA;
	private String _frequencyBandsLocation;

	private Boolean _autoPeak;
	private Boolean _autoMultiPeak;

	private int _activeFrequencyBandId;

	private boolean _muteMode;

	private final MarkersManager _markersManager;

	private ArrayList<FrequencyBand> _frequencyBands;
	private final ArrayList<FrequencyBand> _frequencyBandsFromFile;

	private boolean _useFrequencyBandsFromFile;

	private FrequencyMerge _activeFrequencyMerge;
	private FrequencyMerge _editableFrequencyMerge;
	private File _activeFrequencyMergeFile;
	private File _editableFrequencyMergeFile;

	private final ArrayList<FeatureModel> _featuresList;

    public void initFrequencyBands() {
		clearFrequencyBands();

		FrequencyBandsCreator fbc = new FrequencyBandsCreator();
		ArrayList<FrequencyBand> frequencyBands = fbc.initFrequencyBandsList(_frequencyBandsLocation, getDivider(OrientationEnum.HORIZONTAL));

		setFrequencyBands(frequencyBands);
	}

	public ArrayList<FrequencyBand> getFrequencyBands() {
		return _frequencyBands;
	}

	public void clearFrequencyBands() {
		_frequencyBands.clear();
		sendNeedSaveMessage();
	}

	public void addFrequencyBand(FrequencyBand frequencyBand) {
		int maxId = 0;
		for (int i = 0; i < _frequencyBands.size(); i++) {
			FrequencyBand currentRegion = _frequencyBands.get(i);
			if (maxId < currentRegion.id) {
				maxId = currentRegion.id;
			}
		}

		frequencyBand.level = 0;
		frequencyBand.id = maxId + 1;
		if ((frequencyBand.title == null) || (frequencyBand.title.contentEquals(""))) {
			frequencyBand.title = "Frequency band #" + Integer.toString(frequencyBand.id);
		}

		_frequencyBands.add(frequencyBand);
		updateFrequencyBandsLevels(_frequencyBands);
		sendNeedSaveMessage();
	}

	public void removeFrequencyBand() {
		if (_activeFrequencyBandId == -1) {
			return;
		}

		FrequencyBand frequencyBand = getFrequencyBandById(_activeFrequencyBandId);
		if (frequencyBand == null) {
			return;
		}

		removeFrequencyBand(frequencyBand);
		_activeFrequencyBandId = -1;
	}

	public void removeFrequencyBand(FrequencyBand frequencyBand) {
		if (_frequencyBands.indexOf(frequencyBand) == -1) {
			return;
		}
		_frequencyBands.remove(frequencyBand);

		updateFrequencyBandsLevels(_frequencyBands);
		sendNeedSaveMessage();
	}

	public FrequencyBand getFrequencyBandById(int id) {
		for (int i = 0; i < _frequencyBands.size(); i++) {
			FrequencyBand frequencyBand = _frequencyBands.get(i);
			if (frequencyBand.id == id) {
				return frequencyBand;
			}
		}
		return null;
	}

	public void setActiveFrequencyBand(int id) {
		_activeFrequencyBandId = id;
	}

	public void setFrequencyBands(ArrayList<FrequencyBand> frequencyBands) {
		_frequencyBands = frequencyBands;
		updateFrequencyBandsLevels(_frequencyBands);
		sendNeedSaveMessage();
	}

	public FrequencyBand copyFrequencyBand(FrequencyBand src) {
		FrequencyBand newFrequencyBand = new FrequencyBand();

		newFrequencyBand.title = src.title + " (copy)";
		newFrequencyBand.startFrequency = src.startFrequency;
		newFrequencyBand.stopFrequency = src.stopFrequency;
		newFrequencyBand.alpha = src.alpha;
		newFrequencyBand.red = src.red;
		newFrequencyBand.green = src.green;
		newFrequencyBand.blue = src.blue;

		addFrequencyBand(newFrequencyBand);

		return newFrequencyBand;
	}

	/**
	 * updateFrequencyBandsLevels - recalculate levels to prevent frequency bands overlap each other
	 *
	 * @param frequencyBands - frequency range list to calculate levels
	 */
	private void updateFrequencyBandsLevels(ArrayList<FrequencyBand> frequencyBands) {
		// Set each band level to -1
		for (int i = 0; i < frequencyBands.size(); i++) {
			FrequencyBand frequencyBand = frequencyBands.get(i);
			if (frequencyBand != null) {
				frequencyBand.level = -1;

				// swap start and stop values if start > stop
				if (frequencyBand.startFrequency > frequencyBand.stopFrequency) {
					long temp = frequencyBand.startFrequency;
					frequencyBand.startFrequency = frequencyBand.stopFrequency;
					frequencyBand.stopFrequency = temp;
				}
			}
		}

		// Total number of levels
		int currentLevel = 0;

		FrequencyBand currentRegion = getNextFrequencyBand(frequencyBands, 0);

		// Going through full range list
		while (currentRegion != null) {
			// Set current level for found current region
			currentRegion.level = currentLevel;

			// Find next region
			currentRegion = getNextFrequencyBand(frequencyBands, currentRegion.stopFrequency);

			// If we don't have next region at this level
			if (currentRegion == null) {
				// Go next level
				currentLevel++;

				// And search next region at next level
				currentRegion = getNextFrequencyBand(frequencyBands, 0);
			}
		}
	}

	/**
	 * getNextFrequencyBand - find frequency band in source list with maximum band width
	 *
	 * @param source   - range list to search
	 * @param minLimit - minimum left frequency limit. Frequency bands started at left frequency less than this value ignored.
	 * @return found frequency range
	 */
	private FrequencyBand getNextFrequencyBand(ArrayList<FrequencyBand> source, double minLimit) {
		// list of frequency bands with the same left frequency value
		ArrayList<FrequencyBand> list = getNextFrequencyBands(source, minLimit);

		// search for max band width
		double maxDelta = 0;
		for (int i = 0; i < list.size(); i++) {
			FrequencyBand frequencyBand = list.get(i);
			if (frequencyBand != null) {
				if (maxDelta <= frequencyBand.stopFrequency - frequencyBand.startFrequency) {
					maxDelta = frequencyBand.stopFrequency - frequencyBand.startFrequency;
				}
			}
		}

		// search for frequency band with found max band width
		for (int i = 0; i < list.size(); i++) {
			FrequencyBand frequencyBand = list.get(i);
			if (frequencyBand != null) {
				if (maxDelta == frequencyBand.stopFrequency - frequencyBand.startFrequency) {
					return frequencyBand;
				}
			}
		}

		return null;
	}

	/**
	 * getNextFrequencyBands - find list of frequency bands with min left frequency value not less than minLimit
	 *
	 * @param frequencyBands - range list to search
	 * @param minLimit       - minimum left frequency limit
	 * @return list of frequency range
	 */
	private ArrayList<FrequencyBand> getNextFrequencyBands(ArrayList<FrequencyBand> frequencyBands, double minLimit) {
		// Max x range
		double minFrequency = getMaxLimit(OrientationEnum.HORIZONTAL, true);

		// Search minimum frequency in range list
		for (int i = 0; i < frequencyBands.size(); i++) {
			FrequencyBand frequencyBand = frequencyBands.get(i);
			if (frequencyBand != null) {
				if (frequencyBand.level == -1) {
					if (minFrequency >= frequencyBand.startFrequency && frequencyBand.startFrequency >= minLimit) {
						minFrequency = frequencyBand.startFrequency;
					}
				}
			}
		}

		ArrayList<FrequencyBand> list = new ArrayList<FrequencyBand>();

		// get all bands with this frequency to found max band width at next step
		for (int i = 0; i < frequencyBands.size(); i++) {
			FrequencyBand frequencyBand = frequencyBands.get(i);
			if (frequencyBand != null) {
				if (frequencyBand.startFrequency == minFrequency && frequencyBand.level == -1) {
					list.add(frequencyBand);
				}
			}
		}

		return list;
	}

	public void setUseFrequencyBandsFromFile(boolean value) {
		_useFrequencyBandsFromFile = value;
	}

	public boolean getUseFrequencyBandsFromFile() {
		return _useFrequencyBandsFromFile;
	}

	public ArrayList<FrequencyBand> getFrequencyBandsFromFile() {
		return _frequencyBandsFromFile;
	}

	public void clearFrequencyBandsFromFile() {
		_frequencyBandsFromFile.clear();
	}

	public void addFrequencyBandFromFile(FrequencyBand frequencyBand) {
		int maxId = 0;
		for (int i = 0; i < _frequencyBandsFromFile.size(); i++) {
			FrequencyBand currentRegion = _frequencyBandsFromFile.get(i);
			if (maxId < currentRegion.id) {
				maxId = currentRegion.id;
			}
		}

		frequencyBand.level = 0;
		frequencyBand.id = maxId + 1;
		if ((frequencyBand.title == null) || (frequencyBand.title.contentEquals(""))) {
			frequencyBand.title = "Frequency band #" + Integer.toString(frequencyBand.id);
		}

		_frequencyBandsFromFile.add(frequencyBand);
		updateFrequencyBandsFromFileLevels();
	}

	private void updateFrequencyBandsFromFileLevels() {
		// Set each band level to -1
		for (int i = 0; i < _frequencyBandsFromFile.size(); i++) {
			FrequencyBand frequencyBand = _frequencyBandsFromFile.get(i);
			if (frequencyBand != null) {
				frequencyBand.level = -1;
			}
		}

		// Total number of levels
		int currentLevel = 0;

		FrequencyBand currentRegion = getNextFrequencyBandFromFile(0);

		// Going through full range list
		while (currentRegion != null) {
			// Set current level for found current region
			currentRegion.level = currentLevel;

			// Find next region
			currentRegion = getNextFrequencyBandFromFile(currentRegion.stopFrequency);

			// If we don't have next region at this level
			if (currentRegion == null) {
				// Go next level
				currentLevel++;

				// And search next region at next level
				currentRegion = getNextFrequencyBandFromFile(0);
			}
		}
	}

	private FrequencyBand getNextFrequencyBandFromFile(double minLimit) {
		// list of frequency bands with the same left frequency value
		ArrayList<FrequencyBand> list = getNextFrequencyBandsFromFile(minLimit);

		// search for max band width
		double maxDelta = 0;
		for (int i = 0; i < list.size(); i++) {
			FrequencyBand frequencyBand = list.get(i);
			if (frequencyBand != null) {
				if (maxDelta <= frequencyBand.stopFrequency - frequencyBand.startFrequency) {
					maxDelta = frequencyBand.stopFrequency - frequencyBand.startFrequency;
				}
			}
		}

		// search for frequency band with found max band width
		for (int i = 0; i < list.size(); i++) {
			FrequencyBand frequencyBand = list.get(i);
			if (frequencyBand != null) {
				if (maxDelta == frequencyBand.stopFrequency - frequencyBand.startFrequency) {
					return frequencyBand;
				}
			}
		}

		return null;
	}

	private ArrayList<FrequencyBand> getNextFrequencyBandsFromFile(double minLimit) {
		// Max x range
		double minFrequency = getMaxLimit(OrientationEnum.HORIZONTAL, true);

		// Search minimum frequency in range list
		for (int i = 0; i < _frequencyBandsFromFile.size(); i++) {
			FrequencyBand frequencyBand = _frequencyBandsFromFile.get(i);
			if (frequencyBand != null) {
				if (frequencyBand.level == -1) {
					if (minFrequency >= frequencyBand.startFrequency && frequencyBand.startFrequency >= minLimit) {
						minFrequency = frequencyBand.startFrequency;
					}
				}
			}
		}

		ArrayList<FrequencyBand> list = new ArrayList<FrequencyBand>();

		// get all bands with this frequency to found max band width at next step
		for (int i = 0; i < _frequencyBandsFromFile.size(); i++) {
			FrequencyBand frequencyBand = _frequencyBandsFromFile.get(i);
			if (frequencyBand != null) {
				if (frequencyBand.startFrequency == minFrequency && frequencyBand.level == -1) {
					list.add(frequencyBand);
				}
			}
		}

		return list;
	}

	public ArrayList<Marker> getMarkers() {
		return _markersManager.getMarkers();
	}

	public void clearMarkers() {
		_markersManager.clearMarkers();
		sendMarkerEventMessage(0);
	}

	public void addMarker(long markerFrequency) {
		Marker marker = new Marker();
		marker.setFrequency(markerFrequency);
		addMarker(marker);
	}

	public void addMarker(Marker marker) {
		addMarker(marker, true);
	}

	public void addMarker(Marker marker, boolean needUpdate) {
		_markersManager.addMarker(marker);

		if (needUpdate) {
			_autoPeak = false;
			_autoMultiPeak = false;
			sortMarkers();
			sendNeedSaveMessage();
		}

		sendMarkerEventMessage(0);
	}

	public void removeMarker(Marker marker) {
		_markersManager.removeMarker(marker);
		sortMarkers();

		sendMarkerEventMessage(0);
	}

	public void sortMarkers() {
		_markersManager.sortMarkers();
	}

	public void sortMarkersById(ArrayList<Marker> value) {
		_markersManager.sortMarkersById(value);
	}

	public int getMinMarkerId() {
		return _markersManager.getMinMarkerId();
	}

	public int getNextMarkerId(int id) {
		return _markersManager.getNextMarkerId(id);
	}

	public Marker getMarkerById(int id) {
		return _markersManager.getMarkerById(id);
	}

	public void initMarkerEventHandler(Handler handler) {
		_markerEventHandler = handler;
	}

	private void sendMarkerEventMessage(int what) {
		if (_markerEventHandler == null) {
			return;
		}
		_markerEventHandler.sendEmptyMessage(what);
	}

	public File getEditableFrequencyMergeFile() {
		return _editableFrequencyMergeFile;
	}

	public void setEditableFrequencyMergeFile(File file) {
		_editableFrequencyMergeFile = file;
	}

	public void setEditableFrequencyMerge(FrequencyMerge frequencyMerge) {
		_editableFrequencyMerge = frequencyMerge;
	}

	public FrequencyMerge getEditableFrequencyMerge() {
		return _editableFrequencyMerge;
	}

	public FrequencyMerge getActiveFrequencyMerge() {
		return _activeFrequencyMerge;
	}

	public File getActiveFrequencyMergeFile() {
		return _activeFrequencyMergeFile;
	}

	public void setActiveFrequencyMergeFile(File file) {
		_activeFrequencyMergeFile = file;
		if (_activeFrequencyMergeFile == null) {
			setActiveFrequencyMerge(null);
		} else {
			FrequencyMerge renderer = new FrequencyMerge(_activeFrequencyMergeFile);
			renderer.setFrequencyOffset(getFrequencyOffsetLongValue());
			setActiveFrequencyMerge(renderer);
		}
	}

	public void setActiveFrequencyMerge(FrequencyMerge frequencyMerge) {
		if (_activeFrequencyMerge == null && frequencyMerge == null) {
			sendActiveFrequencyMergeChange();
			return;
		}

		_activeFrequencyMerge = frequencyMerge;
		clearMarkers();
		sendFrequencyMergesSplitRefLevelUpdatedEventMessage();

		long attenuation = 0L;

		if (_activeFrequencyMerge == null) {
			updateAttenuation(true);

			sendUpdateStreamEventMessage();
			sendViewInfoChangeMessage("ref");
			sendViewInfoChangeMessage("att");
		} else {
			if (_activeFrequencyMerge.ranges.size() > 0) {
				long refLevel = getMin(OrientationEnum.VERTICAL);
				attenuation = getAttenuationLongValue();
				_activeFrequencyMerge.refLevels.clear();
				for (int i = 0; i < _activeFrequencyMerge.ranges.size(); i++) {
					_activeFrequencyMerge.refLevels.add(refLevel);
					_activeFrequencyMerge.attenuation.add(attenuation);
				}

				long total_length = getActiveFrequencyMergeTotalLength();
				double total_length_mhz = total_length / getDivider(OrientationEnum.HORIZONTAL);

				setFileMinLimit(OrientationEnum.HORIZONTAL, _activeFrequencyMerge.ranges.get(0).getStart() - _activeFrequencyMerge.ranges.get(0).getFrequencyOffset());
				setFileMaxLimit(OrientationEnum.HORIZONTAL, _activeFrequencyMerge.ranges.get(0).getStart() - _activeFrequencyMerge.ranges.get(0).getFrequencyOffset() + total_length);

				setFileMinLimit(OrientationEnum.VERTICAL, _minLimit.y);
				int programMode = ProgramModeManager.getInstance().getProgramMode();
				if ((programMode & 2) != 0) {
					setFileMaxLimit(OrientationEnum.VERTICAL, _maxLimit_SSA.y);
				} else {
					setFileMaxLimit(OrientationEnum.VERTICAL, _maxLimit.y);
				}

				double start = _activeFrequencyMerge.ranges.get(0).getStart() / getDivider(OrientationEnum.HORIZONTAL);
				double stop = start + total_length_mhz;

				setSpan(total_length_mhz);
				setStart(start);
				setStop(stop);
			}
		}

		if (_activeFrequencyMerge == null) {
			ProgramModeManager.getInstance().onFrequencyMergeUnloaded();
		} else {
			setShowLeftPanelOnSplitView(false);

			ProgramModeManager.getInstance().onFrequencyMergeLoaded();
		}

		sendNeedSaveMessage();
		sendActiveFrequencyMergeChange();
	}

	/**
	 * View state saved by saveState and restored by loadState
	 */
	private long _minXFrequencyMergeStart;
	private long _maxXFrequencyMergeStart;
	private long _amplitudeRefLevelFrequencyMergeStart;
	private long _amplitudeStepFrequencyMergeStart;

	public void saveState() {
		// Only one state is stored at a time,
		// so it is not saved again until loadState has restored it
		if (_minXFrequencyMergeStart != -1)
			return;

		_minXFrequencyMergeStart = getMin(OrientationEnum.HORIZONTAL) - getFrequencyOffsetLongValue();
		_maxXFrequencyMergeStart = getMax(OrientationEnum.HORIZONTAL) - getFrequencyOffsetLongValue();
		_amplitudeRefLevelFrequencyMergeStart = getMax(OrientationEnum.VERTICAL);
		_amplitudeStepFrequencyMergeStart = getStep(OrientationEnum.VERTICAL);
	}

	public void loadState() {
		setSpan((_maxXFrequencyMergeStart + getFrequencyOffsetLongValue()) / getDivider(OrientationEnum.HORIZONTAL) - (_minXFrequencyMergeStart + getFrequencyOffsetLongValue()) / getDivider(OrientationEnum.HORIZONTAL));
		setStart((_minXFrequencyMergeStart + getFrequencyOffsetLongValue()) / getDivider(OrientationEnum.HORIZONTAL));
		setStop((_maxXFrequencyMergeStart + getFrequencyOffsetLongValue()) / getDivider(OrientationEnum.HORIZONTAL));

		setAmplitudeStepLongValue(_amplitudeStepFrequencyMergeStart);
		setAmplitudeRefLevelLongValue(_amplitudeRefLevelFrequencyMergeStart);

		_minXFrequencyMergeStart = -1;
	}

	public long getMinXFrequencyMergeStart() {
		return _minXFrequencyMergeStart;
	}

	public void setMinXFrequencyMergeStart(long value) {
		_minXFrequencyMergeStart = value;
	}

	public long getMaxXFrequencyMergeStart() {
		return _maxXFrequencyMergeStart;
	}

	public void setMaxXFrequencyMergeStart(long value) {
		_maxXFrequencyMergeStart = value;
	}

	public long getAmplitudeRefLevelFrequencyMergeStart() {
		return _amplitudeRefLevelFrequencyMergeStart;
	}

	public void setAmplitudeRefLevelFrequencyMergeStart(long value) {
		_amplitudeRefLevelFrequencyMergeStart = value;
	}

	public long getAmplitudeStepFrequencyMergeStart() {
		return _amplitudeStepFrequencyMergeStart;
	}

	public void setAmplitudeStepFrequencyMergeStart(long value) {
		_amplitudeStepFrequencyMergeStart = value;
	}

	public void addRangeToEditableFrequencyMerge(FrequencyMergeRange range) {
		if (_editableFrequencyMerge == null) {
			return;
		}
		_editableFrequencyMerge.sourceRanges.add(range);
		_editableFrequencyMergeChanged = true;
	}

	private boolean _editableFrequencyMergeChanged;

	public void setIsEditableFrequencyMergeChanged(boolean value) {
		_editableFrequencyMergeChanged = value;
	}

	public boolean getIsEditableFrequencyMergeChanged() {
		return _editableFrequencyMergeChanged;
	}

	private long getActiveFrequencyMergeTotalLength() {
		if (_activeFrequencyMerge == null) {
			return 0;
		}
		long result = 0;
		for (int i = 0; i < _activeFrequencyMerge.ranges.size(); i++) {
			FrequencyMergeRange range = _activeFrequencyMerge.ranges.get(i);
			if (range != null) {
				result += range.getStop() - range.getStart();
			}
		}
		return result;
	}

	public void addActiveFrequencyMergeChangeHandler(Handler handler) {
		if (_activeFrequencyMergeChangeHandler == null) {
			_activeFrequencyMergeChangeHandler = new ArrayList<Handler>();
		}
		_activeFrequencyMergeChangeHandler.add(handler);
	}

	public void removeAllActiveFrequencyMergeChangeHandlers() {
		if (_activeFrequencyMergeChangeHandler == null) {
			_activeFrequencyMergeChangeHandler = new ArrayList<Handler>();
		}
		_activeFrequencyMergeChangeHandler.clear();
	}

	private void sendActiveFrequencyMergeChange() {
		if (_activeFrequencyMergeChangeHandler == null) {
			return;
		}
		if (_muteMode) {
			return;
		}

		for (int i = 0; i < _activeFrequencyMergeChangeHandler.size(); i++) {
			Handler handler = _activeFrequencyMergeChangeHandler.get(i);
			handler.sendEmptyMessage(21);
		}
	}

	/**
	 * FEATURES LIST MANIPULATION METHODS
	 */
	public void clearFeaturesList() {
		if (_featuresList != null) {
			_featuresList.clear();
		}
    }

    public void addFeature(FeatureModel feature) {
		if (_featuresList == null || feature == null) {
			return;
		}

		_featuresList.add(feature);
    }

	public void commitFeatureList() {
		sendFeaturesListCommitEventMessage();
    }

	public ArrayList<FeatureModel> getFeaturesList() {
		return _featuresList;
    }

	public FeatureModel getFeatureModelById(int featureId) {
		if (_featuresList == null) {
			return null;
		}

		for (FeatureModel feature : _featuresList) {
			if (feature.id == featureId) {
				return feature;
			}
		}

		return null;
    }

	public boolean haveAvailableFeatures() {
		if (_featuresList == null) {
			return false;
		}

		boolean available = false;
		for (FeatureModel feature : _featuresList) {
			available |= feature.featureAvailable;
		}

		return available;
    }

	public void addFeaturesListCommitEventHandler(Handler _h) {
		if (_featuresListCommitEventHandler == null) {
			_featuresListCommitEventHandler = new ArrayList<Handler>();
		}
		_featuresListCommitEventHandler.add(_h);
	}

	public void sendFeaturesListCommitEventMessage() {
		if (_featuresListCommitEventHandler == null) {
			return;
		}

		for (int i = 0; i < _featuresListCommitEventHandler.size(); i++) {
			Handler handler = _featuresListCommitEventHandler.get(i);
			handler.sendEmptyMessage(15);
		}
	}
}
