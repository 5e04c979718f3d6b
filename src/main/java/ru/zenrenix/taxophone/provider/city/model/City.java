package ru.zenrenix.taxophone.provider.city.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.vtm.model.VtmItem;

/**
 * A city of the service list with its taxi services. The radius (km) around the centre is where
 * the city is offered for a location. The selected flag is set by CityRepository.
 */
public class City {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("title")
    private String title;
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;
    @SerializedName("radius")
    private double radius;
    @SerializedName("vtms")
    private List<VtmItem> vtms;

    private transient boolean selected;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    // A city without its own title is listed by name.
    public String getTitle() {
        return TextUtils.isEmpty(title) ? name : title;
    }

    public Coordinates getCoordinates() {
        return new Coordinates(latitude, longitude);
    }

    public double getRadius() {
        return radius;
    }

    public List<VtmItem> getVtms() {
        return vtms != null ? vtms : new ArrayList<>();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public static class Coordinates {

        private final double latitude;
        private final double longitude;

        public Coordinates(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }
}
