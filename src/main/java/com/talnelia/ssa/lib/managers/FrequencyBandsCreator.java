/*
 * Turns a region location id into the frequency bands to draw. It parses the region menu JSON,
 * finds the location, then lists bands from the topmost ancestor down to the location, numbering
 * them from 1 and scaling their frequencies by the horizontal divider. An unknown id yields an
 * empty list.
 */
package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.menu.RegionsLocationMenuParser;
import com.talnelia.ssa.lib.menu.models.RegionsLocationModel;
import com.talnelia.ssa.lib.renderers.data.FrequencyBand;
import com.talnelia.ssa.lib.utils.log.Log;

import java.util.ArrayList;

/**
 * Builds the frequency bands of a region location from "region_menu_json":
 * the bands of the location and of every location above it
 */
public class FrequencyBandsCreator {
    private static final String TAG = FrequencyBandsCreator.class.getSimpleName();
    public ArrayList<FrequencyBand> initFrequencyBandsList(String regionsLocation, long horizontalDivider) {
        ArrayList<FrequencyBand> frequencyBands = new ArrayList<>();

        // A null location is searched for as an empty id.
        String locationId = regionsLocation == null ? "" : regionsLocation;
        String jsonString = StringManager.instance().getString("region_menu_json");
        RegionsLocationModel location = RegionsLocationMenuParser.findById(new RegionsLocationMenuParser().parse(jsonString), locationId);
        if (location == null) {
            Log.i(TAG, "Unknown regions location: " + locationId);
            return frequencyBands;
        }

        ArrayList<RegionsLocationModel> path = new ArrayList<>();
        for (RegionsLocationModel model = location; model != null; model = model.parent) {
            // Inserting at index 0 reverses the parent chain, so the root's bands come first and
            // the location's own bands last.
            path.add(0, model);
        }

        for (RegionsLocationModel model : path) {
            for (RegionsLocationModel.Band band : model.bands) {
                FrequencyBand frequencyBand = new FrequencyBand();
                // Ids run 1, 2, 3 across all levels, not per location.
                frequencyBand.id = frequencyBands.size() + 1;
                frequencyBand.title = band.title;
                // The band value times the divider, rounded; e.g. 2.4 with a divider of 1000 gives
                // 2400.
                frequencyBand.startFrequency = Math.round(band.startFrequency * horizontalDivider);
                frequencyBand.stopFrequency = Math.round(band.stopFrequency * horizontalDivider);
                frequencyBand.setColor(band.color);
                frequencyBands.add(frequencyBand);
            }
        }

        return frequencyBands;
    }
}
