/*
 * Gson model of one crew group list, stored as JSON under vtm_id and crew_groups; OrderProvider
 * keeps a full and a filtered instance, each carrying a validity state through AddressMapper.
 */
package ru.zenrenix.taxophone.provider.crewtype.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.address.model.AddressMapper;

/**
 * The crew groups of one taxi service, with the id of the service they were loaded for.
 */
public class CrewGroupList extends AddressMapper {

    @SerializedName("vtm_id")
    private long vtmId;
    @SerializedName("crew_groups")
    private List<CrewType> crewTypes = new ArrayList<>();

    public CrewGroupList() {
    }

    public CrewGroupList(long vtmId, List<CrewType> crewTypes) {
        this.vtmId = vtmId;
        this.crewTypes = crewTypes != null ? crewTypes : new ArrayList<>();
    }

    public long getVtmId() {
        return vtmId;
    }

    public List<CrewType> getCrewTypes() {
        // If Gson left the field null, a new empty list is returned on each call, so items added
        // to it are not kept.
        return crewTypes != null ? crewTypes : new ArrayList<>();
    }

    public List<CrewType> getItems() {
        return getCrewTypes();
    }

    public List<CrewType> getCarClasses() {
        return getCrewTypes();
    }
}
