package ru.zenrenix.taxophone.provider.address.source.remote;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.address.model.Address;

/**
 * 2GIS catalogue objects of the given types within the radius (meters) of a point. Blocks; call
 * it off the main thread.
 */
public class GeoObjectSearch {

    public static ArrayList<Address> search(String point, double radius, String fields, String types,
                                            String sort, String apiKey) {
        return CatalogApi.execute(CatalogApi.getService().around(point, Math.round(radius), fields, types, sort, apiKey));
    }
}
