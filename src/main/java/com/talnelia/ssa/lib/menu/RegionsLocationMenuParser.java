/*
 * Turns the region-location JSON into a tree of models: parse walks the array recursively through
 * parseItems, links each child to its parent and fills its bands through parseBand. Any parse
 * error empties the whole result, so callers get either the full tree or an empty list. findById
 * then searches the built tree depth first.
 */
package com.talnelia.ssa.lib.menu;

import com.talnelia.ssa.lib.menu.models.RegionsLocationModel;
import com.talnelia.ssa.lib.utils.log.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Parses the region locations tree: an array of {"id", "title", "bands": [{"title", "start", "stop", "color"}], "items": [...]},
 * band frequencies in MHz, color as "#RRGGBB"
 */
public class RegionsLocationMenuParser {
    private static final String TAG = RegionsLocationMenuParser.class.getSimpleName();

    public ArrayList<RegionsLocationModel> parse(String jsonString) {
        ArrayList<RegionsLocationModel> result = new ArrayList<>();
        try {
            parseItems(new JSONArray(jsonString), null, result);
        } catch (Exception e) {
            Log.e(TAG, e);
            // A failure partway through would leave the locations parsed so far in the list;
            // clearing it makes the result all or nothing.
            result.clear();
        }
        return result;
    }

    /** Finds a location anywhere in the tree; "" finds the "global" location */
    public static RegionsLocationModel findById(ArrayList<RegionsLocationModel> models, String id) {
        for (RegionsLocationModel model : models) {
            // A location matches its own id, and an empty id matches the first location with id
            // "global" in depth-first order; each item is checked before its children.
            if (model.id.contentEquals(id) || (model.id.contentEquals("global") && id.isEmpty())) {
                return model;
            }
            RegionsLocationModel result = findById(model.items, id);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private void parseItems(JSONArray jsonItems, RegionsLocationModel parent, ArrayList<RegionsLocationModel> items) {
        for (int i = 0; i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.getJSONObject(i);

            RegionsLocationModel model = new RegionsLocationModel();
            model.id = jsonItem.getString("id");
            // A missing title falls back to the id, while a missing id throws and empties the
            // whole parse result.
            model.title = jsonItem.optString("title", model.id);
            model.parent = parent;

            JSONArray jsonBands = jsonItem.optJSONArray("bands");
            if (jsonBands != null) {
                for (int j = 0; j < jsonBands.length(); j++) {
                    model.bands.add(parseBand(jsonBands.getJSONObject(j)));
                }
            }

            JSONArray jsonChildren = jsonItem.optJSONArray("items");
            if (jsonChildren != null) {
                parseItems(jsonChildren, model, model.items);
            }

            items.add(model);
        }
    }

    private RegionsLocationModel.Band parseBand(JSONObject jsonBand) {
        RegionsLocationModel.Band band = new RegionsLocationModel.Band();
        band.title = jsonBand.getString("title");
        band.startFrequency = jsonBand.getDouble("start");
        band.stopFrequency = jsonBand.getDouble("stop");
        // Skips the leading '#' and forces full alpha, so "#FF8000" gives 0xFFFF8000.
        band.color = 0xFF000000 | Integer.parseInt(jsonBand.getString("color").substring(1), 16);
        return band;
    }
}
