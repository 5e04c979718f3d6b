package ru.zenrenix.taxophone.provider.location;

import android.location.Location;

import ru.zenrenix.taxophone.provider.config.ConfigRepository;
import ru.zenrenix.taxophone.provider.preferences.SettingsStore;

/**
 * Last device fix and the location-settings prompt time, kept in the preferences. Whether a fix
 * was already obtained in this run is kept in memory only.
 */
public class LocationPreferences {

    private static final String KEY_LATITUDE = "last_location_latitude";
    private static final String KEY_LONGITUDE = "last_location_longitude";
    private static final String KEY_TIME = "last_location_time";
    private static final String KEY_PROMPT_TIME = "location_prompt_time";

    private static volatile LocationPreferences instance;

    private boolean locationRequested;

    private LocationPreferences() {
    }

    public static LocationPreferences getInstance() {
        if (instance == null) {
            synchronized (LocationPreferences.class) {
                if (instance == null) {
                    instance = new LocationPreferences();
                }
            }
        }
        return instance;
    }

    /**
     * Null when no fix is stored.
     */
    public Location getLocation() {
        if (SettingsStore.getString(KEY_LATITUDE) == null) {
            return null;
        }
        Location location = new Location("stored");
        location.setLatitude(Double.parseDouble(SettingsStore.getString(KEY_LATITUDE)));
        location.setLongitude(Double.parseDouble(SettingsStore.getString(KEY_LONGITUDE)));
        location.setTime(SettingsStore.getLong(KEY_TIME));
        return location;
    }

    /**
     * A null location removes the stored fix.
     */
    public void saveLocation(Location location) {
        if (location == null) {
            SettingsStore.remove(KEY_LATITUDE);
            SettingsStore.remove(KEY_LONGITUDE);
            SettingsStore.remove(KEY_TIME);
            return;
        }
        SettingsStore.putString(KEY_LATITUDE, String.valueOf(location.getLatitude()));
        SettingsStore.putString(KEY_LONGITUDE, String.valueOf(location.getLongitude()));
        SettingsStore.putLong(KEY_TIME, location.getTime());
    }

    public void setLastLocation(Location location) {
        saveLocation(location);
    }

    public void markLocationRequested() {
        locationRequested = true;
    }

    /**
     * The settings prompt may be forced until a fix has been obtained in this run.
     */
    public boolean isLocationRequestAllowed() {
        return !locationRequested;
    }

    public boolean isHighAccuracyEnabled() {
        return ConfigRepository.getInstance().getBoolean("use_high_accuracy_location");
    }

    public long getLastPromptTime() {
        return SettingsStore.getLong(KEY_PROMPT_TIME);
    }

    public void setLastPromptTime(long time) {
        SettingsStore.putLong(KEY_PROMPT_TIME, time);
    }

    /**
     * Forgets the prompt time and the requested mark. The fix itself is removed by
     * setLastLocation(null).
     */
    public void clear() {
        SettingsStore.remove(KEY_PROMPT_TIME);
        locationRequested = false;
    }
}
