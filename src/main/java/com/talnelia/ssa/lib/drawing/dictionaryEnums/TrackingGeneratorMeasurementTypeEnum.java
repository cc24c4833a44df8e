/*
 * Maps the tracking measurement type index to its label: 0 S21, 1 S11, 2 SWR.
 */
package com.talnelia.ssa.lib.drawing.dictionaryEnums;

import java.util.HashMap;

public class TrackingGeneratorMeasurementTypeEnum
{
    public static HashMap<Integer, String> getDictionary()
    {
        HashMap<Integer, String> dictionary = new HashMap<>();
        dictionary.put(0, "S21");
        dictionary.put(1, "S11");
        dictionary.put(2, "SWR");
        return dictionary;
    }
}
