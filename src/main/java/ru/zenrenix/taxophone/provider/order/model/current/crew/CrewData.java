/*
 * Gson model of one crew: each field takes the JSON key named in its annotation and has a plain
 * getter, with no setters and no derived values.
 */
package ru.zenrenix.taxophone.provider.order.model.current.crew;

import com.google.gson.annotations.SerializedName;

/**
 * The crew of an order ("crew_info" of get_order_state): position, car and driver.
 */
public class CrewData {

    /**
     * Keys missing from the JSON leave numbers at zero and strings at null, since Gson only sets
     * fields whose keys are present.
     */
    @SerializedName("crew_id")
    private long crewId;
    @SerializedName("driver_id")
    private int driverId;
    @SerializedName("platform_crew_id")
    private String platformCrewId;
    /**
     * With no lat and lon keys the position stays at latitude 0 and longitude 0, so a crew sent
     * without a position reads as that point.
     */
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("rating")
    private double rating;
    @SerializedName("favourite_kind")
    private String favouriteKind;
    @SerializedName("car_color")
    private String carColor;
    @SerializedName("car_mark")
    private String carMark;
    @SerializedName("car_model")
    private String carModel;
    /**
     * Car and driver strings are kept exactly as the server sent them; nothing here trims or
     * formats them.
     */
    @SerializedName("car_number")
    private String carNumber;
    @SerializedName("driver_name")
    private String driverName;
    @SerializedName("driver_phone")
    private String driverPhone;

    public long getCrewId() {
        return crewId;
    }

    public int getDriverId() {
        return driverId;
    }

    public String getPlatformCrewId() {
        return platformCrewId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRating() {
        return rating;
    }

    public String getFavouriteKind() {
        return favouriteKind;
    }

    public String getCarColor() {
        return carColor;
    }

    public String getCarMark() {
        return carMark;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }
}
