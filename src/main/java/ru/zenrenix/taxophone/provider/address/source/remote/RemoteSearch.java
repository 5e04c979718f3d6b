package ru.zenrenix.taxophone.provider.address.source.remote;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.address.model.Address;

/**
 * Text search in the 2GIS catalogue within a region. Blocks; call it off the main thread.
 */
public class RemoteSearch {

    public static ArrayList<Address> search(String text, String regionId, String pageSize, String apiKey) {
        return CatalogApi.execute(CatalogApi.getService().search(text, regionId, pageSize,
                "items.point,items.address,items.adm_div,items.full_name", apiKey));
    }
}
