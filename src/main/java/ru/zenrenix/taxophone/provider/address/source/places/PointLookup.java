package ru.zenrenix.taxophone.provider.address.source.places;

import java.util.ArrayList;

import ru.zenrenix.taxophone.api.tmgeoservice.GeoserviceApi;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.GeoLocation;

/**
 * The geoservice address of a point: the nearest address within the radius, or null when there is
 * none or the call fails. Blocks; call it off the main thread.
 */
public class PointLookup {

    public static Address lookup(GeoLocation location, int radiusMeters) {
        ArrayList<Address> found = PlacesSearch.parse(GeoserviceApi.getInstance()
                .forwardGeocode(location.getLatitude(), location.getLongitude(), radiusMeters));
        return found.isEmpty() ? null : found.get(0);
    }
}
