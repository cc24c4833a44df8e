package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.utils.log.Log;

import java.lang.reflect.Method;

/**
 * Calls a SettingsManager method by name, for the items whose property is named by their model's id
 * (get<id>, inc<id>, start<id>, get<id>Enum, ...). int, boolean and double arguments are passed as
 * Integer, Boolean and Double.
 */
final class SettingsMethods {
    private static final String TAG = SettingsMethods.class.getSimpleName();

    private SettingsMethods() {
    }

    /**
     * @return the method's result, or null if there is no such method or it fails
     */
    static Object invoke(SettingsManager settingsManager, String methodName, Object... args) {
        if (settingsManager == null) {
            return null;
        }

        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Boolean) {
                types[i] = boolean.class;
            }
            else if (args[i] instanceof Integer) {
                types[i] = int.class;
            }
            else if (args[i] instanceof Double) {
                types[i] = double.class;
            }
            else {
                types[i] = args[i].getClass();
            }
        }

        try {
            Method method = SettingsManager.class.getMethod(methodName, types);
            return method.invoke(settingsManager, args);
        } catch (Exception exception) {
            Log.e(TAG, exception);
            return null;
        }
    }

    static boolean getBoolean(SettingsManager settingsManager, String methodName) {
        Object value = invoke(settingsManager, methodName);

        return value instanceof Boolean && (Boolean) value;
    }

    static int getInteger(SettingsManager settingsManager, String methodName, int defaultValue) {
        Object value = invoke(settingsManager, methodName);

        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }
}
