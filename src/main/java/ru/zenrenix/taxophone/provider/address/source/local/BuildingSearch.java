package ru.zenrenix.taxophone.provider.address.source.local;

import java.util.ArrayList;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.GeoLocation;

/**
 * Addresses within the radius (meters) of a point, from the taxi server (get_addresses_in_radius),
 * in its own address base, through Google, or both. Blocks; call it off the main thread.
 */
public class BuildingSearch {

    public static ArrayList<Address> search(GeoLocation location, double radius, boolean useGoogle, boolean useTaxiMaster) {
        return AddressServerApi.execute(ZenreNixApi.getInstance().getService().getAddressesInRadius(location.getLatitude(),
                location.getLongitude(), radius, useGoogle, useTaxiMaster), AddressServerApi.sourceOf(useTaxiMaster));
    }
}
