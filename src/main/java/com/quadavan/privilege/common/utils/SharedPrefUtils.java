package com.quadavan.privilege.common.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quadavan.privilege.base.BaseApplication;

/**
 * The app's one preferences file, reached through BaseApplication.app.
 */
public class SharedPrefUtils {

    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(BaseApplication.app);
    }

    /**
     * Stores a String, Integer, Long or Boolean value.
     */
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.apply();
    }

    /**
     * The stored value, or null when there is none.
     */
    public static Object get(String key) {
        return getPrefs().getAll().get(key);
    }

    /**
     * The stored value when it has the default's type, otherwise the default.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T defaultValue) {
        Object value = get(key);
        return defaultValue.getClass().isInstance(value) ? (T) value : defaultValue;
    }

    public static void remove(String key) {
        getPrefs().edit().remove(key).apply();
    }
}
