package ru.zenrenix.taxophone.provider.address.source.places;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.tmgeoservice.GeoserviceApi;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.source.AddressJson;
import ru.zenrenix.taxophone.provider.address.source.SearchService;

/**
 * Text search of the geoservice near a point. Blocks; call it off the main thread. A failed call
 * gives an empty list.
 */
public class PlacesSearch {

    /**
     * The arguments go to the geoservice search in the order given: the phrase, the city, the
     * allowed cities, whether all object types are wanted, whether the house must match exactly,
     * whether entrances and firms are wanted, the result limit, the point, the radius in meters,
     * whether the phrase has a house number, and the match mode.
     */
    public static ArrayList<Address> search(String phrase, String city, String cityNames,
                                            boolean allObjects, boolean needExact, boolean needEntrances,
                                            boolean needFirms, int maxCount, double latitude, double longitude,
                                            double radiusMeters, boolean hasHouse, String mode) {
        Response<JsonObject> response = GeoserviceApi.getInstance().reverseGeocode(phrase, city, cityNames,
                allObjects, needExact, needEntrances, needFirms, maxCount, latitude, longitude,
                radiusMeters, hasHouse, mode);
        return parse(response);
    }

    static ArrayList<Address> parse(Response<JsonObject> response) {
        if (response == null || !response.isSuccessful() || response.body() == null) {
            return new ArrayList<>();
        }
        return AddressJson.parseList(AddressJson.getArray(response.body(), "addresses"),
                SearchService.SearchSource.TM_GEO_SERVICE);
    }
}
