package ru.zenrenix.taxophone.provider.vtm.model;

import com.google.gson.annotations.SerializedName;

/**
 * A taxi service (VTM) of a city, as the service list (get_group) gives it. driver_id is the id
 * of the service's current customization, which the customization carries as driver_id too. The
 * selected flag is set by CityRepository.
 */
public class VtmItem {

    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("logo_url")
    private String logoUrl;
    @SerializedName("api_key")
    private String apiKey;
    @SerializedName("vtm_key")
    private String vtmKey;
    @SerializedName("appmetrica")
    private AppMetricaSettings appMetricaSettings;
    @SerializedName("driver_id")
    private long driverId;

    private transient boolean selected;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public AppMetricaSettings getAppMetricaSettings() {
        return appMetricaSettings;
    }

    public long getDriverId() {
        return driverId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public static class AppMetricaSettings {

        @SerializedName("enabled")
        private boolean enabled;
        @SerializedName("api_key")
        private String apiKey;

        public boolean isEnabled() {
            return enabled;
        }

        public String getApiKey() {
            return apiKey;
        }
    }
}
