package ru.zenrenix.taxophone.provider.storage;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import ru.zenrenix.taxophone.provider.driver.model.DriverProfile;
import ru.zenrenix.taxophone.provider.preferences.SettingsStore;

/**
 * Keeps the last loaded customization (driver id and JSON data) in the preferences, so it
 * survives restarts.
 */
public class DriverProfileStorage {

    private static final String KEY_DRIVER_ID = "driver_profile_id";
    private static final String KEY_DATA = "driver_profile_data";

    private static volatile DriverProfileStorage instance;

    private DriverProfileStorage() {
    }

    public static DriverProfileStorage getInstance() {
        if (instance == null) {
            synchronized (DriverProfileStorage.class) {
                if (instance == null) {
                    instance = new DriverProfileStorage();
                }
            }
        }
        return instance;
    }

    /**
     * Null when nothing is stored or the stored data no longer parses as a JSON object.
     */
    public DriverProfile loadProfile() {
        String data = SettingsStore.getString(KEY_DATA);
        if (data == null) {
            return null;
        }
        try {
            return new DriverProfile(SettingsStore.getLong(KEY_DRIVER_ID), JsonParser.parseString(data).getAsJsonObject());
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    public void saveProfile(DriverProfile profile) {
        SettingsStore.putLong(KEY_DRIVER_ID, profile.getDriverId());
        SettingsStore.putString(KEY_DATA, profile.getData().toString());
    }

    public void clear() {
        SettingsStore.remove(KEY_DRIVER_ID);
        SettingsStore.remove(KEY_DATA);
    }
}
