/*
 * Maps step indexes 1 and 2 to amplitude step labels; there is no key 0.
 */
package com.talnelia.ssa.lib.drawing.dictionaryEnums;

import java.util.HashMap;

public class AmplitudeStepValueForBPEnum
{
    public static HashMap<Integer, String> getDictionary()
    {
        HashMap<Integer, String> dictionary = new HashMap<>();
        dictionary.put(1, "5 dB");
        dictionary.put(2, "1 dB");
        return dictionary;
    }
}
