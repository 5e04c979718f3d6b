/*
 * Holds the process-wide crew group state: a full list restored from the preferences at
 * construction or fetched by loadCrewTypes, a copy filtered for the current client type, a
 * validity state and the selected group. Changes to the full list or the validity state end in
 * updateCrewGroups. It rebuilds the filtered copy, re-resolves the selection against it and
 * publishes the result to observers. The client type is read only there, so the rebuild must run
 * again after the client type changes. Lookups by id and the name map read the full list, while
 * the default and the selection come from the filtered one.
 */
package ru.zenrenix.taxophone.provider.crewtype;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.address.model.AddressMapper;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.clienttype.ClientTypeProvider;
import ru.zenrenix.taxophone.provider.clienttype.model.ClientTypeState;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewGroupList;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.preferences.SettingsStore;
import ru.zenrenix.taxophone.provider.response.ResponseData;
import ru.zenrenix.taxophone.provider.vtm.model.VtmItem;

/**
 * Crew groups (tariffs, car classes) of the current taxi service, loaded from get_crew_groups and
 * kept in the preferences. The shown list is the loaded one narrowed to the classes the current
 * client type allows. The selected group is always one of the shown ones, or null when none is
 * shown.
 */
public class OrderProvider {

    /**
     * Preferences key of the full, unfiltered list as JSON; read once in the constructor,
     * rewritten by each successful load and removed by clear.
     */
    private static final String KEY_CREW_GROUPS = "crew_groups";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * half-built instance.
     */
    private static volatile OrderProvider instance;

    private final Gson gson = new Gson();
    /**
     * Replays the last published filtered list to each new subscriber; it emits nothing until a
     * first rebuild with a non-null full list, and clear publishes nothing.
     */
    private final BehaviorSubject<CrewGroupList> crewGroupsSubject = BehaviorSubject.create();

    /**
     * Full list as stored or fetched, null until one exists; source of the id lookups and the name
     * map.
     */
    private CrewGroupList loaded;
    private CrewGroupList crewGroups;
    /**
     * Copied into both lists on every rebuild; a successful load sets it to NETWORK_VALID and
     * clear resets it.
     */
    private AddressMapper.ValidityState validityState = AddressMapper.ValidityState.NOT_CHECKED;
    private CrewType selected;
    private boolean redrawNeeded;

    private OrderProvider() {
        // Restores the cached list so getters have data before any network call; its validity
        // stays NOT_CHECKED until setCacheStatus or a load changes it.
        String stored = SettingsStore.getString(KEY_CREW_GROUPS);
        if (stored != null) {
            loaded = gson.fromJson(stored, CrewGroupList.class);
            updateCrewGroups();
        }
    }

    public static OrderProvider getInstance() {
        if (instance == null) {
            synchronized (OrderProvider.class) {
                if (instance == null) {
                    instance = new OrderProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Example: a cache loaded for service id 5 while the current service has id 7 needs an update;
     * so does a missing cache or a missing current service.
     */
    public static boolean shouldUpdate(CrewGroupList cached, VtmItem vtm) {
        return cached == null || vtm == null || cached.getVtmId() != vtm.getId();
    }

    public CrewGroupList getCacheInfo() {
        return loaded;
    }

    public void setCacheStatus(AddressMapper.ValidityState state) {
        // Kept even when no list is loaded, in which case the rebuild below does nothing.
        validityState = state;
        updateCrewGroups();
    }

    public Single<CrewGroupList> loadCrewTypes() {
        // Lazy: the request runs on subscription, on the subscriber's scheduler; on success the
        // list is stored and published before the result reaches the subscriber, and an error
        // leaves the cache untouched.
        return Single.fromCallable(this::requestCrewGroups)
                .doOnSuccess(this::store);
    }

    private CrewGroupList requestCrewGroups() throws IOException {
        JsonObject data = ResponseData.read(ZenreNixApi.getInstance().getCrewGroups());
        // A response without crew_groups yields an empty list, which is stored like any other
        // result and leaves nothing shown and nothing selected.
        JsonArray items = data.has("crew_groups") ? data.getAsJsonArray("crew_groups") : new JsonArray();
        List<CrewType> crewTypes = gson.fromJson(items, new TypeToken<ArrayList<CrewType>>() {}.getType());
        VtmItem vtm = CityRepository.getInstance().getCurrentVtm();
        // Tagged with the current service id, or 0 when there is none, so shouldUpdate can later
        // tell whether the cache belongs to the current service.
        return new CrewGroupList(vtm != null ? vtm.getId() : 0, crewTypes);
    }

    private synchronized void store(CrewGroupList list) {
        // Order matters: the list is saved, then swapped in and marked NETWORK_VALID, so the
        // rebuild below copies the new state into both lists.
        SettingsStore.putString(KEY_CREW_GROUPS, gson.toJson(list));
        loaded = list;
        validityState = AddressMapper.ValidityState.NETWORK_VALID;
        updateCrewGroups();
    }

    /**
     * Rebuilds the shown list from the loaded one for the current client type and publishes it.
     * A client type with class restrictions keeps only the allowed ids.
     */
    public synchronized void updateCrewGroups() {
        // With nothing loaded there is nothing to filter: no emission, and the selection is left
        // as it was.
        if (loaded == null) {
            return;
        }
        ClientTypeState clientType = ClientTypeProvider.getInstance().getCurrentState();
        List<CrewType> shown = new ArrayList<>();
        for (CrewType crewType : loaded.getCrewTypes()) {
            // Example: allowed ids [2, 5] and loaded ids 1, 2, 3, 5 give a shown list of 2 and 5;
            // with no client type or no restrictions all four are kept.
            if (clientType == null || !clientType.hasCarClassRestrictions()
                    || clientType.getCarClassIds().contains(crewType.getId())) {
                shown.add(crewType);
            }
        }
        crewGroups = new CrewGroupList(loaded.getVtmId(), shown);
        crewGroups.setValidityState(validityState);
        loaded.setValidityState(validityState);
        // Runs after crewGroups is assigned: a selected id no longer shown falls back to the first
        // shown group, or null when none is.
        setSelectedCrewType(selected);
        // Published last, so a subscriber that calls getCrewType on this emission already sees the
        // re-resolved selection.
        crewGroupsSubject.onNext(crewGroups);
    }

    public Observable<CrewGroupList> observeCrewGroups() {
        return crewGroupsSubject;
    }

    public CrewGroupList getCrewGroupList() {
        return crewGroups;
    }

    public CrewGroupList getCrewGroups() {
        return getCrewGroupList();
    }

    public CrewGroupList getCarClassList() {
        return getCrewGroupList();
    }

    /**
     * Built from the full list, so hidden groups appear too; order is the server's, and a repeated
     * id keeps its first position with the last name. Empty when nothing is loaded.
     */
    public Map<Integer, String> getCarClassNames() {
        Map<Integer, String> names = new LinkedHashMap<>();
        if (loaded != null) {
            for (CrewType crewType : loaded.getCrewTypes()) {
                names.put(crewType.getId(), crewType.getName());
            }
        }
        return names;
    }

    /**
     * Searches the full list, so it can return a group the current client type hides; the first
     * match wins, and null means an unknown id or nothing loaded.
     */
    public CrewType getCrewType(int id) {
        if (loaded != null) {
            for (CrewType crewType : loaded.getCrewTypes()) {
                if (crewType.getId() == id) {
                    return crewType;
                }
            }
        }
        return null;
    }

    public CrewType getDefaultCrewType() {
        return crewGroups != null && !crewGroups.getCrewTypes().isEmpty() ? crewGroups.getCrewTypes().get(0) : null;
    }

    public int getDefaultCrewGroupId() {
        CrewType crewType = getDefaultCrewType();
        return crewType != null ? crewType.getId() : 0;
    }

    public CrewType getCrewType() {
        return selected;
    }

    public CrewType getSelectedCrewType() {
        return getCrewType();
    }

    public CrewType getCurrentCrewType() {
        return getCrewType();
    }

    /**
     * A type that is not among the shown ones (or null) selects the first shown one instead. The
     * shown list's own object with the same id is kept, so later lookups see current data.
     */
    public synchronized void setCrewType(CrewType crewType) {
        CrewType match = null;
        if (crewType != null && crewGroups != null) {
            for (CrewType item : crewGroups.getCrewTypes()) {
                // equals, because getId returns a boxed Integer and == would compare references
                // outside the small cached range. There is no break, so with repeated ids the last
                // one wins.
                if (item.getId().equals(crewType.getId())) {
                    match = item;
                }
            }
        }
        selected = match != null ? match : getDefaultCrewType();
    }

    public void setSelectedCrewType(CrewType crewType) {
        setCrewType(crewType);
    }

    public void setCurrentCarClass(CrewType crewType) {
        setCrewType(crewType);
    }

    /**
     * Selects the crew group of the draft's crew, when the draft brings one.
     */
    public void setOrderDraft(OrderDraft draft) {
        if (draft != null && draft.getTariff() != null) {
            // Looked up in the full list, then passed through setCrewType, so a tariff hidden by
            // the client type ends as the first shown group; an unknown id leaves the selection
            // unchanged.
            CrewType crewType = getCrewType(draft.getTariff().getCrewGroupId());
            if (crewType != null) {
                setCrewType(crewType);
            }
        }
    }

    public boolean isRedrawNeeded() {
        return redrawNeeded;
    }

    public void setRedrawNeeded(boolean redrawNeeded) {
        this.redrawNeeded = redrawNeeded;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        setRedrawNeeded(needsUpdate);
    }

    public synchronized void clear() {
        // Wipes the stored list and the state but emits nothing and keeps redrawNeeded; observers
        // hold the last published list until a new load.
        SettingsStore.remove(KEY_CREW_GROUPS);
        loaded = null;
        crewGroups = null;
        selected = null;
        validityState = AddressMapper.ValidityState.NOT_CHECKED;
    }
}
