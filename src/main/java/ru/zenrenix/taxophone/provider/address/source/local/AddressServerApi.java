package ru.zenrenix.taxophone.provider.address.source.local;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.ApiClientConfig;
import ru.zenrenix.taxophone.api.zenrenix.interceptor.HeaderInterceptor;
import ru.zenrenix.taxophone.api.zenrenix.interceptor.UrlSelectionInterceptor;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.source.AddressJson;
import ru.zenrenix.taxophone.provider.address.source.SearchService;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;

/**
 * Address search of the taxi server. UrlSelectionInterceptor sends both endpoints to the main
 * server, or to the "tm_address" proxy when the taxi server is the address source. Calls block.
 */
class AddressServerApi {
    private static final String API_NAME = "address_api";

    interface Service {
        @GET("get_addresses_like")
        Call<JsonObject> getAddressesLike(@Query("street") String street,
                                          @Query("house") String house,
                                          @Query("city") String city,
                                          @Query("max_addresses_count") String maxCount,
                                          @Query("use_google") boolean useGoogle,
                                          @Query("use_taxi_master") boolean useTaxiMaster,
                                          @Query("exact") boolean exact);

        @GET("get_addresses_in_radius")
        Call<JsonObject> getAddressesInRadius(@Query("lat") double latitude,
                                              @Query("lon") double longitude,
                                              @Query("radius") double radius,
                                              @Query("use_google") boolean useGoogle,
                                              @Query("use_taxi_master") boolean useTaxiMaster);
    }

    private static Service service;

    static synchronized Service getService() {
        if (service == null) {
            UrlSelectionInterceptor urlSelection = new UrlSelectionInterceptor();
            long timeout = TaxophoneApplication.a().getResources().getInteger(R.integer.check_connection_timeout);
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .addInterceptor(new HeaderInterceptor())
                    .addInterceptor(urlSelection)
                    .addInterceptor(new ApiClientConfig(API_NAME))
                    .build();
            service = new Retrofit.Builder().client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(urlSelection.getBaseUrl())
                    .build()
                    .create(Service.class);
        }
        return service;
    }

    /**
     * Reads data.addresses[] of {"code": 0, "data": {...}}. Another code, an error status or a
     * failed call give an empty list.
     */
    static ArrayList<Address> execute(Call<JsonObject> call, SearchService.SearchSource source) {
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, API_NAME);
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
