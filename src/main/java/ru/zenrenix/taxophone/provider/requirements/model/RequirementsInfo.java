/*
 * Holds the requirement list loaded for one taxi service, read by Gson from the JSON keys "vtm_id"
 * and "requirements".
 */
package ru.zenrenix.taxophone.provider.requirements.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.address.model.AddressMapper;

/**
 * All requirements of one taxi service, with the id of the service they were loaded for.
 */
public class RequirementsInfo extends AddressMapper {

    @SerializedName("vtm_id")
    private long vtmId;
    @SerializedName("requirements")
    private List<Requirement> requirements = new ArrayList<>();

    public RequirementsInfo() {
    }

    public RequirementsInfo(long vtmId, List<Requirement> requirements) {
        this.vtmId = vtmId;
        // A null list becomes an empty one here.
        this.requirements = requirements != null ? requirements : new ArrayList<>();
    }

    public long getVtmId() {
        return vtmId;
    }

    /**
     * Gson can still leave the field null when the JSON gives null, so this guards again; that
     * empty list is new on each call, and additions to it are not kept.
     */
    public List<Requirement> getOptions() {
        return requirements != null ? requirements : new ArrayList<>();
    }
}
