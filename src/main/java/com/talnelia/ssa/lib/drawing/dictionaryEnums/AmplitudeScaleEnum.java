/*
 * Maps the amplitude scale index to its display label; each call builds a new map.
 */
package com.talnelia.ssa.lib.drawing.dictionaryEnums;

import java.util.HashMap;

public class AmplitudeScaleEnum
{
    public static HashMap<Integer, String> getDictionary()
    {
        HashMap<Integer, String> dictionary = new HashMap<>();
        dictionary.put(0, "10 dB/div");
        dictionary.put(1, "5 dB/div");
        return dictionary;
    }
}
