package com.talnelia.ssa.lib.drawing.graphComponent;

import com.talnelia.ssa.lib.entries.MeteringData;
import com.talnelia.ssa.lib.renderers.data.FrequencyBand;

import java.util.ArrayList;

/**
 * The graph component a platform renderer builds on: the public end of the component chain,
 * with the redraw and file-loading steps that need the chain's package members.
 */
public class SavableGraphComponent extends MultiTouchGraphComponent {

    public SavableGraphComponent() {
        super();
    }

    /**
     * The fade state is already set in the settings; every colour is read from them on update, so a full redraw applies it.
     */
    public void fade(boolean fade) {
        redraw();
    }

    public void updateRegions() {
        updateFrequencyBands();
    }

    /**
     * Rebuilds every part of the graph (border, grid, labels, regions, markers, traces).
     */
    protected void redraw() {
        setItemUpdated(1);
        updateView();
    }

    /**
     * Shows the sweep of a loaded file; measurementType (0 S21, 1 S11, 2 SWR) restores the file's tracking
     * normalization, -1 when the file holds none.
     */
    protected void applyLoadedFileData(ArrayList<MeteringData> data, int measurementType) {
        applyLoadedMeteringData(data);

        if (measurementType >= 0) {
            applyNormalizationData(data, measurementType);
        }
    }

    protected void applyFrequencyBands(ArrayList<FrequencyBand> frequencyBands) {
        setFrequencyBands(frequencyBands);
    }
}
