/*
 * Three constructors turn an Address, a HistoryAddress or an AddressDraft into the same display
 * fields, so one row layout can show any of them. History and draft text passes through nonNull,
 * which turns missing values into empty strings. The Address constructor copies its title and
 * subtitle as returned. Only that constructor sets a location type; the other two leave it null.
 */
package ru.zenrenix.taxophone.view.view.model;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address2.HistoryAddress;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order.model.address.CoordinatesAddress;

/**
 * What one address row shows: title, subtitle, entrance and the kind of place. A null draft gives
 * an empty item.
 */
public class AddressItem {

    public enum LocationType {
        HOUSE, STREET, POINT
    }

    private String title = "";
    private String subtitle = "";
    private String entrance = "";
    private boolean onlyCoordinates;
    private LocationType locationType;

    public AddressItem(Address address) {
        title = address.getTitle();
        subtitle = address.getSubtitle();
        // For example, an address with coordinates but an empty title counts as coordinates only.
        onlyCoordinates = address.hasCoordinates() && TextUtils.isEmpty(title);
        if (address.getKind() != null) {
            // Maps the kind by constant name. A kind named anything other than HOUSE, STREET or
            // POINT makes valueOf throw IllegalArgumentException.
            locationType = LocationType.valueOf(address.getKind().name());
        }
    }

    public AddressItem(HistoryAddress address) {
        title = nonNull(address.getTitle());
        subtitle = nonNull(address.getSubtitle());
        entrance = nonNull(address.getEntrance());
        onlyCoordinates = address.hasCoordinates() && TextUtils.isEmpty(title);
    }

    public AddressItem(AddressDraft draft) {
        if (draft == null) return;

        title = nonNull(draft.getText());
        subtitle = nonNull(draft.getAddress());
        entrance = nonNull(draft.getEntrance());
        // A CoordinatesAddress always counts as a bare point, whatever its text.
        onlyCoordinates = draft instanceof CoordinatesAddress || (draft.hasCoordinates() && TextUtils.isEmpty(title));
    }

    private static String nonNull(String text) {
        return text != null ? text : "";
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getEntrance() {
        return entrance;
    }

    /**
     * The address is a bare point on the map without a name.
     */
    public boolean isOnlyCoordinates() {
        return onlyCoordinates;
    }

    public LocationType getLocationType() {
        return locationType;
    }
}
