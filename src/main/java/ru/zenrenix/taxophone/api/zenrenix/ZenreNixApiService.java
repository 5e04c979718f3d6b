/*
 * Declares each endpoint as a Retrofit Call returning a Gson JsonObject; ZenreNixApi runs them,
 * and its Gson converter also writes the JsonObject bodies. Login steps post form-encoded fields,
 * reads use GET with query parameters, and order changes post a JSON body with the token in the
 * query string. Nothing runs until a caller executes the returned Call, and each Call may be
 * executed once.
 */
package ru.zenrenix.taxophone.api.zenrenix;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Endpoints of the taxi caller API. The path is the endpoint name; UrlSelectionInterceptor picks
 * the main or client server by it. Null query values are left out of the URL.
 */
public interface ZenreNixApiService {

    /**
     * Form-encoded POST: the three values travel in the request body, not in the URL.
     */
    @FormUrlEncoded
    @POST("check_auth")
    Call<JsonObject> checkAuth(@Field("auth_token") String authToken,
                               @Field("user_agent") String userAgent,
                               @Field("login") String login);

    /**
     * Only the password and login are posted.
     */
    @FormUrlEncoded
    @POST("start_auth")
    Call<JsonObject> startAuth(@Field("password") String password,
                               @Field("login") String login);

    /**
     * The boolean is written into the form as the text true or false.
     */
    @FormUrlEncoded
    @POST("fast_auth")
    Call<JsonObject> fastAuth(@Field("user_agent") String userAgent,
                              @Field("phone") String phone,
                              @Field("first_name") String firstName,
                              @Field("last_name") String lastName,
                              @Field("is_new_user") boolean isNewUser);

    /**
     * Carries the code together with the credentials in one form.
     */
    @FormUrlEncoded
    @POST("finish_auth")
    Call<JsonObject> finishAuth(@Field("user_agent") String userAgent,
                                @Field("phone") String phone,
                                @Field("password") String password,
                                @Field("login") String login,
                                @Field("code") String code,
                                @Field("is_auth") boolean isAuth);

    /**
     * Takes no parameters, so the request carries only what the client interceptors add.
     */
    @GET("get_options")
    Call<JsonObject> getOptions();

    /**
     * district is an int, so it is always in the query, even when zero.
     */
    @GET("get_orders_history")
    Call<JsonObject> getOrdersHistory(@Query("auth_token") String authToken,
                                      @Query("geo_hash_required") boolean geoHashRequired,
                                      @Query("geo_point") String geoPoint,
                                      @Query("district") int district);

    /**
     * Token in the query string and the order as JSON body, the same pattern as the order posts
     * below.
     */
    @POST("delete_order_from_history")
    Call<JsonObject> deleteOrderFromHistory(@Query("auth_token") String authToken, @Body JsonObject body);

    @GET("get_my_orders")
    Call<JsonObject> getMyOrders(@Query("auth_token") String authToken,
                                 @Query("only_one") boolean onlyOne,
                                 @Query("category") String category,
                                 @Query("city_id") String cityId);

    @POST("set_crew")
    Call<JsonObject> setCrew(@Query("auth_token") String authToken, @Body JsonObject body);

    @POST("update_order")
    Call<JsonObject> updateOrder(@Query("auth_token") String authToken, @Body JsonObject body);

    @POST("create_order")
    Call<JsonObject> createOrder(@Query("auth_token") String authToken, @Body JsonObject body);

    @POST("cancel_order")
    Call<JsonObject> cancelOrder(@Query("auth_token") String authToken, @Body JsonObject body);

    @POST("client_is_coming")
    Call<JsonObject> clientIsComing(@Query("auth_token") String authToken, @Body JsonObject body);

    @POST("connect_client_and_driver")
    Call<JsonObject> connectClientAndDriver(@Query("auth_token") String authToken, @Body JsonObject body);

    @POST("calc_order_cost")
    Call<JsonObject> calcOrderCost(@Query("auth_token") String authToken, @Body JsonObject body);

    /**
     * forceFullInfo is a primitive and always sent; order_id and from_time are Strings.
     */
    @GET("get_order_state")
    Call<JsonObject> getOrderState(@Query("auth_token") String authToken,
                                   @Query("order_id") String orderId,
                                   @Query("force_full_info") boolean forceFullInfo,
                                   @Query("from_time") String fromTime);

    @POST("feed_back")
    Call<JsonObject> feedBack(@Query("auth_token") String authToken, @Body JsonObject body);

    @GET("get_server_time")
    Call<JsonObject> getServerTime();

    @POST("get_optimal_crews")
    Call<JsonObject> getOptimalCrews(@Query("auth_token") String authToken, @Body JsonObject body);

    /**
     * Boxed Double lets radius, lon and lat each be left out.
     */
    @GET("get_crews_tracks")
    Call<JsonObject> getCrewsTracks(@Query("city_id") String cityId,
                                    @Query("auth_token") String authToken,
                                    @Query("filter") String filter,
                                    @Query("radius") Double radius,
                                    @Query("lon") Double longitude,
                                    @Query("lat") Double latitude);

    /**
     * size is a primitive and always sent.
     */
    @GET("get_driver_photo")
    Call<JsonObject> getDriverPhoto(@Query("auth_token") String authToken,
                                    @Query("driver_id") String driverId,
                                    @Query("size") int size);

    /**
     * Width and height are ints and always sent.
     */
    @GET("get_car_photo")
    Call<JsonObject> getCarPhoto(@Query("auth_token") String authToken,
                                 @Query("car_id") String carId,
                                 @Query("width") int width,
                                 @Query("height") int height);

    @GET("get_group")
    Call<JsonObject> getGroup();

    @GET("get_taxi_info")
    Call<JsonObject> getTaxiInfo();

    @GET("get_news_version")
    Call<JsonObject> getNewsVersion();

    @GET("get_news")
    Call<JsonObject> getNews();

    /**
     * Unlike the form posts of the login steps, the code goes in the query string of a GET.
     */
    @GET("check_code")
    Call<JsonObject> checkCode(@Query("auth_token") String authToken, @Query("code") String code);

    @GET("get_crew_groups")
    Call<JsonObject> getCrewGroups();

    @GET("get_requirements")
    Call<JsonObject> getRequirements();

    @GET("get_client_info")
    Call<JsonObject> getClientInfo(@Query("auth_token") String authToken);

    @GET("get_order_cancel_reasons")
    Call<JsonObject> getOrderCancelReasons(@Query("auth_token") String authToken);

    /**
     * The payment details go as the JSON body.
     */
    @POST("set_order_payment_details")
    Call<JsonObject> setOrderPaymentDetails(@Query("auth_token") String authToken, @Body JsonObject body);

    @POST("add_bank_card")
    Call<JsonObject> addBankCard(@Query("auth_token") String authToken, @Body JsonObject body);

    @POST("delete_bank_card")
    Call<JsonObject> deleteBankCard(@Query("auth_token") String authToken, @Body JsonObject body);

    /**
     * Has no token parameter; maxCount is text, and the three booleans are always sent as true or
     * false. ZenreNixApi has no wrapper for this call, so it is run through getService.
     */
    @GET("get_addresses_like")
    Call<JsonObject> getAddressesLike(@Query("street") String street,
                                      @Query("house") String house,
                                      @Query("city") String city,
                                      @Query("max_addresses_count") String maxCount,
                                      @Query("use_google") boolean useGoogle,
                                      @Query("use_taxi_master") boolean useTaxiMaster,
                                      @Query("exact") boolean exact);

    /**
     * All five values are primitives, so every parameter is always present. Like
     * get_addresses_like, it is run through getService.
     */
    @GET("get_addresses_in_radius")
    Call<JsonObject> getAddressesInRadius(@Query("lat") double latitude,
                                          @Query("lon") double longitude,
                                          @Query("radius") double radius,
                                          @Query("use_google") boolean useGoogle,
                                          @Query("use_taxi_master") boolean useTaxiMaster);
}
