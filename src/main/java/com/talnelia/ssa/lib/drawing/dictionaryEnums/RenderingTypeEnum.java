/*
 * Maps the trace rendering index to its label, 0 for a line and 1 for bars.
 */
package com.talnelia.ssa.lib.drawing.dictionaryEnums;

import java.util.HashMap;

public class RenderingTypeEnum
{
    public static HashMap<Integer, String> getDictionary()
    {
        HashMap<Integer, String> dictionary = new HashMap<>();
        dictionary.put(0, "Line");
        dictionary.put(1, "Bars");
        return dictionary;
    }
}
