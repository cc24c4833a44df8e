/*
 * Maps marker type indexes to labels: 0 absolute, 1 and 2 a delta in amplitude or in frequency, 3
 * both deltas.
 */
package com.talnelia.ssa.lib.drawing.dictionaryEnums;

import java.util.HashMap;

public class MarkerTypeEnum
{
    public static HashMap<Integer, String> getDictionary()
    {
        HashMap<Integer, String> dictionary = new HashMap<>();
        dictionary.put(0, "Absolute");
        dictionary.put(1, "Amplitude delta");
        dictionary.put(2, "Frequency delta");
        dictionary.put(3, "Frequency and amplitude delta");
        return dictionary;
    }
}
