/*
 * Builds a new map from each whole attenuation 0 to 40 to its label, 41 entries, e.g. 12 to "12
 * dB".
 */
package com.talnelia.ssa.lib.drawing.dictionaryEnums;

import java.util.HashMap;

public class AnalyzerAttenuationForNormalizedTrackingEnum
{
    public static HashMap<Integer, String> getDictionary()
    {
        HashMap<Integer, String> dictionary = new HashMap<>();
        for (int i = 0; i <= 40; i++) {
            dictionary.put(i, i + " dB");
        }
        return dictionary;
    }
}
