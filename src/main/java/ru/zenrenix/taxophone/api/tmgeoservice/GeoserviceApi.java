/*
 * Wraps a geoservice Retrofit service behind a lazily created singleton. The constructor builds an
 * OkHttp client with an interceptor that adds key, client-type and content-type headers, then the
 * ApiClientConfig interceptor, and takes the base URL from a string resource. Each public method
 * creates a call and runs it synchronously with execute(), which blocks the calling thread until a
 * response or a timeout. It logs every response under "geocoder_api", whatever its status code,
 * and returns it. On an IOException or RuntimeException it logs the exception and returns null, so
 * callers must handle both null and unsuccessful responses.
 */
package ru.zenrenix.taxophone.api.tmgeoservice;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Interceptor;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.ApiClientConfig;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;

public class GeoserviceApi {
    /**
     * Volatile so that a thread reading this field outside the lock sees a fully constructed
     * instance, which double-checked locking needs.
     */
    private static volatile GeoserviceApi instance;

    private TMGeoserviceApiService api;

    /**
     * The first null check avoids taking the lock once the instance exists. The second check,
     * inside the lock, stops two threads that both saw null from each building a client.
     */
    public static GeoserviceApi getInstance() {
        if (instance == null) {
            synchronized (GeoserviceApi.class) {
                if (instance == null) instance = new GeoserviceApi();
            }
        }

        return instance;
    }

    /**
     * Reads application resources during construction, so TaxophoneApplication.a() must already
     * return a usable context when getInstance() is first called.
     */
    private GeoserviceApi() {
        OkHttpClient client = createClient();
        api = new Retrofit.Builder().client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(TaxophoneApplication.a().getResources().getString(R.string.tm_geoservice_url))
                .build()
                .create(TMGeoserviceApiService.class);
    }

    /**
     * Runs for every request and reads the key from CityRepository each time, so a changed key
     * applies without rebuilding the client. A null key is sent as an empty string because OkHttp
     * rejects null header values. header() replaces any existing header of the same name rather
     * than adding a second one.
     */
    private static okhttp3.Response addHeaders(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        CityRepository repository = CityRepository.getInstance();
        String apiKey = repository.getApiKey();

        Request.Builder builder = request.newBuilder()
                .header("X-TM-Key", apiKey != null ? apiKey : "")
                .header("X-Client-Type", "txp")
                .header("Content-Type", "application/json");

        request = builder.build();

        return chain.proceed(request);
    }

    /**
     * One integer resource sets the connect, write and read timeouts, and each limit applies
     * separately. Application interceptors run in the order they are added, so ApiClientConfig
     * sees the request after the headers are already set.
     */
    private OkHttpClient createClient() {
        long timeoutMiliseconds = TaxophoneApplication.a().getResources().getInteger(R.integer.check_connection_timeout);
        ApiClientConfig clientConfig = new ApiClientConfig("geocoder_api");

        return new OkHttpClient.Builder()
                .connectTimeout(timeoutMiliseconds, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMiliseconds, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMiliseconds, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(GeoserviceApi::addHeaders)
                .addInterceptor(clientConfig)
                .build();
    }

    /**
     * Returns null only when the call throws. A non-2xx reply still comes back as a Response,
     * whose body() is null in Retrofit.
     */
    public Response<JsonObject> getTimezone(double latitude, double longitude) {
        Call<JsonObject> request = api.getTimezoneByCoords(latitude, longitude);

        try {
            Response<JsonObject> response = request.execute();
            ErrorLogger.getInstance().logResponse(response, "geocoder_api");
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Follows the same execute, log and return-or-null pattern as getTimezone, passing language
     * through unchanged as an int.
     */
    public Response<JsonObject> forwardGeocode(double latitude, double longitude, int language) {
        Call<JsonObject> request = api.forwardGeocodeWithTMGeoservice(latitude, longitude, language);

        try {
            Response<JsonObject> response = request.execute();
            ErrorLogger.getInstance().logResponse(response, "geocoder_api");
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }

    public Response<JsonObject> reverseGeocode(String street
            , String house
            , String crossing
            , boolean needAllFacilities
            , boolean isNeedAddressDetails
            , boolean isNeedEntraces
            , boolean isNeedFirms
            , int crossingDistance
            , double latitude
            , double longitude
            , double metersPerPixel
            , boolean needPolygon
            , String outputFormat) {
        // The arguments go to the service method in the same order they are received, so the two
        // parameter lists must stay aligned.
        Call<JsonObject> request = api.reverseGeocodeWithTMGeoservice(street
                , house
                , crossing
                , needAllFacilities
                , isNeedAddressDetails
                , isNeedEntraces
                , isNeedFirms
                , crossingDistance
                , latitude
                , longitude
                , metersPerPixel
                , needPolygon
                , outputFormat);

        try {
            Response<JsonObject> response = request.execute();
            ErrorLogger.getInstance().logResponse(response, "geocoder_api");
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }
}
