/*
 * Copies feature_id and key_xor from a JSON object when present; a missing key leaves id at 0 or
 * code null.
 */
package com.talnelia.ssa.lib.entries;

import org.json.JSONObject;

public class FeatureStartTrialResponseModel {

    public int id;
    public String code;

    public FeatureStartTrialResponseModel(JSONObject json) {
        if (json.has("feature_id"))
            id = json.getInt("feature_id");
        if (json.has("key_xor"))
            code = json.getString("key_xor");
    }

}
