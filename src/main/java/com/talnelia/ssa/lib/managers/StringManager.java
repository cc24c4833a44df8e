/*
 * Process-wide singleton that forwards language selection and string lookups to a provider
 * installed through initStringManagerProvider. Until one is installed, setLanguage does nothing
 * and getString returns an empty string.
 */
package com.talnelia.ssa.lib.managers;

import com.talnelia.ssa.lib.managers.interfaces.IStringManagerProvider;

public class StringManager {
    private IStringManagerProvider _stringManagerProvider;
    private static StringManager _instance;

    public static StringManager instance() {
       if(_instance == null){
           _instance = new StringManager();
       }
       return _instance;
    }

    private StringManager(){

    }

    /**
     * Replaces any earlier provider; later calls go only to the new one.
     */
    public void initStringManagerProvider(IStringManagerProvider stringManagerProvider){
        _stringManagerProvider = stringManagerProvider;
    }

    public void setLanguage(int languageCode){
        if(_stringManagerProvider != null){
            _stringManagerProvider.setLanguage(languageCode);
        }
    }

    public String getString(String stringId){
        if(_stringManagerProvider == null){
            return "";
        }
        return _stringManagerProvider.getString(stringId);
    }
}
