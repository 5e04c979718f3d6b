/*
 * A draft for a point picked on the map. Its text is a fixed resource string, its coordinates come
 * from the GeoPoint and its source is "map".
 */
package ru.zenrenix.taxophone.provider.order.model.address;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.model.GeoPoint;

public class CoordinatesAddress extends AddressDraft {

    public CoordinatesAddress(GeoPoint geoPoint) {
        setAddress(TaxophoneApplication.getInstance().getString(R.string.address_view_only_coordinates));
        // No city, so getAddress returns null and OrderAddress(AddressDraft) adds no ", city"
        // part.
        setCity(null);
        setLatitude(geoPoint.getLatitude());
        setLongitude(geoPoint.getLongitude());
        setSource("map");
    }

}
