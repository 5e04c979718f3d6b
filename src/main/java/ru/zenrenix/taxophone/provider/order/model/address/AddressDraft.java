/*
 * Holds an address while the user is choosing it, before an order is created: the street text,
 * city, entrance, coordinates and where the address came from. Gson writes only the street text,
 * latitude and longitude, because the other fields are transient. The three constructors fill a
 * draft from a history entry, from a looked-up Address with a given source, or from an existing
 * OrderAddress. OrderAddress(AddressDraft) turns a draft back into one order string.
 */
package ru.zenrenix.taxophone.provider.order.model.address;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.address2.HistoryAddress;
import ru.zenrenix.taxophone.provider.address.model.Address;

public class AddressDraft extends BaseAddress {

    @SerializedName("address")
    private String address;

    /**
     * Transient, like city and source, so Gson leaves it out of the JSON it writes and never fills
     * it when reading.
     */
    private transient String entrance;

    private transient String city;

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lon")
    private double longitude;

    /**
     * Null until a constructor or setSource sets it; getSource then reports "search".
     */
    private transient String source;

    public AddressDraft() {
    }

    public AddressDraft(HistoryAddress historyAddress) {
        this.address = historyAddress.getTitle();
        this.city = historyAddress.getSubtitle();
        this.entrance = historyAddress.getEntrance();
        this.latitude = historyAddress.getLatitude();
        this.longitude = historyAddress.getLongitude();
        this.source = historyAddress.getObtainedFrom();
    }

    /**
     * The entrance is not copied here, so it stays null.
     */
    public AddressDraft(Address address, String source) {
        this.address = address.getText();
        this.city = address.getCity();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.source = source;
    }

    public AddressDraft(OrderAddress address) {
        // An empty clean address gives "" rather than the placeholder that getDisplayAddress
        // returns for empty text. ARRIVAL is passed so that the text after '*' is not appended.
        this.address = !TextUtils.isEmpty(address.getCleanAddress()) ? address.getDisplayAddress(OrderAddress.AddressType.ARRIVAL) : "";
        this.city = address.getMatchingCity();
        // OrderAddress.getEntrance returns everything after " *", which can include the fixed text
        // of the entrance format; removeEntranceAbbr strips that text again.
        this.entrance = removeEntranceAbbr(address.getEntrance());
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.source = "search";
    }

    private String removeEntranceAbbr(String entrance){
        if (TextUtils.isEmpty(entrance)){
            return "";
        }
        // The fixed part of the entrance format, with ", " and "%s" removed. It is passed to
        // replaceAll, so it is read as a regular expression.
        String oldAbbr =TaxophoneApplication.getInstance().getString(R.string.entrance_abbreviation).replaceAll(", ", "").replaceAll("%s", "");
        return entrance.replaceAll(oldAbbr, "");
    }

    @Override
    public String getText() {
        return address;
    }

    /**
     * Returns the city, while getText returns the street text; OrderAddress(AddressDraft) relies
     * on this split.
     */
    @Override
    public String getAddress() {
        return city;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public String getEntrance() {
        return entrance;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Street text plus the formatted entrance; the city is not included.
     */
    public String getFullAddress() {
        String street = getText();

        if (!TextUtils.isEmpty(entrance)) {
            street += TaxophoneApplication.getInstance().getString(R.string.entrance_abbreviation, entrance);
        }

        return street;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source != null ? source : "search";
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(address);
    }

    @Override
    public boolean hasCoordinates() {
        // Latitude and longitude both exactly 0 count as "no coordinates".
        return (latitude != 0) || (longitude != 0);
    }

    public boolean isBlank() {
        // True only when street, city and entrance are all empty and there are no coordinates,
        // which is stricter than isEmpty.
        return TextUtils.isEmpty(address) && TextUtils.isEmpty(city) && TextUtils.isEmpty(entrance) && !hasCoordinates();
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses street text, city and both coordinates, with coordinates compared exactly
        // by ==. Entrance and source are ignored, so two drafts that differ only in entrance are
        // equal.
        if (this == o) return true;
        if (o == null)
            return false;
        if (o instanceof AddressDraft) {
            AddressDraft that = (AddressDraft) o;

            boolean compareAddress
                    = ((that.getText() == null && address == null) || (that.getText() != null && that.getText().equals(address)));
            boolean compareCity
                    = ((that.getAddress() == null && city == null) || (that.getAddress() != null && that.getAddress().equals(city)));
            boolean compareLatitude
                    = that.getLatitude() == latitude;
            boolean compareLongitude
                    = that.getLongitude() == longitude;

            return compareAddress && compareCity && compareLatitude && compareLongitude;
        }
        return false;
    }


    @Override
    public String toString() {
        return "AddressBeforeCreating = " + city + ", " + address + ", " + entrance;
    }

}
