/*
 * Calls Yandex geocoding through Retrofit, using a singleton created by a synchronized
 * getInstance(). The geocode URL is read once from a string resource when the class loads. It
 * serves as the Retrofit base URL and is also passed as the first argument of every service call.
 * Each request takes the preferred language from AccountProvider, mapped by LocaleMapper, and the
 * API key from AddressSearchRepository at call time. Each call is logged before it runs and its
 * response afterwards. Any exception, or a missing service, gives null.
 */
package ru.zenrenix.taxophone.api.yandex;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.account.AccountProvider;
import ru.zenrenix.taxophone.provider.address3.AddressSearchRepository;
import ru.zenrenix.taxophone.provider.address3.source.language.LocaleMapper;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;

public class YandexApi {
    private static YandexApi instance;
    /**
     * A static initializer, so it runs when the class is first touched, and the application
     * context must already exist by then.
     */
    private static final String geocodeUrl = TaxophoneApplication.a().getString(R.string.geocode_maps_yandex_url);

    private YandexApiService api;

    /**
     * The whole method holds the class lock, and initClient() runs before the lock is released.
     * Another caller therefore cannot receive the instance while api is still unset.
     */
    public static synchronized YandexApi getInstance() {
        if (instance == null) {
            instance = new YandexApi();
            instance.initClient();
        }

        return instance;
    }

    private void initClient() {
        // Only the connect timeout is set here; read and write timeouts keep OkHttp's defaults.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(geocodeUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        api = retrofit.create(YandexApiService.class);
    }

    public Response<JsonObject> forwardGeocode(String address) {
        // Guards against an unset service and returns null in that case, the same as on failure.
        if(api != null) {
            Call<JsonObject> request = api.forwardGeocodeWithYandex(
                geocodeUrl,
                address,
                "json",
                LocaleMapper.toApiLanguage(AccountProvider.getInstance().getPreferredLanguage()),
                AddressSearchRepository.getInstance().getYandexApiKey());

            // Logged before execute(), so a call that then throws still leaves a record of what
            // was sent.
            ErrorLogger.getInstance().logRequest(request.request(), "yandex api");

            try {
                Response<JsonObject> response = request.execute();
                ErrorLogger.getInstance().logResponse(response,"yandex api");

                return response;
            } catch (Exception e) {
                ErrorLogger.getInstance().logException(e);
                return null;
            }
        }
        return null;
    }

    public Response<JsonObject> reverseGeocode(String latitude, String longitude, String result) {

        if(api != null) {
            // Coordinates are passed as strings unchanged. The fixed "1" and "json" arguments are
            // sent with every reverse request, and result is passed through as given.
            Call<JsonObject> request = api.reverseGeocodeWithYandex(
                    geocodeUrl,
                    latitude,
                    longitude,
                    result,
                    "1",
                    "json",
                    LocaleMapper.toApiLanguage(AccountProvider.getInstance().getPreferredLanguage()),
                    AddressSearchRepository.getInstance().getYandexApiKey());

            ErrorLogger.getInstance().logRequest(request.request(), "yandex api");

            try {
                Response<JsonObject> response = request.execute();
                ErrorLogger.getInstance().logResponse(response,"yandex api");

                return response;
            } catch (Exception e) {
                ErrorLogger.getInstance().logException(e);
                return null;
            }
        }

        return null;
    }
}
