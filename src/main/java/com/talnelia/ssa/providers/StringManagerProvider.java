/*
 * Loads the UI strings for one language from an XML properties resource and answers lookups by id.
 * setLanguage resolves the language through LanguageEnum, using the JVM locale for "default" and
 * the "en" resource when the chosen language has none. A failed load leaves the strings already
 * held in place. getString returns "" for unknown ids and puts a server base URL, taken from a
 * system property, in front of values whose id ends in "_url".
 */
package com.talnelia.ssa.providers;

import com.talnelia.ssa.lib.drawing.dictionaryEnums.LanguageEnum;
import com.talnelia.ssa.lib.managers.interfaces.IStringManagerProvider;
import com.talnelia.ssa.lib.utils.log.Log;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class StringManagerProvider implements IStringManagerProvider {
    private static final String TAG = StringManagerProvider.class.getSimpleName();

    private static final String DEFAULT_LANGUAGE = "en";
    private static final String DEFAULT_SERVER_URL = "http://localhost:8080/";
    private static final String SERVER_URL_PROPERTY = "ssa.server.url";
    private static final String URL_KEY_SUFFIX = "_url";

    private Properties _strings = new Properties();

    public StringManagerProvider() {
        // Language code 0 is loaded at construction, so lookups work before any setLanguage call.
        setLanguage(0);
    }

    @Override
    public void setLanguage(int languageCode) {
        String language = LanguageEnum.getLanguageEntryValue(languageCode);
        // The "default" entry resolves to the JVM locale's language code; for example, a German
        // locale gives "de".
        if (language.contentEquals("default")) {
            language = Locale.getDefault().getLanguage();
        }

        Properties strings = loadStrings(language);
        // Falls back to "en" only when the language's own resource fails. A failing "en" is not
        // tried twice.
        if (strings == null && !language.contentEquals(DEFAULT_LANGUAGE)) {
            strings = loadStrings(DEFAULT_LANGUAGE);
        }
        // When neither resource loads, the previous strings stay in use. Right after construction
        // those are an empty Properties, so every lookup gives "".
        if (strings != null) {
            _strings = strings;
        }
    }

    @Override
    public String getString(String stringId) {
        String value = _strings.getProperty(stringId);
        if (value == null) {
            Log.i(TAG, "Missing string: " + stringId);
            // An unknown id is logged and yields "", so the UI shows blank text instead of
            // failing.
            return "";
        }
        if (stringId.endsWith(URL_KEY_SUFFIX)) {
            String serverUrl = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
            // The base and the value are joined with exactly one slash. For example, base
            // "host/app" or "host/app/" with value "a" both give "host/app/a".
            return serverUrl.endsWith("/") ? serverUrl + value : serverUrl + "/" + value;
        }
        return value;
    }

    private Properties loadStrings(String language) {
        // "en" maps to the unsuffixed values folder; any other code, such as "de", maps to
        // values-de.
        String path = language.contentEquals(DEFAULT_LANGUAGE) ? "/com/talnelia/ssa/res/values/strings.xml"
                : "/com/talnelia/ssa/res/values-" + language + "/strings.xml";
        try (InputStream stream = StringManagerProvider.class.getResourceAsStream(path)) {
            // A missing resource gives null rather than an exception, which lets setLanguage fall
            // back.
            if (stream == null) {
                return null;
            }
            Properties strings = new Properties();
            strings.loadFromXML(stream);
            return strings;
        } catch (Exception e) {
            // A malformed resource is logged and treated like a missing one.
            Log.e(TAG, e);
            return null;
        }
    }
}
