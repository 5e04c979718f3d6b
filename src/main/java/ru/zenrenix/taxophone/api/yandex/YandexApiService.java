/*
 * Retrofit calls to the Yandex geocoder. The address of the geocoder is given with each call
 * through @Url rather than a base URL. Every parameter, coordinates included, is a String query
 * value, and the JSON reply is read as a JsonObject.
 */
package ru.zenrenix.taxophone.api.yandex;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Yandex HTTP geocoder; the full geocoder URL (R.string.geocode_maps_yandex_url) is passed in.
 */
public interface YandexApiService {

    /**
     * Sends free address text as geocode; a null language or key leaves that parameter out.
     */
    @GET
    Call<JsonObject> forwardGeocodeWithYandex(@Url String url,
                                              @Query("geocode") String address,
                                              @Query("format") String format,
                                              @Query("lang") String language,
                                              @Query("apikey") String apiKey);

    /**
     * Coordinates go as separate lat and lon strings, and kind and results are passed through as
     * given.
     */
    @GET
    Call<JsonObject> reverseGeocodeWithYandex(@Url String url,
                                              @Query("lat") String latitude,
                                              @Query("lon") String longitude,
                                              @Query("kind") String kind,
                                              @Query("results") String results,
                                              @Query("format") String format,
                                              @Query("lang") String language,
                                              @Query("apikey") String apiKey);
}
