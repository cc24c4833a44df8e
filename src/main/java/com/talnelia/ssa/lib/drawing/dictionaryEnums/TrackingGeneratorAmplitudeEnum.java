/*
 * Maps indexes 0 to 10 to amplitude labels falling 1 dBm per step from -15 dBm.
 */
package com.talnelia.ssa.lib.drawing.dictionaryEnums;

import java.util.HashMap;

public class TrackingGeneratorAmplitudeEnum
{
    public static HashMap<Integer, String> getDictionary()
    {
        HashMap<Integer, String> dictionary = new HashMap<>();
        for (int i = 0; i <= 10; i++) {
            // (-15 - i) maps index 3 to "-18 dBm" and index 10 to "-25 dBm".
            dictionary.put(i, (-15 - i) + " dBm");
        }
        return dictionary;
    }
}
