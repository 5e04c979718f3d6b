package ru.zenrenix.taxophone.provider.address.source.local;

import java.util.ArrayList;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.address.model.Address;

/**
 * Address search by street, house and city on the taxi server (get_addresses_like), in its own
 * address base, through Google, or both. With "exact" only the given house is wanted. Blocks; call
 * it off the main thread.
 */
public class LocalSearch {

    public static ArrayList<Address> search(String street, String house, String city, String maxCount,
                                            boolean useGoogle, boolean useTaxiMaster, boolean exact) {
        return AddressServerApi.execute(ZenreNixApi.getInstance().getService().getAddressesLike(street, house, city,
                maxCount, useGoogle, useTaxiMaster, exact), AddressServerApi.sourceOf(useTaxiMaster));
    }
}
