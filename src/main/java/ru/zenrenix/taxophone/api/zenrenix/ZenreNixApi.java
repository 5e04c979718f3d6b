/*
 * Builds one Retrofit client for the taxi caller API and wraps endpoints of ZenreNixApiService in
 * methods that run the call at once through the shared execute helper. The client reads its
 * timeout from resources and sends every request through header, URL-selection and logging
 * interceptors, and Retrofit converts the JSON with Gson. Callers go through getInstance, which
 * creates the client on first use, so the application object must already exist. Each wrapper
 * returns the response for the caller to inspect.
 */
package ru.zenrenix.taxophone.api.zenrenix;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.ApiClientConfig;
import ru.zenrenix.taxophone.api.zenrenix.interceptor.HeaderInterceptor;
import ru.zenrenix.taxophone.api.zenrenix.interceptor.UrlSelectionInterceptor;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;

/**
 * Singleton over the taxi caller API. Every call blocks (execute()), so callers stay off the main
 * thread. A call that throws is logged and gives null; otherwise the raw response is returned,
 * which may be an error status.
 */
public class ZenreNixApi {
    /**
     * Tag passed to the request logger and to ErrorLogger.logResponse, so the log lines of this
     * client can be told apart.
     */
    private static final String API_NAME = "zenrenix_api";

    /**
     * volatile, so a thread that sees a non-null instance also sees its fully built api field.
     */
    private static volatile ZenreNixApi instance;

    private final ZenreNixApiService api;

    /**
     * Double-checked locking. The unsynchronized check keeps later calls free of the lock, and the
     * second check inside the lock stops two threads that both saw null from building two clients.
     */
    public static ZenreNixApi getInstance() {
        if (instance == null) {
            synchronized (ZenreNixApi.class) {
                if (instance == null) instance = new ZenreNixApi();
            }
        }

        return instance;
    }

    private ZenreNixApi() {
        UrlSelectionInterceptor urlSelection = new UrlSelectionInterceptor();
        // One resource value in milliseconds bounds connecting, writing and reading alike.
        // TaxophoneApplication.a() returns the instance set in the application constructor, so
        // this cannot run before the process creates that object.
        long timeoutMiliseconds = TaxophoneApplication.a().getResources().getInteger(R.integer.check_connection_timeout);

        // Order matters: the URL is switched after the headers are set, and the logger sees both.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeoutMiliseconds, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMiliseconds, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMiliseconds, TimeUnit.MILLISECONDS)
                .addInterceptor(new HeaderInterceptor())
                .addInterceptor(urlSelection)
                .addInterceptor(new ApiClientConfig(API_NAME))
                .build();

        // baseUrl is taken from the same UrlSelectionInterceptor instance that the client uses.
        api = new Retrofit.Builder().client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(urlSelection.getBaseUrl())
                .build()
                .create(ZenreNixApiService.class);
    }

    /** The service itself, for callers that execute and read its calls on their own (address search). */
    public ZenreNixApiService getService() {
        return api;
    }

    /**
     * Runs the call on the current thread. Retrofit returns HTTP error statuses as normal
     * responses, so only transport failures and runtime errors reach the catch. Both are logged
     * and turned into null, so every caller must check for null before reading the body.
     */
    private static Response<JsonObject> execute(Call<JsonObject> call) {
        try {
            Response<JsonObject> response = call.execute();
            ErrorLogger.getInstance().logResponse(response, API_NAME);
            return response;
        } catch (IOException | RuntimeException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * The token, user agent and login go as form fields to check_auth.
     */
    public Response<JsonObject> checkAuthorization(String authToken, String userAgent, String login) {
        return execute(api.checkAuth(authToken, userAgent, login));
    }

    /**
     * Maps to start_auth; the password comes first, then the login, in the same order as the
     * interface method.
     */
    public Response<JsonObject> loginByPassword(String password, String login) {
        return execute(api.startAuth(password, login));
    }

    /**
     * Maps to fast_auth; isNewUser is a primitive, so the flag is always in the form.
     */
    public Response<JsonObject> register(String userAgent, String phone, String firstName, String lastName, boolean isNewUser) {
        return execute(api.fastAuth(userAgent, phone, firstName, lastName, isNewUser));
    }

    /**
     * Maps to finish_auth and sends all six values as form fields.
     */
    public Response<JsonObject> requestCode(String userAgent, String phone, String password, String login, String code, boolean isAuth) {
        return execute(api.finishAuth(userAgent, phone, password, login, code, isAuth));
    }

    /**
     * Reads get_options without any token argument.
     */
    public Response<JsonObject> getProfile() {
        return execute(api.getOptions());
    }

    /**
     * The first argument is sent as auth_token. district is an int, so it is always present, even
     * when zero.
     */
    public Response<JsonObject> getOrdersHistory(String loginString, boolean geoHashRequired, String geoPointString, int district) {
        return execute(api.getOrdersHistory(loginString, geoHashRequired, geoPointString, district));
    }

    /**
     * src is sent as auth_token, and the order object goes as the Gson-encoded request body.
     */
    public Response<JsonObject> deleteOrderFromHistory(String src, JsonObject order) {
        return execute(api.deleteOrderFromHistory(src, order));
    }

    /**
     * Reads get_my_orders; the phone is sent as auth_token.
     */
    public Response<JsonObject> getOrders(String phone, boolean onlyOne, String category, String cityId) {
        return execute(api.getMyOrders(phone, onlyOne, category, cityId));
    }

    public Response<JsonObject> setCrew(String phone, JsonObject body) {
        return execute(api.setCrew(phone, body));
    }

    public Response<JsonObject> updateOrder(String token, JsonObject body) {
        return execute(api.updateOrder(token, body));
    }

    public Response<JsonObject> createOrder(String token, JsonObject body) {
        return execute(api.createOrder(token, body));
    }

    public Response<JsonObject> cancelOrder(String token, JsonObject body) {
        return execute(api.cancelOrder(token, body));
    }

    /**
     * Posts to client_is_coming with the token in the query.
     */
    public Response<JsonObject> notifyDriver(String token, JsonObject body) {
        return execute(api.clientIsComing(token, body));
    }

    /**
     * Posts to connect_client_and_driver with the token in the query.
     */
    public Response<JsonObject> connectWithDriver(String token, JsonObject body) {
        return execute(api.connectClientAndDriver(token, body));
    }

    /**
     * Posts the order body to calc_order_cost.
     */
    public Response<JsonObject> estimateFare(String token, JsonObject body) {
        return execute(api.calcOrderCost(token, body));
    }

    /**
     * Reads get_order_state. The phone goes as auth_token and showOrderId as order_id, while
     * forceFullInfo is always sent.
     */
    public Response<JsonObject> requestOrderState(String phone, String showOrderId, boolean forceFullInfo, String fromTime) {
        return execute(api.getOrderState(phone, showOrderId, forceFullInfo, fromTime));
    }

    /**
     * Posts the rating body to feed_back.
     */
    public Response<JsonObject> rateOrder(String phone, JsonObject body) {
        return execute(api.feedBack(phone, body));
    }

    public Response<JsonObject> getServerTime() {
        return execute(api.getServerTime());
    }

    /**
     * Posts to get_optimal_crews, with the phone as auth_token.
     */
    public Response<JsonObject> getCrews(String phone, JsonObject body) {
        return execute(api.getOptimalCrews(phone, body));
    }

    /**
     * The argument order differs from the interface names: cityId comes first, then the phone as
     * auth_token. The boxed Doubles let a caller leave radius or coordinates out by passing null.
     */
    public Response<JsonObject> getCrewTracks(String cityId, String phone, String filter, Double radius, Double longitude, Double latitude) {
        return execute(api.getCrewsTracks(cityId, phone, filter, radius, longitude, latitude));
    }

    public Response<JsonObject> getDriverPhoto(String phone, String driverId, int size) {
        return execute(api.getDriverPhoto(phone, driverId, size));
    }

    public Response<JsonObject> getCarPhoto(String phone, String carId, int width, int height) {
        return execute(api.getCarPhoto(phone, carId, width, height));
    }

    public Response<JsonObject> getGroup() {
        return execute(api.getGroup());
    }

    public Response<JsonObject> getTaxiInfo() {
        return execute(api.getTaxiInfo());
    }

    public Response<JsonObject> getNewsVersion() {
        return execute(api.getNewsVersion());
    }

    public Response<JsonObject> getNews() {
        return execute(api.getNews());
    }

    /**
     * Sends both values as query parameters of a GET to check_code, not as form fields.
     */
    public Response<JsonObject> checkCode(String authToken, String code) {
        return execute(api.checkCode(authToken, code));
    }

    public Response<JsonObject> getCrewGroups() {
        return execute(api.getCrewGroups());
    }

    public Response<JsonObject> getRequirements() {
        return execute(api.getRequirements());
    }

    public Response<JsonObject> getClientInfo(String authToken) {
        return execute(api.getClientInfo(authToken));
    }

    public Response<JsonObject> getOrderCancelReasons(String authToken) {
        return execute(api.getOrderCancelReasons(authToken));
    }

    public Response<JsonObject> setOrderPaymentDetails(String authToken, JsonObject body) {
        return execute(api.setOrderPaymentDetails(authToken, body));
    }

    public Response<JsonObject> addBankCard(String authToken, JsonObject body) {
        return execute(api.addBankCard(authToken, body));
    }

    public Response<JsonObject> deleteBankCard(String authToken, JsonObject body) {
        return execute(api.deleteBankCard(authToken, body));
    }
}
