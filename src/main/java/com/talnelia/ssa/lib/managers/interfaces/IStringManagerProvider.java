/*
 * Supplies strings by id; setLanguage takes an integer language code.
 */
package com.talnelia.ssa.lib.managers.interfaces;

public interface IStringManagerProvider {
    void setLanguage(int languageCode);

    String getString(String stringId);
}
