package com.talnelia.ssa.menu.menuFragments;

import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.renderers.data.FrequencyBand;

/**
 * The edit page of the active frequency band (its items act on SettingsManager's active band). Each new value
 * and a removal or copy send UPDATE_REGIONS_MESSAGE, so that the graph draws the bands again. Remove removes the
 * band and goes back; Copy adds a copy of the band and goes on with the copy.
 */
public class RegionMenuFragment extends MenuFragment {
    private int _frequencyBandId = -1;

    /**
     * The band the page edits; MenuManager makes it the active band before it shows the page.
     */
    public void setFrequencyBandId(int frequencyBandId) {
        _frequencyBandId = frequencyBandId;
    }

    @Override
    void setNewValue(String paramName, String newValue, int paramType, boolean updateOnly) {
        super.setNewValue(paramName, newValue, paramType, updateOnly);

        sendMessage(UPDATE_REGIONS_MESSAGE, new Bundle());
    }

    @Override
    void removeItem() {
        _settingsManager.removeFrequencyBand();
        _frequencyBandId = -1;

        sendMessage(UPDATE_REGIONS_MESSAGE, new Bundle());

        super.removeItem();
    }

    @Override
    protected void copyItem() {
        FrequencyBand frequencyBand = _settingsManager.getFrequencyBandById(_frequencyBandId);
        if (frequencyBand == null) {
            return;
        }

        FrequencyBand copy = _settingsManager.copyFrequencyBand(frequencyBand);
        _frequencyBandId = copy.id;
        _settingsManager.setActiveFrequencyBand(copy.id);

        sendMessage(UPDATE_REGIONS_MESSAGE, new Bundle());

        setInputMode(null);
        update();
    }
}
