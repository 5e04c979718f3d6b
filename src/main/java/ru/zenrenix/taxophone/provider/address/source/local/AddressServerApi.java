package ru.zenrenix.taxophone.provider.address.source.local;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.source.AddressJson;
import ru.zenrenix.taxophone.provider.address.source.SearchService;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;

/**
 * Address search of the taxi server (ZenreNixApiService's get_addresses_like and
 * get_addresses_in_radius). UrlSelectionInterceptor sends both endpoints to the main
 * server, or to the "tm_address" proxy when the taxi server is the address source. Calls block.
 */
class AddressServerApi {
    /**
     * Reads data.addresses[] of {"code": 0, "data": {...}}. Another code, an error status or a
     * failed call give an empty list.
     */
    static ArrayList<Address> execute(Call<JsonObject> call, SearchService.SearchSource source) {
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, "address_api");
            JsonObject body = response.body();
            if (response.isSuccessful() && body != null && "0".equals(AddressJson.getString(body, "code"))) {
                return AddressJson.parseList(AddressJson.getArray(AddressJson.getObject(body, "data"), "addresses"), source);
            }
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logException(e);
        }
        return new ArrayList<>();
    }

    /**
     * Results of the taxi server's own address base are TAXI_MASTER, those it took from Google
     * alone are GOOGLE.
     */
    static SearchService.SearchSource sourceOf(boolean useTaxiMaster) {
        return useTaxiMaster ? SearchService.SearchSource.TAXI_MASTER : SearchService.SearchSource.GOOGLE;
    }
}
