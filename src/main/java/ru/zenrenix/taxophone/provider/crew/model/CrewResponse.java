/*
 * Gson-mapped tracking payload for one crew. Crew's constructor takes the last coordinate as the
 * current position and reverses the coordinate list while building the route.
 */
package ru.zenrenix.taxophone.provider.crew.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CrewResponse {

    @SerializedName("crew_id") private int crewId;
    @SerializedName("driver_id") private int driverId;
    /**
     * Crew treats a value of 0 here as unset and substitutes the default crew group.
     */
    @SerializedName("crew_group_id") private int crewGroupId;
    @SerializedName("state") private String state;
    @SerializedName("coords") private List<RoutePoint> coords;

    public int getCrewId() {
        return crewId;
    }

    public String getState() {
        return state;
    }

    public int getDriverId() {
        return driverId;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public List<RoutePoint> getCoords() {
        return coords;
    }
}
