/*
 * Shows one graph marker's frequency and amplitude as this item's value, either as absolute values
 * or as differences to marker 0, and moves the marker with the inherited minus and plus controls.
 * Every call looks the marker up again through getMarker, so the item holds no marker state of its
 * own. The two can-methods allow a step only when no automatic peak mode is on and the moved
 * frequency stays within the horizontal range. moveMarker then shifts the marker by the metering
 * step and re-sorts the markers.
 */
package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.lib.drawing.data.Marker;
import com.talnelia.ssa.lib.drawing.enums.OrientationEnum;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.utils.Util;
import com.talnelia.ssa.utils.GuiUtils;

/**
 * A marker of the graph (the model's id is the marker id): its frequency and amplitude, or in the delta marker
 * types its difference to the base marker (id 0). Selected, it shows "-" and "+", which move the marker one
 * metering step down or up within the shown range; not while the peaks are tracked automatically.
 */
public class MarkerMenuItem extends UpAndDownLabelValueMenuItem {
    private Marker getMarker() {
        // The model id must parse as an integer; a non-numeric id throws NumberFormatException
        // here.
        return _settingsManager.getMarkerById(Integer.parseInt(_pageItemModel.id));
    }

    @Override
    protected String getValueText() {
        Marker marker = getMarker();
        if (marker == null) {
            return "";
        }

        int markerType = _settingsManager.getMarkerType();
        Marker baseMarker = _settingsManager.getMarkerById(0);
        // A delta is shown only with a non-zero marker type, no automatic tracking, a marker other
        // than the base, and an existing base marker; otherwise the values are absolute.
        boolean delta = markerType != 0 && !isAutoMode(_settingsManager) && marker.id != 0 && baseMarker != null;

        String frequencyText;
        // The bit with value 2 of the marker type selects a frequency delta and the bit with value
        // 1 an amplitude delta, so type 3 gives both and type 1 only an amplitude delta.
        if (delta && (markerType & 2) != 0) {
            // Both frequencies are converted to real ones before subtracting; the sign is written
            // by hand and only the magnitude is formatted, so a delta of -1500 prints "-" followed
            // by the formatted 1500.
            long frequencyDelta = Util.virtualFrequencyToReal(_settingsManager, marker.getFrequency())
                    - Util.virtualFrequencyToReal(_settingsManager, baseMarker.getFrequency());
            frequencyText = (frequencyDelta >= 0 ? "+" : "-") + GuiUtils.longToHzValue(_settingsManager, Math.abs(frequencyDelta));
        }
        else {
            frequencyText = GuiUtils.longToHzValue(_settingsManager, Util.virtualFrequencyToReal(_settingsManager, marker.getFrequency()));
        }

        // A marker at the no-signal amplitude level shows its frequency alone.
        if (marker.amplitude == _settingsManager.getNoSignalAmplitudeLevel()) {
            return frequencyText;
        }

        boolean amplitudeDelta = delta && (markerType & 1) != 0;
        long amplitude = amplitudeDelta ? marker.amplitude - baseMarker.amplitude : marker.amplitude;
        // The raw amplitude is divided by the vertical divider; with a divider of 10, a raw delta
        // of 35 is formatted as 3.5.
        String amplitudeText = String.format(StringManager.instance().getString("amplitude_value_format_1"),
                (double) amplitude / _settingsManager.getDivider(OrientationEnum.VERTICAL));

        // Only a non-negative delta gets an explicit "+", because the format already prints "-"
        // for negative numbers; deltas are labelled in dB and absolute values in dBm.
        return frequencyText + ", " + (amplitudeDelta && amplitude >= 0 ? "+" : "") + amplitudeText + " "
                + StringManager.instance().getString(amplitudeDelta ? "dB_label" : "dBm_label");
    }

    /**
     * The marker's name as in the graph's marker table: "M n" for absolute markers, "Base:" and "D n" in the delta types.
     */
    public static String getTitle(SettingsManager settingsManager, Marker marker) {
        // In absolute or automatic modes markers are numbered from one, so id 0 gets the number 1;
        // in delta modes a delta marker keeps its id as its number.
        if (settingsManager.getMarkerType() == 0 || isAutoMode(settingsManager)) {
            return StringManager.instance().getString("marker_table_short_prefix") + " " + (marker.id + 1);
        }

        if (marker.id == 0) {
            return StringManager.instance().getString("marker_table_base_short_prefix");
        }

        return StringManager.instance().getString("marker_table_delta_short_prefix") + " " + marker.id;
    }

    /**
     * Any one of the three automatic tracking flags counts as automatic mode.
     */
    private static boolean isAutoMode(SettingsManager settingsManager) {
        return settingsManager.getAutoPeak() || settingsManager.getAutoSignalTrack() || settingsManager.getAutoMultiPeak();
    }

    private long getStep() {
        // The step is at least 1, so a zero or negative metering step still moves the marker and
        // the range checks test a real step.
        return Math.max(1, _settingsManager.getMeteringStepLongValue());
    }

    @Override
    protected boolean canDecrease() {
        Marker marker = getMarker();

        // With a minimum of 1000 and a step of 10, a marker at 1005 cannot go down, because 995
        // falls below the minimum.
        return marker != null && !isAutoMode(_settingsManager)
                && marker.getFrequency() - getStep() >= _settingsManager.getMin(OrientationEnum.HORIZONTAL);
    }

    @Override
    protected boolean canIncrease() {
        Marker marker = getMarker();

        return marker != null && !isAutoMode(_settingsManager)
                && marker.getFrequency() + getStep() <= _settingsManager.getMax(OrientationEnum.HORIZONTAL);
    }

    @Override
    protected void decrease() {
        moveMarker(-getStep());
    }

    @Override
    protected void increase() {
        moveMarker(getStep());
    }

    private void moveMarker(long step) {
        Marker marker = getMarker();
        if (marker == null) {
            return;
        }

        // The markers are re-sorted after each move, because the new frequency can carry this
        // marker past another one.
        marker.setFrequency(marker.getFrequency() + step);
        _settingsManager.sortMarkers();
    }
}
