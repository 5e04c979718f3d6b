/*
 * Builds one shared Retrofit client for the 2GIS catalogue, runs its calls on the calling thread
 * and turns the answer's items into Address or GeocodeStation objects. A caller gets the service
 * from getService(), builds a search or around call and passes it to execute(). execute() hands
 * each item to parseItem(), which uses center() when an item has no point coordinates. The only
 * shared state is the cached service, which is created once under the class lock.
 */
package ru.zenrenix.taxophone.provider.address.source.remote;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.GeocodeStation;
import ru.zenrenix.taxophone.provider.address.source.AddressJson;
import ru.zenrenix.taxophone.provider.address.source.SearchService;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;

/**
 * The 2GIS catalogue API (items of version 3.0) at R.string.dgis_catalog_url. Calls block.
 */
class CatalogApi {
    /**
     * Tag passed both to the request interceptor and to the response logger, so logged traffic
     * from this client can be told apart.
     */
    private static final String API_NAME = "2gis_api";
    /**
     * Two signed decimal numbers separated by whitespace, as in a WKT vertex. Group 1 is the first
     * number (longitude) and group 2 the second (latitude); in "POINT(37.5 55.75)" the groups are
     * 37.5 and 55.75.
     */
    private static final Pattern COORDINATES = Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s+(-?\\d+(?:\\.\\d+)?)");

    interface Service {
        @GET("3.0/items")
        Call<JsonObject> search(@Query("q") String text,
                                @Query("region_id") String regionId,
                                @Query("page_size") String pageSize,
                                @Query("fields") String fields,
                                @Query("key") String apiKey);

        /**
         * Nearby search: the point string and the radius go to the server unchanged, and the
         * radius is a whole number because the caller rounds it.
         */
        @GET("3.0/items")
        Call<JsonObject> around(@Query("point") String point,
                                @Query("radius") long radius,
                                @Query("fields") String fields,
                                @Query("type") String types,
                                @Query("sort") String sort,
                                @Query("key") String apiKey);
    }

    /**
     * Built lazily and reused for the life of the process; it is written only inside the
     * synchronized getService().
     */
    private static Service service;

    /**
     * The method is synchronized, so two threads asking at the same time still build only one
     * client and one service.
     */
    static synchronized Service getService() {
        if (service == null) {
            // The same resource value in milliseconds bounds both connecting and reading. A slow
            // catalogue therefore fails after about this time, and execute() turns that failure
            // into an empty list.
            long timeout = TaxophoneApplication.a().getResources().getInteger(R.integer.check_connection_timeout);
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .addInterceptor(new ApiClientConfig(API_NAME))
                    .build();
            // Retrofit rejects a base URL that does not end in a slash, so the catalogue URL
            // resource must end with one for the relative path "3.0/items" to resolve.
            service = new Retrofit.Builder().client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(TaxophoneApplication.a().getString(R.string.dgis_catalog_url))
                    .build()
                    .create(Service.class);
        }
        return service;
    }

    /**
     * Reads result.items[] of the answer; "meta.code" 404 (nothing found), an error status or a
     * failed call give an empty list.
     */
    static ArrayList<Address> execute(Call<JsonObject> call) {
        // The list is empty on every failure path, so callers cannot tell "nothing found" from a
        // failed request.
        ArrayList<Address> result = new ArrayList<>();
        Response<JsonObject> response;
        try {
            // Runs synchronously on the calling thread. A Retrofit Call can be executed only once,
            // so each search needs a fresh call from the service.
            response = call.execute();
            // Every response is logged, including error statuses, before success is checked.
            ErrorLogger.getInstance().logResponse(response, API_NAME);
        } catch (IOException | RuntimeException e) {
            // Network errors and runtime errors raised during the call are logged and end with an
            // empty list, not an exception.
            ErrorLogger.getInstance().logException(e);
            return result;
        }
        // Any non-2xx status or an empty body gives the empty list.
        if (!response.isSuccessful() || response.body() == null) {
            return result;
        }
        // Item parsing runs after the try block. An exception raised while reading an item, for
        // example getAsJsonObject on an element that is not an object, reaches the caller instead
        // of giving an empty list.
        for (JsonElement element : AddressJson.getArray(AddressJson.getObject(response.body(), "result"), "items")) {
            result.add(parseItem(element.getAsJsonObject()));
        }
        return result;
    }

    /**
     * An item: id, type, name, address_name, full_name, point {lat, lon} (or the WKT of
     * geometry.selection, whose points are averaged) and adm_div[] with the "city".
     */
    private static Address parseItem(JsonObject item) {
        // The loop does not stop at the first match, so when several adm_div entries have the type
        // "city", the last one wins. When none does, city stays null.
        String city = null;
        for (JsonElement division : AddressJson.getArray(item, "adm_div")) {
            if ("city".equals(AddressJson.getString(division.getAsJsonObject(), "type"))) {
                city = AddressJson.getString(division.getAsJsonObject(), "name");
            }
        }

        double latitude;
        double longitude;
        JsonObject point = AddressJson.getObject(item, "point");
        // When point carries "lat", both lat and lon are read from it. Otherwise the coordinates
        // come from the centre of the geometry's selection shape.
        if (point.has("lat")) {
            latitude = AddressJson.getDouble(point, "lat");
            longitude = AddressJson.getDouble(point, "lon");
        } else {
            // center() returns {longitude, latitude} in WKT order, so index 0 is the longitude.
            double[] center = center(AddressJson.getString(AddressJson.getObject(item, "geometry"), "selection"));
            longitude = center[0];
            latitude = center[1];
        }

        String type = AddressJson.getString(item, "type");
        String addressName = AddressJson.getString(item, "address_name");
        String title = AddressJson.getString(item, "name");
        // An item without a name, such as a bare building, is titled by its address_name instead.
        if (TextUtils.isEmpty(title)) {
            title = addressName;
        }
        String fullName = AddressJson.getString(item, "full_name");

        Address address;
        // Any type that begins with "station" becomes a GeocodeStation. The city is passed in both
        // city positions, and the fixed "transport/station/search" path is attached.
        if (type != null && type.startsWith("station")) {
            address = new GeocodeStation(SearchService.SearchSource.DOUBLE_GIS, title, city, city, fullName,
                    latitude, longitude, "transport/station/search");
        } else {
            // POINT is the fallback. "street" gives STREET, and "building" gives HOUSE only when
            // it has a non-empty address_name. A building without one stays POINT, as does any
            // other type.
            Address.AddressKind kind = Address.AddressKind.POINT;
            if ("street".equals(type)) {
                kind = Address.AddressKind.STREET;
            } else if ("building".equals(type) && !TextUtils.isEmpty(addressName)) {
                kind = Address.AddressKind.HOUSE;
            }
            address = new Address(SearchService.SearchSource.DOUBLE_GIS, kind, title, city, city, fullName,
                    latitude, longitude);
        }
        // Both branches get the raw address_name and the catalogue id, even when the title already
        // came from address_name.
        address.setAddressText(addressName);
        address.setGisId(AddressJson.getString(item, "id"));
        return address;
    }

    /**
     * The mean of the "lon lat" pairs of a WKT shape; (0, 0) when there are none.
     */
    private static double[] center(String wkt) {
        // The sums run over every vertex the pattern finds. For "POLYGON((10 20, 12 24))" the sums
        // are lon 22 and lat 44 with count 2, which gives the centre (11, 22).
        double lon = 0;
        double lat = 0;
        int count = 0;
        if (wkt != null) {
            Matcher matcher = COORDINATES.matcher(wkt);
            while (matcher.find()) {
                lon += Double.parseDouble(matcher.group(1));
                lat += Double.parseDouble(matcher.group(2));
                count++;
            }
        }
        // Checking count for zero avoids 0/0, which would give NaN. A null or coordinate-free
        // shape instead gives (0, 0).
        return count == 0 ? new double[]{0, 0} : new double[]{lon / count, lat / count};
    }
}
