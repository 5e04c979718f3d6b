package ru.zenrenix.taxophone.provider.address.model;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.address.source.SearchService;
import ru.zenrenix.taxophone.provider.address2.HistoryAddress;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.utils.AddressCoords;
import ru.zenrenix.taxophone.utils.AddressLatLon;

/**
 * One address found by a search source or taken from history. The title is also the text of the
 * address; the subtitle describes where it is (city, region). Exactly (0, 0) means no coordinates.
 */
public class Address implements AddressLatLon, AddressCoords {

    // The ordinal is the sort order of AddressFilter for otherwise equal results.
    public enum AddressKind {
        STREET, HOUSE, POINT
    }

    private String title;
    private String subtitle;
    private String city;
    private String fullAddress;
    private String addressText;
    private String gisId;
    private AddressKind kind;
    private SearchService.SearchSource source = SearchService.SearchSource.UNKNOWN;
    private double latitude;
    private double longitude;
    private boolean recognized;
    private boolean autoselect;

    /**
     * Free text typed by the user: no kind, no coordinates, not recognized.
     */
    public Address(String text) {
        this.title = text;
    }

    public Address(HistoryAddress historyAddress) {
        this(SearchService.SearchSource.UNKNOWN, null, historyAddress.getText(), historyAddress.getSubtitle(),
                historyAddress.getSubtitle(), null, historyAddress.getLatitude(), historyAddress.getLongitude());
    }

    public Address(AddressDraft draft) {
        this(SearchService.SearchSource.UNKNOWN, null, draft.getText(), draft.getAddress(),
                draft.getAddress(), null, draft.getLatitude(), draft.getLongitude());
    }

    /**
     * A search result. It is recognized when it has coordinates. A null full address is built from
     * the city and the title.
     */
    public Address(SearchService.SearchSource source, AddressKind kind, String title, String subtitle,
                   String city, String fullAddress, double latitude, double longitude) {
        this.source = source;
        this.kind = kind;
        this.title = title;
        this.subtitle = subtitle;
        this.city = city;
        this.fullAddress = fullAddress;
        this.latitude = latitude;
        this.longitude = longitude;
        this.recognized = hasCoordinates();
    }

    @Override
    public String getText() {
        return title != null ? title : "";
    }

    @Override
    public String getTitle() {
        return getText();
    }

    public String getSubtitle() {
        return subtitle != null ? subtitle : "";
    }

    public String getCity() {
        return city;
    }

    public String getCityName() {
        return getCity();
    }

    public String getFullAddress() {
        if (fullAddress != null) {
            return fullAddress;
        }
        return TextUtils.isEmpty(city) ? getText() : city + ", " + getText();
    }

    /**
     * The street address of the object; differs from the title for named places such as a 2GIS
     * firm or building.
     */
    public String getAddressText() {
        return addressText != null ? addressText : getText();
    }

    public void setAddressText(String addressText) {
        this.addressText = addressText;
    }

    public String getGisId() {
        return gisId;
    }

    public void setGisId(String gisId) {
        this.gisId = gisId;
    }

    public AddressKind getKind() {
        return kind;
    }

    public SearchService.SearchSource getSource() {
        return source;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean hasCoordinates() {
        return latitude != 0 || longitude != 0;
    }

    public boolean hasLocation() {
        return hasCoordinates();
    }

    @Override
    public boolean isRecognized() {
        return recognized;
    }

    public boolean isAutoselect() {
        return autoselect;
    }

    public void setAutoselect(boolean autoselect) {
        this.autoselect = autoselect;
    }

    @Override
    public String toString() {
        return "Address = " + source + ", " + kind + ", " + getFullAddress() + " (" + latitude + ", " + longitude + ")";
    }
}
