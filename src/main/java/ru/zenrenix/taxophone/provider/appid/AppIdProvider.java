/*
 * Returns a random UUID that identifies this install. It creates the id on the first call that
 * finds none stored and saves it under the "AppId" settings key, so later calls reuse it.
 */
package ru.zenrenix.taxophone.provider.appid;

import android.text.TextUtils;

import java.util.UUID;

import ru.zenrenix.taxophone.provider.preferences.SettingsStore;

public class AppIdProvider {

    private static String generateAppId() {
        return UUID.randomUUID().toString();
    }

    private static void saveAppId(String appId) {
        SettingsStore.putString("AppId", appId);
    }

    public static String getAppId() {
        String appId = SettingsStore.getString("AppId");
        // A missing value and an empty one are both treated as absent, so an empty stored id is
        // also replaced.
        if (TextUtils.isEmpty(appId)) {
            appId = generateAppId();
            saveAppId(appId);
        }

        return appId;
    }
}
