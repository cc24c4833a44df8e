/*
 * Tracks per-type normalization runs (short, open, load, keyed in an EnumMap) for a
 * tracking-generator mode and reports progress to registered handlers as integer message codes.
 * needStartNormalization arms a type; the next onMeteringStreamBegin starts the first armed one,
 * updateNormalizationData feeds samples into that type's DataList, and each onMeteringStreamEnd
 * advances its step until the step limit marks it normalized. Completion snapshots the vertical
 * maximum, generator amplitude and attenuation, and may move the reference level; once every type
 * is reset, that vertical maximum is restored. Subclasses supply the normalization set and data
 * lists, and _lock makes the stream and data callbacks return early.
 */
package com.talnelia.ssa.lib.managers.components.data;

import com.talnelia.ssa.lib.drawing.data.PointL;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.entries.MeteringData;
import com.talnelia.ssa.lib.entries.dataList.DataList;
import com.talnelia.ssa.lib.entries.dataList.DataListItem;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.components.data.enums.NormalizationType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

public abstract class TrackingGeneratorMode implements Serializable
{
  /**
   * Message codes passed to each handler's sendEmptyMessage; receivers see only the int, so the
   * values must stay distinct.
   */
  public static final int NORMALIZATION_STARTED = 0;
  public static final int NORMALIZATION_COMPLETE = 1;
  public static final int NORMALIZATION_ABORTED = 2;
  public static final int TRACKING_GENERATOR_STATE_CHANGED = 3;
  public static final int SETTINGS_CHANGED = 4;
  public static final int STOP_TRACING = 5;
  public static final int REF_PARAM_CHANGED = 6;
  public static final int SET_MAX_X_BEFORE_NORMALIZED = 7;
  /**
   * Not serialized, so after deserialization it is null until setSettingsManager is called again;
   * completion and per-type reset read it without a check.
   */
  transient SettingsManager _settingsManager;
  private final int _type;
  /**
   * Long.MAX_VALUE means no snapshot yet; completion stores the vertical maximum here and
   * resetNormalization(type) writes it back once no type is normalized.
   */
  private long _maxXBeforeNormalized;
  private final PointL _normalizationBorderMinLimit;
  private final PointL _normalizationBorderMaxLimit;
  private long _normalizationTrackingGeneratorAmplitude;
  private long _normalizationTrackingGeneratorAttenuation;
  private final Map<NormalizationType, Normalization> _normalizations;
  private final ArrayList<Handler> _handlers;
  /**
   * While true, stream callbacks and incoming samples are ignored; applyNormalizationData sets it.
   */
  boolean _lock;

  TrackingGeneratorMode(int type)
  {
    _type = type;
    _maxXBeforeNormalized = Long.MAX_VALUE;
    _handlers = new ArrayList<>();
    _normalizationBorderMinLimit = new PointL();
    _normalizationBorderMaxLimit = new PointL();
    _normalizations = new EnumMap<>(NormalizationType.class);

    // Runs during construction, before subclass field initializers, so overrides must not depend
    // on subclass fields.
    initNormalizations();
  }

  abstract void initNormalizations();

  /**
   * A second normalization of an already registered type is ignored, so the first one stays.
   */
  void addNormalization(Normalization normalization)
  {
    if (_normalizations.containsKey(normalization.getType()))
    {
      return;
    }

    _normalizations.put(normalization.getType(), normalization);
  }

  public void setSettingsManager(SettingsManager settingsManager)
  {
    _settingsManager = settingsManager;
  }

  /**
   * Skipped when no settings manager is set; otherwise the list is configured from current
   * settings before init() so init sees the new divider and limits.
   */
  void initDataList(DataList dataList)
  {
    if (_settingsManager == null)
    {
      return;
    }

    dataList.setDataListType(0);
    dataList.setHorizontalDivider(_settingsManager.getDivider(OrientationEnum.HORIZONTAL));
    dataList.setHorizontalMaxLimit(_settingsManager.getMaxLimit(OrientationEnum.HORIZONTAL));
    dataList.setNoSignalAmplitudeLevel(_settingsManager.getNoSignalAmplitudeLevel());
    dataList.setMaxFrequencyOffsetLongValue(_settingsManager.getMaxFrequencyOffsetLongValue());
    dataList.init();
  }

  /**
   * Unregistered types are ignored. Arming clears the normalized flag at once, but the run only
   * starts at the next metering stream begin.
   */
  public void needStartNormalization(NormalizationType type, int normalizationStepMaxCount)
  {
    if (!_normalizations.containsKey(type))
    {
      return;
    }

    Normalization normalization = _normalizations.get(type);

    normalization.setNormalized(false);
    normalization.setNeedStartNormalization(true);
    normalization.setNormalizationStepMaxCount(normalizationStepMaxCount);
  }

  /**
   * Clears only the in-progress flags; normalized and armed flags are left as they are, so an
   * armed type can still start on the next stream.
   */
  public void stopNormalizingProgress()
  {
    for (Map.Entry<NormalizationType, Normalization> entry : _normalizations.entrySet())
    {
      Normalization normalization = entry.getValue();
      normalization.setNormalizationInProgress(false);
    }

    sendMessage(TrackingGeneratorMode.NORMALIZATION_ABORTED);
    sendMessage(TrackingGeneratorMode.SETTINGS_CHANGED);
    sendMessage(TrackingGeneratorMode.TRACKING_GENERATOR_STATE_CHANGED);
  }

  public boolean isNormalizationInProgress()
  {
    boolean result = false;

    for (Map.Entry<NormalizationType, Normalization> entry : _normalizations.entrySet())
    {
      // True if any type is running; an empty map gives false.
      result |= entry.getValue().isNormalizationInProgress();
    }

    return result;
  }

  public boolean isNormalizationInProgress(NormalizationType type)
  {
    if (!_normalizations.containsKey(type))
    {
      return false;
    }

    Normalization normalization = _normalizations.get(type);
    return normalization.isNormalizationInProgress();
  }

  public boolean isNormalized()
  {
    boolean result = true;

    for (Map.Entry<NormalizationType, Normalization> entry : _normalizations.entrySet())
    {
      // True only if every type is normalized; an empty map gives true.
      result &= entry.getValue().isNormalized();
    }

    return result;
  }

  public boolean isNormalized(NormalizationType type)
  {
    if (!_normalizations.containsKey(type))
    {
      return false;
    }

    Normalization normalization = _normalizations.get(type);
    return normalization.isNormalized();
  }

  public void resetNormalization()
  {
    resetNormalization(false);
  }

  private void resetNormalization(boolean mute)
  {
    for (Map.Entry<NormalizationType, Normalization> entry : _normalizations.entrySet())
    {
      Normalization normalization = entry.getValue();
      normalization.setNormalized(false);
    }

    if (!mute)
    {
      sendMessage(TrackingGeneratorMode.SETTINGS_CHANGED);
      sendMessage(TrackingGeneratorMode.TRACKING_GENERATOR_STATE_CHANGED);
    }
  }

  public void resetNormalization(NormalizationType type)
  {
    resetNormalization(type, false);
  }

  /**
   * Unregistered types return before anything changes or any message is sent.
   */
  private void resetNormalization(NormalizationType type, boolean mute)
  {
    if (!_normalizations.containsKey(type))
    {
      return;
    }

    Normalization normalization = _normalizations.get(type);
    normalization.setNormalized(false);

    // check whether no normalization is left normalized
    boolean allNormalizationReset = true;

    for (Map.Entry<NormalizationType, Normalization> entry : _normalizations.entrySet())
    {
      Normalization currentNormalization = entry.getValue();
      // Scans all types, not just the one reset, so the vertical maximum is restored only when the
      // last normalized type is cleared.
      allNormalizationReset &= !currentNormalization.isNormalized();
    }

    // if all normalizations are reset
    if (allNormalizationReset)
    {
      // If no completion has happened since the last resetMaxXBeforeNormalized, this writes
      // Long.MAX_VALUE.
      _settingsManager.setMax(OrientationEnum.VERTICAL, getMaxXBeforeNormalized());
    }

    if (!mute)
    {
      sendMessage(TrackingGeneratorMode.SETTINGS_CHANGED);
      sendMessage(TrackingGeneratorMode.TRACKING_GENERATOR_STATE_CHANGED);
    }
  }

  /**
   * Starts at most one type per stream, the first armed one in enum order; others stay armed for
   * later streams.
   */
  public void onMeteringStreamBegin()
  {
    if (_lock)
    {
      return;
    }

    for (Map.Entry<NormalizationType, Normalization> entry : _normalizations.entrySet())
    {
      Normalization normalization = entry.getValue();
      boolean processed = processMeteringStreamBegin(normalization);

      if (processed)
      {
        // break
        return;
      }
    }
  }

  /**
   * Advances at most one running type per stream end, the first in enum order.
   */
  public void onMeteringStreamEnd()
  {
    if (_lock)
    {
      return;
    }

    for (Map.Entry<NormalizationType, Normalization> entry : _normalizations.entrySet())
    {
      Normalization normalization = entry.getValue();
      boolean processed = processMeteringStreamEnd(normalization);

      if (processed)
      {
        // break
        return;
      }
    }
  }

  boolean processMeteringStreamBegin(Normalization normalization)
  {
    boolean processed = false;

    if (normalization.isNeedStartNormalization())
    {
      normalization.setNormalizationInProgress(true);
      normalization.setNeedStartNormalization(false);
      // The step restarts here, so a re-armed type runs its full step count again.
      normalization.resetNormalizationStep();

      sendMessage(TrackingGeneratorMode.NORMALIZATION_STARTED);
      sendMessage(TrackingGeneratorMode.TRACKING_GENERATOR_STATE_CHANGED);
      processed = true;
    }

    return processed;
  }

  boolean processMeteringStreamEnd(Normalization normalization)
  {
    boolean processed = false;

    if (normalization.isNormalizationInProgress())
    {
      normalization.incNormalizationStep();
      int normalizationStep = normalization.getNormalizationStep();
      int normalizationStepMaxCount = normalization.getNormalizationStepMaxCount();

      // With a step limit of 3, and a step that starts at 0 and rises by one per stream end, the
      // third stream end completes the run. A limit of 0 or less completes on the first end.
      if (normalizationStep >= normalizationStepMaxCount)
      {
        normalization.setNormalizationInProgress(false);
        normalization.setNormalized(true);

        if (normalization.getType() == NormalizationType.LoadNormalization)
        {
          // Load-only hook, run before the shared completion work; the base version does nothing.
          onLoadNormalizationComplete();
        }

        onNormalizationComplete();
      }

      processed = true;
    }

    return processed;
  }

  void onLoadNormalizationComplete()
  {

  }

  private void onNormalizationComplete()
  {
    onNormalizationComplete(isNormalized());
  }

  /**
   * updateRefLevel is isNormalized(), so the reference level moves only when this completion
   * leaves every type normalized.
   */
  private void onNormalizationComplete(boolean updateRefLevel)
  {
    // Sent before the snapshot below is taken, so handlers see the old values.
    sendMessage(TrackingGeneratorMode.SET_MAX_X_BEFORE_NORMALIZED);

    // Taken before any setMax below, so it keeps the vertical maximum from before normalization.
    setMaxXBeforeNormalized(_settingsManager.getMax(OrientationEnum.VERTICAL));
    setNormalizationTrackingGeneratorAmplitude(_settingsManager.getTrackingGeneratorAmplitudeLongValue());
    setNormalizationTrackingGeneratorAttenuation(_settingsManager.getAttenuationLongValue());

    // The border top is ten vertical divisions: a divider of 100 gives 1000.
    setNormalizationBorderMaxLimitY(10L * _settingsManager.getDivider(OrientationEnum.VERTICAL));
    // Converts the tracking attenuation to whole divider units and negates it: 2000 with divider
    // 100 gives -20. Integer division drops any remainder.
    _settingsManager.setAnalyzerAttenuationForNormalizedTracking((int) -(_settingsManager.getAnalyzerAttenuationForTrackingLongValue() / _settingsManager.getDivider(OrientationEnum.VERTICAL)));

    // option to set ref level
    if (updateRefLevel)
    {
      long newMaxY = getNormalizationBorderMaxLimitY();
      _settingsManager.setMax(OrientationEnum.VERTICAL, newMaxY);
      // The amplitude step is read back after the new maximum is set, so it matches the updated
      // scale.
      _settingsManager.setAmplitudeStepLongValue(_settingsManager.getStep(OrientationEnum.VERTICAL));
    }

    // Read after the optional setMax, so the border's top Y equals the new reference level when it
    // was moved, replacing the ten-division value set above.
    setNormalizationBorder(_settingsManager.getMin(OrientationEnum.HORIZONTAL), _settingsManager.getMax(OrientationEnum.HORIZONTAL), _settingsManager.getMin(OrientationEnum.VERTICAL), _settingsManager.getMax(OrientationEnum.VERTICAL));

    sendMessage(TrackingGeneratorMode.SETTINGS_CHANGED);
    sendMessage(TrackingGeneratorMode.TRACKING_GENERATOR_STATE_CHANGED);
    sendMessage(TrackingGeneratorMode.NORMALIZATION_COMPLETE);
  }

  public int getType()
  {
    return _type;
  }

  public long getMaxXBeforeNormalized()
  {
    return _maxXBeforeNormalized;
  }

  public void setMaxXBeforeNormalized(long value)
  {
    _maxXBeforeNormalized = value;
  }

  public void resetMaxXBeforeNormalized()
  {
    _maxXBeforeNormalized = Long.MAX_VALUE;
  }

  /**
   * X holds the frequency range and Y the amplitude range.
   */
  private void setNormalizationBorder(long frequencyStart, long frequencyStop, long amplitudeStart, long amplitudeStop)
  {
    setNormalizationBorderMinLimitX(frequencyStart);
    getNormalizationBorderMinLimitY(amplitudeStart);
    setNormalizationBorderMaxLimitX(frequencyStop);
    setNormalizationBorderMaxLimitY(amplitudeStop);
  }

  public void setNormalizationBorderMinLimitX(long value)
  {
    _normalizationBorderMinLimit.x = value;
  }

  public long getNormalizationBorderMinLimitX()
  {
    return _normalizationBorderMinLimit.x;
  }

  public void getNormalizationBorderMinLimitY(long value)
  {
    _normalizationBorderMinLimit.y = value;
  }

  public long getNormalizationBorderMinLimitY()
  {
    return _normalizationBorderMinLimit.y;
  }

  public void setNormalizationBorderMaxLimitX(long value)
  {
    _normalizationBorderMaxLimit.x = value;
  }

  public long getNormalizationBorderMaxLimitX()
  {
    return _normalizationBorderMaxLimit.x;
  }

  public void setNormalizationBorderMaxLimitY(long value)
  {
    _normalizationBorderMaxLimit.y = value;
  }

  public long getNormalizationBorderMaxLimitY()
  {
    return _normalizationBorderMaxLimit.y;
  }

  public long getNormalizationTrackingGeneratorAmplitude()
  {
    return _normalizationTrackingGeneratorAmplitude;
  }

  public void setNormalizationTrackingGeneratorAmplitude(long value)
  {
    _normalizationTrackingGeneratorAmplitude = value;
  }

  public long getNormalizationTrackingGeneratorAttenuation()
  {
    return _normalizationTrackingGeneratorAttenuation;
  }

  public void setNormalizationTrackingGeneratorAttenuation(long value)
  {
    _normalizationTrackingGeneratorAttenuation = value;
  }

  Normalization getNormalization(NormalizationType type)
  {
    return _normalizations.get(type);
  }

  public void addHandler(Handler value)
  {
    _handlers.add(value);
  }

  public void removeHandler(Handler value)
  {
    _handlers.remove(value);
  }

  /**
   * Handlers are notified in the order they were added.
   */
  private void sendMessage(int what)
  {
    for (Handler handler : _handlers)
    {
      handler.sendEmptyMessage(what);
    }
  }

  /**
   * A sample is dropped when locked, when no type is running, or when the subclass has no data
   * list for it.
   */
  public void updateNormalizationData(long frequency, long amplitude)
  {
    if (_lock)
    {
      return;
    }

    DataList dataList = getActiveNormalizationData();

    if (dataList == null)
    {
      return;
    }

    dataList.updateAmplitude(frequency, amplitude, false);
  }

  /**
   * If several types are running, the last one in enum order wins.
   */
  private DataList getActiveNormalizationData()
  {
    DataList dataList = null;

    for (Map.Entry<NormalizationType, Normalization> entry : _normalizations.entrySet())
    {
      Normalization normalization = entry.getValue();

      if (normalization.isNormalizationInProgress())
      {
        NormalizationType normalizationType = normalization.getType();
        dataList = getNormalizationDataList(normalizationType);
      }
    }

    return dataList;
  }

  /**
   * The base mode has no data lists, so every data path here treats it as having nothing to update
   * or clear.
   */
  DataList getNormalizationDataList(NormalizationType normalizationType)
  {
    return null;
  }

  public void clearNormalizationData()
  {
    DataList dataList = getActiveNormalizationData();
    clearNormalizationData(dataList);
  }

  /**
   * Clears data for every NormalizationType value, registered or not, and sets the lock, which
   * nothing in this class clears.
   */
  public void applyNormalizationData(ArrayList<MeteringData> meteringDataList)
  {
    _lock = true;

    for (NormalizationType normalizationType : NormalizationType.values())
    {
      DataList dataList = getNormalizationDataList(normalizationType);
      clearNormalizationData(dataList);
    }

    for (Map.Entry<NormalizationType, Normalization> entry : _normalizations.entrySet())
    {
      Normalization normalization = entry.getValue();
      normalization.setNormalized(false);
    }
  }

  /**
   * Order matters: the list is configured and initialised before its trace parameters and contents
   * are reset, then it is put in stream-begin state.
   */
  private void clearNormalizationData(DataList dataList)
  {
    if (dataList == null)
    {
      return;
    }

    initDataList(dataList);
    dataList.updateTraceParam(0, 1, 5);
    dataList.clear();
    dataList.onMeteringStreamBegin();
  }

  /**
   * Copies the snapshot, border and generator values, then each type's calibration; both modes
   * must have the short, open and load types registered, as getNormalization returns null for a
   * missing one.
   */
  public void copyCalibrations(S11TrackingGeneratorMode trackingGeneratorMode)
  {
    setMaxXBeforeNormalized(trackingGeneratorMode.getMaxXBeforeNormalized());

    setNormalizationBorderMinLimitX(trackingGeneratorMode.getNormalizationBorderMinLimitX());
    getNormalizationBorderMinLimitY(trackingGeneratorMode.getNormalizationBorderMinLimitY());
    setNormalizationBorderMaxLimitX(trackingGeneratorMode.getNormalizationBorderMaxLimitX());
    setNormalizationBorderMaxLimitY(trackingGeneratorMode.getNormalizationBorderMaxLimitY());

    setNormalizationTrackingGeneratorAmplitude(trackingGeneratorMode.getNormalizationTrackingGeneratorAmplitude());
    setNormalizationTrackingGeneratorAttenuation(trackingGeneratorMode.getNormalizationTrackingGeneratorAttenuation());

    getNormalization(NormalizationType.ShortNormalization).copyCalibrations(trackingGeneratorMode.getNormalization(NormalizationType.ShortNormalization));
    getNormalization(NormalizationType.OpenNormalization).copyCalibrations(trackingGeneratorMode.getNormalization(NormalizationType.OpenNormalization));
    getNormalization(NormalizationType.LoadNormalization).copyCalibrations(trackingGeneratorMode.getNormalization(NormalizationType.LoadNormalization));
  }

  /**
   * The base mode passes amplitudes through unchanged.
   */
  public long getNormalizedAmplitude(long frequency, long amplitude)
  {
    return amplitude;
  }

  /**
   * Returns 0 when the mode has no data list for the type.
   */
  public long getNormalization(long frequency, NormalizationType normalizationType)
  {
    DataList dataList = getNormalizationDataList(normalizationType);

    if (dataList != null)
    {
      return getNormalization(frequency, normalizationType, dataList);
    }

    return 0;
  }

  private long getNormalization(long frequency, NormalizationType normalizationType, DataList dataList)
  {
    Normalization normalization = getNormalization(normalizationType);

    // A type that is not normalized contributes 0.
    if (!normalization.isNormalized())
    {
      return 0;
    }

    // get amplitude, falling back to the previous item when there is no signal
    DataListItem normalizeItem = dataList.getItem(frequency);
    // With a no-signal level of -12000, an item at -12000 whose previous item holds -3500 gives
    // -3500; the first item, which has no previous one, returns -12000 itself.
    return normalizeItem.getAmplitude() != _settingsManager.getNoSignalAmplitudeLevel() || normalizeItem.prev == null ? normalizeItem.getAmplitude() : normalizeItem.prev.getAmplitude();
  }
}
