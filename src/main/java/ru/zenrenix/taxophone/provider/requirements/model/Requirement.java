package ru.zenrenix.taxophone.provider.requirements.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.acceleration.AccelerationRepository;

/**
 * An order requirement (wish, option or speed-up) from get_requirements. Requirements are equal
 * by id; id 0 is the one a new instance has.
 */
public class Requirement implements Serializable {

    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("is_hidden")
    private boolean hidden;
    @SerializedName("is_acceleration")
    private boolean acceleration;
    @SerializedName("crew_group_ids")
    private List<Integer> crewGroupIds = new ArrayList<>();

    public Requirement() {
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isAcceleration() {
        return acceleration;
    }

    /**
     * A requirement without crew group ids fits every crew group.
     */
    public boolean fitsCrewGroup(int crewGroupId) {
        return crewGroupIds == null || crewGroupIds.isEmpty() || crewGroupIds.contains(crewGroupId);
    }

    public boolean isSelected() {
        return AccelerationRepository.getInstance().isSelected(this);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Requirement && ((Requirement) obj).id == id;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }
}
