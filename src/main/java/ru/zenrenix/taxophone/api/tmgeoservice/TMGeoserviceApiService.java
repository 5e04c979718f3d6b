/*
 * Retrofit interface for the geoservice. Each method builds an unexecuted GET Call whose JSON
 * reply is read as a Gson JsonObject, and every argument goes into the query string under its
 * @Query key. Whoever holds the service runs the calls; nothing here executes or caches them.
 */
package ru.zenrenix.taxophone.api.tmgeoservice;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Geoservice endpoints, relative to R.string.tm_geoservice_url.
 */
public interface TMGeoserviceApiService {

    /**
     * Both coordinates are primitives, so lat and lon are always in the query.
     */
    @GET("timezone")
    Call<JsonObject> getTimezoneByCoords(@Query("lat") double latitude, @Query("lon") double longitude);

    /**
     * Sends a point and a numeric language code to the address endpoint; all three values are
     * primitives and always present.
     */
    @GET("address")
    Call<JsonObject> forwardGeocodeWithTMGeoservice(@Query("lat") double latitude,
                                                    @Query("lon") double longitude,
                                                    @Query("lang") int language);

    /**
     * Street, house, crossing and format are Strings that Retrofit drops from the URL when null.
     * Every boolean, int and double is always sent, with booleans written as true or false.
     */
    @GET("search")
    Call<JsonObject> reverseGeocodeWithTMGeoservice(@Query("street") String street,
                                                    @Query("house") String house,
                                                    @Query("crossing") String crossing,
                                                    @Query("need_all_facilities") boolean needAllFacilities,
                                                    @Query("need_address_details") boolean isNeedAddressDetails,
                                                    @Query("need_entrances") boolean isNeedEntraces,
                                                    @Query("need_firms") boolean isNeedFirms,
                                                    @Query("crossing_distance") int crossingDistance,
                                                    @Query("lat") double latitude,
                                                    @Query("lon") double longitude,
                                                    @Query("meters_per_pixel") double metersPerPixel,
                                                    @Query("need_polygon") boolean needPolygon,
                                                    @Query("format") String outputFormat);
}
