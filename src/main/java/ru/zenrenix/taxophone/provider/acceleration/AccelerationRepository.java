/*
 * Keeps one RequirementsInfo in memory, mirrors it as JSON in SettingsStore and pushes it to
 * observers through a BehaviorSubject, so a late subscriber gets the last value at once. The
 * constructor restores the stored copy, loadRequirements replaces it from the network, and
 * setCacheStatus only relabels it. Lists for a crew group are filtered from it on each call, and
 * the chosen ids live only in memory, keyed by crew-group id.
 */
package ru.zenrenix.taxophone.provider.acceleration;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.address.model.AddressMapper;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.preferences.SettingsStore;
import ru.zenrenix.taxophone.provider.requirements.model.Requirement;
import ru.zenrenix.taxophone.provider.requirements.model.RequirementsInfo;
import ru.zenrenix.taxophone.provider.response.ResponseData;
import ru.zenrenix.taxophone.provider.vtm.model.VtmItem;

/**
 * Order requirements of the taxi service, loaded from get_requirements and kept in the
 * preferences. Requirements marked as speed-ups are offered for a waiting order; the others are
 * the wishes of a new order. The chosen wishes are kept per crew group, and isSelected and
 * setSelected work on the selected crew group.
 */
public class AccelerationRepository {

    /**
     * Preference key of the serialized RequirementsInfo; store writes it and clear removes it.
     */
    private static final String KEY_REQUIREMENTS = "requirements_info";

    private static volatile AccelerationRepository instance;

    private final Gson gson = new Gson();
    private final BehaviorSubject<RequirementsInfo> infoSubject = BehaviorSubject.create();
    /**
     * Maps a crew-group id to the chosen requirement ids, and key 0 stands for no crew type. It is
     * held only in memory, so the choices last only as long as the process.
     */
    private final Map<Integer, Set<Long>> selectedIds = new HashMap<>();

    /**
     * Null until a stored or loaded copy exists; until then every list method gives an empty
     * result.
     */
    private RequirementsInfo info;

    private AccelerationRepository() {
        // Restores the stored copy without setting a validity state and without any network
        // request.
        String stored = SettingsStore.getString(KEY_REQUIREMENTS);
        if (stored != null) {
            info = gson.fromJson(stored, RequirementsInfo.class);
            infoSubject.onNext(info);
        }
    }

    public static AccelerationRepository getInstance() {
        if (instance == null) {
            synchronized (AccelerationRepository.class) {
                if (instance == null) {
                    instance = new AccelerationRepository();
                }
            }
        }
        return instance;
    }

    // cache

    public static boolean shouldUpdate(RequirementsInfo cached, VtmItem vtm) {
        // Refresh when there is no cache, no current VTM, or the cache belongs to another VTM.
        // Cached id 5 with current 7 gives true; 5 with 5 gives false.
        return cached == null || vtm == null || cached.getVtmId() != vtm.getId();
    }

    public RequirementsInfo getCacheInfo() {
        return info;
    }

    /**
     * Relabels the current info and emits the same object again; with no info nothing happens.
     */
    public void setCacheStatus(AddressMapper.ValidityState state) {
        if (info != null) {
            info.setValidityState(state);
            infoSubject.onNext(info);
        }
    }

    public Completable loadRequirements() {
        // Deferred: nothing is requested until something subscribes. An IOException from the
        // request reaches the subscriber as an error, and store is never reached, so the cache
        // stays as it was.
        return Completable.fromAction(() -> store(requestRequirements()));
    }

    private RequirementsInfo requestRequirements() throws IOException {
        JsonObject data = ResponseData.read(ZenreNixApi.getInstance().getRequirements());
        // A reply without a requirements array yields an empty list rather than an error.
        JsonArray items = data.has("requirements") ? data.getAsJsonArray("requirements") : new JsonArray();
        List<Requirement> requirements = gson.fromJson(items, new TypeToken<ArrayList<Requirement>>() {}.getType());
        VtmItem vtm = CityRepository.getInstance().getCurrentVtm();
        // Tags the list with the VTM it was loaded for, or 0 without one; shouldUpdate compares
        // this id later.
        return new RequirementsInfo(vtm != null ? vtm.getId() : 0, requirements);
    }

    private synchronized void store(RequirementsInfo loaded) {
        SettingsStore.putString(KEY_REQUIREMENTS, gson.toJson(loaded));
        // The state is set after the JSON is written, so NETWORK_VALID is applied only to the
        // in-memory copy.
        loaded.setValidityState(AddressMapper.ValidityState.NETWORK_VALID);
        info = loaded;
        infoSubject.onNext(loaded);
    }

    public Observable<RequirementsInfo> observeRequirementsInfo() {
        return infoSubject;
    }

    public RequirementsInfo getRequirementsInfo() {
        return info;
    }

    public RequirementsInfo getAcceleration() {
        return getRequirementsInfo();
    }

    public synchronized void clear() {
        SettingsStore.remove(KEY_REQUIREMENTS);
        info = null;
        selectedIds.clear();
    }

    // lists for a crew group

    private List<Requirement> filter(CrewType crewType, boolean accelerations) {
        List<Requirement> result = new ArrayList<>();
        if (info != null) {
            for (Requirement requirement : info.getOptions()) {
                // Hidden entries never appear, and the acceleration flag picks one of the two
                // lists. A null crew type skips the group check.
                if (!requirement.isHidden() && requirement.isAcceleration() == accelerations
                        && (crewType == null || requirement.fitsCrewGroup(crewType.getId()))) {
                    result.add(requirement);
                }
            }
        }
        return result;
    }

    /**
     * The wishes a new order of this crew group can have, as a new list each time.
     */
    public List<Requirement> getRequirements(CrewType crewType) {
        return filter(crewType, false);
    }

    public List<Requirement> getOptions(CrewType crewType) {
        return getRequirements(crewType);
    }

    /**
     * Keeps the order of the current wishes list and skips chosen ids no longer in it. For
     * example, chosen {3, 9} against wishes 9, 4 gives just 9.
     */
    public List<Requirement> getSelectedRequirements(CrewType crewType) {
        List<Requirement> result = new ArrayList<>();
        Set<Long> ids = selectedFor(crewType);
        for (Requirement requirement : getRequirements(crewType)) {
            if (ids.contains(requirement.getId())) {
                result.add(requirement);
            }
        }
        return result;
    }

    public List<Long> getRequirementIds(CrewType crewType) {
        List<Long> ids = new ArrayList<>();
        for (Requirement requirement : getSelectedRequirements(crewType)) {
            ids.add(requirement.getId());
        }
        return ids;
    }

    public List<Long> getAcceleration(CrewType crewType) {
        return getRequirementIds(crewType);
    }

    public List<Requirement> getAccelerations(CrewType crewType) {
        return filter(crewType, true);
    }

    /**
     * Both checks use the crew type that OrderProvider has selected at the moment of the call.
     */
    public boolean hasRequirements() {
        return !getRequirements(OrderProvider.getInstance().getCrewType()).isEmpty();
    }

    public boolean isEnabled() {
        return !getAccelerations(OrderProvider.getInstance().getCrewType()).isEmpty();
    }

    // selection

    private synchronized Set<Long> selectedFor(CrewType crewType) {
        // Every null crew type shares key 0. On first use an empty LinkedHashSet is created and
        // kept in the map, so later adds are remembered and the order of choice is preserved.
        int key = crewType != null ? crewType.getId() : 0;
        Set<Long> ids = selectedIds.get(key);
        if (ids == null) {
            ids = new LinkedHashSet<>();
            selectedIds.put(key, ids);
        }
        return ids;
    }

    public boolean isSelected(Requirement requirement) {
        // The crew type is read at each call, so switching groups in OrderProvider switches which
        // set is checked.
        return selectedFor(OrderProvider.getInstance().getCrewType()).contains(requirement.getId());
    }

    /**
     * Adding an id already present or removing one that is absent changes nothing, since the ids
     * form a set.
     */
    public void setSelected(Requirement requirement, boolean selected) {
        Set<Long> ids = selectedFor(OrderProvider.getInstance().getCrewType());
        if (selected) {
            ids.add(requirement.getId());
        } else {
            ids.remove(requirement.getId());
        }
    }

    public ArrayList<Long> getAccelerationState(CrewType crewType) {
        // Returns a copy in the order the ids were chosen, so changes to the returned list do not
        // reach the kept set.
        return new ArrayList<>(selectedFor(crewType));
    }

    /**
     * Restores the chosen wishes of the selected crew group; null leaves none chosen.
     */
    public void setAccelerationState(ArrayList<Long> state) {
        Set<Long> ids = selectedFor(OrderProvider.getInstance().getCrewType());
        ids.clear();
        if (state != null) {
            ids.addAll(state);
        }
    }
}
