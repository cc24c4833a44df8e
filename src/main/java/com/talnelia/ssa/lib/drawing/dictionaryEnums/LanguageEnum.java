/*
 * Gives the language choices as index-to-label pairs and turns an index into its entry value,
 * where index 0 means the system default.
 */
package com.talnelia.ssa.lib.drawing.dictionaryEnums;

import java.util.HashMap;

public class LanguageEnum
{
    private static final String[] LANGUAGE_ENTRY_VALUES = {"default", "en"};

    public static HashMap<Integer, String> getDictionary()
    {
        HashMap<Integer, String> dictionary = new HashMap<>();
        dictionary.put(0, "System default");
        dictionary.put(1, "English");
        return dictionary;
    }

    public static String getLanguageEntryValue(int index)
    {
        // An index out of range, such as -1 or 2, falls back to the first entry value.
        if (index < 0 || index >= LANGUAGE_ENTRY_VALUES.length) {
            return LANGUAGE_ENTRY_VALUES[0];
        }
        return LANGUAGE_ENTRY_VALUES[index];
    }
}
