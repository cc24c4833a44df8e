/*
 * Maps the marker view style index to its label: 0 labels on the trace, 1 a table.
 */
package com.talnelia.ssa.lib.drawing.dictionaryEnums;

import java.util.HashMap;

public class MarkerViewStyleEnum
{
    public static HashMap<Integer, String> getDictionary()
    {
        HashMap<Integer, String> dictionary = new HashMap<>();
        dictionary.put(0, "Labels on trace");
        dictionary.put(1, "Table");
        return dictionary;
    }
}
