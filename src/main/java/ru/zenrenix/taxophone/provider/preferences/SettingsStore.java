/*
 * Reads and writes single typed values in one private preference file named "taxophone_settings",
 * fetched from the application context on every call. Getters fall back to fixed defaults when a
 * key is absent (null string, false, 0), so a caller cannot tell an unset key from a stored
 * default. Each write opens its own editor and applies it.
 */
package ru.zenrenix.taxophone.provider.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Set;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Static wrapper over the app's SharedPreferences. Writes are applied asynchronously.
 */
public class SettingsStore {

    private static final String PREFERENCES_NAME = "taxophone_settings";

    /**
     * Looked up on each call rather than kept; Android hands back the same instance for the same
     * name, so reads see writes already applied by other callers.
     */
    private static SharedPreferences getPreferences() {
        return TaxophoneApplication.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Never null: a missing key gives an empty set.
     */
    public static Set<String> getStringSet(String key) {
        return getPreferences().getStringSet(key, new HashSet<>());
    }

    public static void putStringSet(String key, Set<String> values) {
        getPreferences().edit().putStringSet(key, values).apply();
    }

    public static String getString(String key) {
        // Unlike the other getters, a missing key gives null here rather than a default value.
        return getPreferences().getString(key, null);
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return getPreferences().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * Writes the same key as putBoolean; both names lead to one editor write.
     */
    public static void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public static int getInt(String key) {
        return getPreferences().getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static long getLong(String key) {
        return getPreferences().getLong(key, 0);
    }

    public static void putLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static void remove(String key) {
        getPreferences().edit().remove(key).apply();
    }

    /**
     * Reads the installed versionCode of this package and throws when the package name is not
     * found.
     */
    public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }
}
