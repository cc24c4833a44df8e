/*
 * Maps indexes 0 to 3 to output power labels rising in 3 dB steps from -4 to +5 dBm; each call
 * returns a new map.
 */
package com.talnelia.ssa.lib.drawing.dictionaryEnums;

import java.util.HashMap;

public class GeneratorOutputPowerEnum
{
    public static HashMap<Integer, String> getDictionary()
    {
        HashMap<Integer, String> dictionary = new HashMap<>();
        dictionary.put(0, "-4 dBm");
        dictionary.put(1, "-1 dBm");
        dictionary.put(2, "+2 dBm");
        dictionary.put(3, "+5 dBm");
        return dictionary;
    }
}
