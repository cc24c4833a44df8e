/*
 * Describes one feature identified by an integer id. A four-character flag string sets whether the
 * feature is available, enabled, offered as a trial and currently in trial. The id selects the
 * feature's localized title and description from StringManager. The two sended flags and the trial
 * counters start at false and zero and are plain public fields; nothing in this class changes them
 * after construction.
 */
package com.talnelia.ssa.lib.entries;

import com.talnelia.ssa.lib.managers.StringManager;

public class FeatureModel {
    public int id;
    public boolean featureAvailable;
    public boolean featureEnabled;
    public boolean featureTrialAvailable;
    public boolean featureTrial;

    /**
     * Both start false whatever the model string holds.
     */
    public boolean featureGetTrialSended;
    public boolean featureBuySended;

    /**
     * Zero on both constructor paths: the early return skips their assignment, but int fields
     * already default to 0.
     */
    public int featureTrialMax;
    public int featureTrialLeft;

    public FeatureModel(int i, String model) {
        id = i;
        featureAvailable = false;
        featureEnabled = false;
        featureTrialAvailable = false;
        featureTrial = false;

        featureGetTrialSended = false;
        featureBuySended = false;

        // A null or empty model returns with every flag false; a non-empty model needs at least
        // four characters, otherwise charAt throws StringIndexOutOfBoundsException.
        if (model == null || model.contentEquals(""))
            return;

        // Each position is true only for the character '1', and characters after the fourth are
        // ignored; for example "1010" makes available and trial-available true, enabled and
        // in-trial false.
        featureAvailable = (model.charAt(0) == '1');
        featureEnabled = (model.charAt(1) == '1');
        featureTrialAvailable = (model.charAt(2) == '1');
        featureTrial = (model.charAt(3) == '1');

        featureTrialMax = 0;
        featureTrialLeft = 0;
    }

    /**
     * Ids 0 to 15 map to the key features_<id>_title, resolved through the StringManager singleton
     * on each call; a new id needs a case here and in getDescription.
     */
    public String getTitle() {
        switch (id) {
            case 0:
                return StringManager.instance().getString("features_0_title");
            case 1:
                return StringManager.instance().getString("features_1_title");
            case 2:
                return StringManager.instance().getString("features_2_title");
            case 3:
                return StringManager.instance().getString("features_3_title");
            case 4:
                return StringManager.instance().getString("features_4_title");
            case 5:
                return StringManager.instance().getString("features_5_title");
            case 6:
                return StringManager.instance().getString("features_6_title");
            case 7:
                return StringManager.instance().getString("features_7_title");
            case 8:
                return StringManager.instance().getString("features_8_title");
            case 9:
                return StringManager.instance().getString("features_9_title");
            case 10:
                return StringManager.instance().getString("features_10_title");
            case 11:
                return StringManager.instance().getString("features_11_title");
            case 12:
                return StringManager.instance().getString("features_12_title");
            case 13:
                return StringManager.instance().getString("features_13_title");
            case 14:
                return StringManager.instance().getString("features_14_title");
            case 15:
                return StringManager.instance().getString("features_15_title");
            // Any other id, including a negative one, gets an empty string without a lookup.
            default:
                return "";
        }
    }

    /**
     * Uses the same id range and key scheme as getTitle, with the _description suffix.
     */
    public String getDescription() {
        switch (id) {
            case 0:
                return StringManager.instance().getString("features_0_description");
            case 1:
                return StringManager.instance().getString("features_1_description");
            case 2:
                return StringManager.instance().getString("features_2_description");
            case 3:
                return StringManager.instance().getString("features_3_description");
            case 4:
                return StringManager.instance().getString("features_4_description");
            case 5:
                return StringManager.instance().getString("features_5_description");
            case 6:
                return StringManager.instance().getString("features_6_description");
            case 7:
                return StringManager.instance().getString("features_7_description");
            case 8:
                return StringManager.instance().getString("features_8_description");
            case 9:
                return StringManager.instance().getString("features_9_description");
            case 10:
                return StringManager.instance().getString("features_10_description");
            case 11:
                return StringManager.instance().getString("features_11_description");
            case 12:
                return StringManager.instance().getString("features_12_description");
            case 13:
                return StringManager.instance().getString("features_13_description");
            case 14:
                return StringManager.instance().getString("features_14_description");
            case 15:
                return StringManager.instance().getString("features_15_description");
            default:
                return "";
        }
    }

}
