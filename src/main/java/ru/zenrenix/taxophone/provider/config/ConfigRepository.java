/*
 * Keeps one process-wide driver profile behind a lazily created singleton and serves typed
 * configuration values from it. loadConfig fetches a profile through DriverProfileLoader, marks it
 * NETWORK_VALID, saves it and places it in the DriverProfileHolder. The getters read from whatever
 * profile the holder has at that moment. When no profile is loaded, the typed getters return null,
 * 0, false or an empty list. getConfigSubject hands out the holder's BehaviorProcessor, which was
 * captured when the repository was built.
 */
package ru.zenrenix.taxophone.provider.config;

import io.reactivex.Completable;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.Maybe;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.driver.cache.DriverProfileHolder;
import ru.zenrenix.taxophone.provider.driver.cache.DriverProfileLoader;
import ru.zenrenix.taxophone.provider.driver.model.DriverProfile;
import ru.zenrenix.taxophone.provider.address.model.AddressMapper;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.vtm.model.VtmItem;

public class ConfigRepository {

    private DriverProfileHolder store = new DriverProfileHolder();
    /**
     * Field initialisers run in textual order, so store must stay declared above this line or
     * getProfileSubject would be called on null.
     */
    private BehaviorProcessor<DriverProfile> configSubject = store.getProfileSubject();
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile ConfigRepository instance;

    private ConfigRepository() {
    }

    /**
     * The outer check skips locking once the instance exists. The inner check stops two threads
     * that both passed the outer check from each creating an instance.
     */
    public static ConfigRepository getInstance() {
        if (instance == null) {
            synchronized (ConfigRepository.class) {
                if (instance == null) {
                    instance = new ConfigRepository();
                }
            }
        }
        return instance;
    }

    /**
     * The validity state is set before saving, so both the persisted copy and the in-memory copy
     * carry NETWORK_VALID. An exception from either call surfaces as the Completable's error.
     */
    private DriverProfile markValidAndStore(DriverProfile newConfig) throws Exception {
        newConfig.setValidityState(AddressMapper.ValidityState.NETWORK_VALID);
        DriverProfileHolder.saveProfile(newConfig);
        store.setProfile(newConfig);
        return newConfig;
    }

    /**
     * A missing profile counts as stale. Otherwise the driver ids are compared, so a stored id of
     * 5 against a login id of 7 gives true. loginItem is only read when current is non-null.
     */
    public static boolean isStale(DriverProfile current, VtmItem loginItem) {
        return current == null || current.getDriverId() != loginItem.getDriverId();
    }

    /**
     * The log line runs as soon as this is called, but loading is deferred until subscription. If
     * loadProfile returns null, the Maybe completes empty, map is skipped, nothing is stored and
     * the Completable still completes.
     */
    public Completable loadConfig() {
        ErrorLogger.getInstance().log(ConfigRepository.class, "LOADING", "I started");

        return Maybe.fromCallable(DriverProfileLoader::loadProfile)
                .map(newConfig -> markValidAndStore(newConfig))
                .ignoreElement();
    }

    public String getString(String key) {
        if (store.getProfile() == null) {
            return null;
        }
        return store.getProfile().getString(key);
    }

    public double getDouble(String key) {
        if (store.getProfile() == null) {
            return 0;
        }
        return store.getProfile().getDouble(key);
    }

    public int getInt(String key) {
        if (store.getProfile() == null) {
            return 0;
        }
        return store.getProfile().getInt(key);
    }

    public long getLong(String key) {
        if (store.getProfile() == null) {
            return 0;
        }
        return store.getProfile().getLong(key);
    }

    public boolean getBoolean(String key) {
        if (store.getProfile() == null) {
            return false;
        }
        return store.getProfile().getBoolean(key);
    }

    public ArrayList<String> getStringList(String key) {
        if (store.getProfile() == null) {
            return new ArrayList<>();
        }
        return store.getProfile().getStringList(key);
    }

    /**
     * Unlike getStringList, this reads through the profile's getSourceUrls.
     */
    public ArrayList<String> getStringArrayList(String key) {
        if (store.getProfile() == null) {
            return new ArrayList<>();
        }
        return store.getProfile().getSourceUrls(key);
    }

    /**
     * Returns the same object as getConfig.
     */
    public DriverProfile getCacheInfo() {
        return store.getProfile();
    }

    public DriverProfile getConfig() {
        return store.getProfile();
    }

    public BehaviorProcessor<DriverProfile> getConfigSubject() {
        return configSubject;
    }

    /**
     * Does nothing when no profile is loaded. Otherwise it mutates the current profile and hands
     * the same object back to the holder. Unlike markValidAndStore, it does not call saveProfile.
     */
    public void setState(AddressMapper.ValidityState state) {
        DriverProfile current = getConfig();
        if (current == null) {
            return;
        }
        current.setValidityState(state);
        store.setProfile(current);
    }

    /**
     * The repository keeps no copy of its own, so clearing the holder makes every getter fall back
     * to its default.
     */
    public void clear() {
        store.clearProfile();
    }

    public int getMinAndroidVersion() {
        return store.getProfile().getInt("min_android_version");
    }
}
