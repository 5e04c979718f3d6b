/*
 * Reads and writes sign-in values through SettingsStore, one fixed key per value, so any part of
 * the app sees the same stored state. clearCredentials() removes the token, login, password and
 * names. It keeps the attempt marker and the code request time and phone, which therefore outlive
 * a sign-out. The code request time is saved as milliseconds together with its phone and read back
 * as a Date.
 */
package ru.zenrenix.taxophone.provider.auth.internal.storage;

import android.text.TextUtils;

import java.util.Date;

import ru.zenrenix.taxophone.provider.preferences.SettingsStore;

/**
 * Sign-in data kept in the preferences: token, login (phone), password, the accepted privacy
 * version and the time and phone of the last code request.
 */
public class AuthPreferences {

    /**
     * These strings are the stored keys; renaming one makes the value saved under the old key
     * unreadable.
     */
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_LOGIN = "auth_login";
    private static final String KEY_PASSWORD = "auth_password";
    private static final String KEY_FIRST_NAME = "auth_first_name";
    private static final String KEY_LAST_NAME = "auth_last_name";
    private static final String KEY_ATTEMPT_MARKER = "auth_attempt_marker";
    /**
     * Saved as epoch milliseconds; getCodeRequestDate reads a stored 0 as no request.
     */
    private static final String KEY_CODE_REQUEST_TIME = "auth_code_request_time";
    private static final String KEY_CODE_REQUEST_PHONE = "auth_code_request_phone";

    public static String getAuthToken() {
        return SettingsStore.getString(KEY_AUTH_TOKEN);
    }

    public static void setAuthToken(String authToken) {
        SettingsStore.putString(KEY_AUTH_TOKEN, authToken);
    }

    public static String getLogin() {
        return SettingsStore.getString(KEY_LOGIN);
    }

    public static void setLogin(String login) {
        SettingsStore.putString(KEY_LOGIN, login);
    }

    /**
     * Removes only the login, so hasStoredCredentials() turns false while the password stays
     * stored.
     */
    public static void clearLogin() {
        SettingsStore.remove(KEY_LOGIN);
    }

    public static String getPassword() {
        return SettingsStore.getString(KEY_PASSWORD);
    }

    public static void setPassword(String password) {
        SettingsStore.putString(KEY_PASSWORD, password);
    }

    /**
     * Both the login and the password must be non-empty; a stored password with no login gives
     * false.
     */
    public static boolean hasStoredCredentials() {
        return !TextUtils.isEmpty(getLogin()) && !TextUtils.isEmpty(getPassword());
    }

    /**
     * The attempt marker and the code request time and phone are not removed here.
     */
    public static void clearCredentials() {
        SettingsStore.remove(KEY_AUTH_TOKEN);
        SettingsStore.remove(KEY_LOGIN);
        SettingsStore.remove(KEY_PASSWORD);
        SettingsStore.remove(KEY_FIRST_NAME);
        SettingsStore.remove(KEY_LAST_NAME);
    }

    public static String getFirstName() {
        return SettingsStore.getString(KEY_FIRST_NAME);
    }

    public static String getLastName() {
        return SettingsStore.getString(KEY_LAST_NAME);
    }

    /**
     * Both names are written together, so a caller that changes one must pass the other as well.
     */
    public static void setNames(String firstName, String lastName) {
        SettingsStore.putString(KEY_FIRST_NAME, firstName);
        SettingsStore.putString(KEY_LAST_NAME, lastName);
    }

    public static int getSavedAttemptMarker() {
        return SettingsStore.getInt(KEY_ATTEMPT_MARKER);
    }

    /**
     * Stores the marker that the current terms version is compared against.
     */
    public static void saveAttemptMarker(int marker) {
        SettingsStore.putInt(KEY_ATTEMPT_MARKER, marker);
    }

    /**
     * Null when no code was ever requested.
     */
    public static Date getCodeRequestDate() {
        long time = SettingsStore.getLong(KEY_CODE_REQUEST_TIME);
        // A request saved with Date(0) also reads back as null, because 0 is the "none" value.
        return time == 0 ? null : new Date(time);
    }

    public static void setCodeRequestDate(Date date, String phone) {
        // The date must not be null, because getTime is called on it. The time and phone are
        // written together, so they always describe the same request.
        SettingsStore.putLong(KEY_CODE_REQUEST_TIME, date.getTime());
        SettingsStore.putString(KEY_CODE_REQUEST_PHONE, phone);
    }

    /**
     * The phone the last code went to.
     */
    public static String getCodeRequestPhone() {
        // Reads the phone saved by the most recent setCodeRequestDate call.
        return SettingsStore.getString(KEY_CODE_REQUEST_PHONE);
    }
}
