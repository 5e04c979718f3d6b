/*
 * Keeps the current driver profile in memory and loads it lazily from DriverProfileStorage. It
 * publishes each non-null profile through a BehaviorProcessor, which hands the latest one to new
 * subscribers.
 */
package ru.zenrenix.taxophone.provider.driver.cache;

import ru.zenrenix.taxophone.provider.driver.model.DriverProfile;
import ru.zenrenix.taxophone.provider.storage.DriverProfileStorage;

/**
 * Кэширует профиль водителя.
 */
public class DriverProfileHolder {
    private io.reactivex.processors.BehaviorProcessor<DriverProfile> profileSubject;
    /**
     * The in-memory copy is null until it is loaded, and again after clearProfile.
     */
    private DriverProfile profile;

    /**
     * Seeds profileSubject from storage only when a stored profile exists. A null profile is never
     * passed to onNext, here or in setProfile.
     */
    public DriverProfileHolder() {
        profileSubject = io.reactivex.processors.BehaviorProcessor.create();
        profile = DriverProfileStorage.getInstance().loadProfile();
        if (profile != null) {
            profileSubject.onNext(profile);
        }
    }

    /**
     * Static and separate from setProfile, which changes only the in-memory copy and the
     * processor.
     */
    public static void saveProfile(DriverProfile profile){
        DriverProfileStorage.getInstance().saveProfile(profile);
    }

    public io.reactivex.processors.BehaviorProcessor<DriverProfile> getProfileSubject() {
        return profileSubject;
    }

    public DriverProfile getProfile() {
        // After clearProfile this reloads from the storage that clearProfile has just cleared.
        if (profile == null){
            profile =  DriverProfileStorage.getInstance().loadProfile();
        }

        return profile;
    }

    public void setProfile(DriverProfile profile) {
        this.profile = profile;
        if (profile != null) {
            profileSubject.onNext(profile);
        }
    }

    /**
     * Emits nothing, so subscribers keep seeing the last profile.
     */
    public void clearProfile() {
        DriverProfileStorage.getInstance().clear();
        profile = null;
    }
}
