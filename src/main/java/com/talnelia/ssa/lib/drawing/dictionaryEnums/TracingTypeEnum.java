/*
 * Maps the tracing type index to its label: 0 stops after a count, 1 runs continuously.
 */
package com.talnelia.ssa.lib.drawing.dictionaryEnums;

import java.util.HashMap;

public class TracingTypeEnum
{
    public static HashMap<Integer, String> getDictionary()
    {
        HashMap<Integer, String> dictionary = new HashMap<>();
        dictionary.put(0, "Stop after count");
        dictionary.put(1, "Continuous");
        return dictionary;
    }
}
