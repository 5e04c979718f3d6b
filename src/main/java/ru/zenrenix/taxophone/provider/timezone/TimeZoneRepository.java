/*
 * Resolves time zones and server time through two remote APIs and falls back to the zone held by
 * TimeZoneManager when a lookup cannot be done. Zone lookups take the first address of either a
 * placed order or the current order draft, ask the geoservice for its zone by coordinates, and
 * turn the JSON into a TimeZoneInfo. fetchServerTime asks the main API for the server clock and
 * throws instead of falling back. All calls block on the network, so the Single wrappers exist to
 * move them off the caller's thread.
 */
package ru.zenrenix.taxophone.provider.timezone;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.reactivex.Single;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.api.tmgeoservice.GeoserviceApi;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order.model.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone.model.TimeZoneInfo;

public class TimeZoneRepository {

    /**
     * Получить информацию о таймзоне по заданным координатам
     */
    private static JsonObject fetchGeocoderJson(double departureLatitude, double departureLongitude) {
        GeoserviceApi api = GeoserviceApi.getInstance();

        Response<JsonObject> response = api.getTimezone(departureLatitude, departureLongitude);
        // Only a null response or a null body counts as a failure here; the body is returned
        // without checking the HTTP status, and a null result makes parseTimeZone fall back to the
        // current zone.
        if (response == null || response.body() == null) {
            ErrorLogger.getInstance().log(TimeZoneRepository.class, "geocoder_api", "response или response.body = null");
            return null;
        }

        return response.body();
    }

    /**
     * Получить время сервера. Генерирует исключение TimeZoneException, если не удалось получить время сервера
     *
     * @throws TimeZoneManager.TimeZoneException
     */
    public static Date fetchServerTime() throws TimeZoneManager.TimeZoneException {
        ZenreNixApi api = ZenreNixApi.getInstance();

        Response<JsonObject> response = api.getServerTime();
        // A null response or an unsuccessful status skips the try block and reaches the final
        // throw.
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject jsonObject = response.body();

                if (jsonObject == null) {
                    // TimeZoneException is not in the catch list below, so it leaves the method
                    // directly from inside the try.
                    throw new TimeZoneManager.TimeZoneException();
                }

                int code = jsonObject.get("code").getAsInt();
                // Any code other than 0 falls out of the if and ends in the TimeZoneException at
                // the bottom.
                if (code == 0) {
                    JsonObject data = jsonObject.get("data").getAsJsonObject();
                    String serverTime = data.get("server_time").getAsString();

                    // The server time string must be fourteen digits: year, month, day, hour,
                    // minute, second with no separators. It is parsed in the device's default
                    // zone.
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                    return format.parse(serverTime);
                }
            } catch (JsonParseException | IllegalStateException | ParseException e) {
                // Parse failures are only logged here; control then continues to the throw, so
                // callers always get a TimeZoneException on failure.
                ErrorLogger.getInstance().log(e);
            }
        }

        // В иных случаях упал запрос
        throw new TimeZoneManager.TimeZoneException();
    }

    private static TimeZoneInfo parseTimeZone(JsonObject jsonObject) {
        try {
            // A missing response falls back to the current zone. Malformed JSON is logged and
            // also falls back to the current zone.
            if (jsonObject == null) {
                return TimeZoneManager.getInstance().getCurrentTimeZone();
            }

            // The "timezone" and "utc_offset" keys match the SerializedName mapping of
            // TimeZoneInfo. A missing key or a non-primitive value throws, which the catch below
            // turns into the fallback.
            String name = jsonObject.get("timezone").getAsString();
            int offset = jsonObject.get("utc_offset").getAsInt();

            return new TimeZoneInfo(name, offset);
        } catch (Exception e) {
            ErrorLogger.getInstance().log(e);
        }
        return TimeZoneManager.getInstance().getCurrentTimeZone();
    }

    /**
     * Получить информацию о часовой зоне по адресу заказа. Работает синхронно.
     *
     * @return Таймзона
     */
    public static TimeZoneInfo getTimeZoneForTrip(Order order) {
        // A null order or an order without a first address skips the network call and returns the
        // zone already held by TimeZoneManager.
        if (order == null) {
            return TimeZoneManager.getInstance().getCurrentTimeZone();
        }

        OrderAddress departure = order.getFirstAddress();
        if (departure == null) {
            return TimeZoneManager.getInstance().getCurrentTimeZone();
        }

        double departureLatitude = departure.getLatitude();
        double departureLongitude = departure.getLongitude();

        // Runs the geoservice request on the calling thread.
        JsonObject jsonObject = fetchGeocoderJson(departureLatitude, departureLongitude);
        return parseTimeZone(jsonObject);
    }

    /**
     * Возвращает поток с информацией о часовой зоне по первому адресу черновика заказа
     */
    public static Single<TimeZoneInfo> observeTimeZone() {
        // The draft and its first address are read when the Single is subscribed, not when this
        // method is called.
        return Single.fromCallable(TimeZoneRepository::getCurrentTimeZone);
    }

    /**
     * Возвращает поток с информацией о часовой зоне текущего заказа.
     */
    public static Single<TimeZoneInfo> observeTripTimeZone() {
        // Unlike observeTimeZone, the current order is read here at call time and captured. A
        // later change of the current order does not affect an already created Single.
        final Order order = OrderRepository.getInstance().getCurrentOrder();
        return Single.fromCallable(() -> TimeZoneRepository.getTimeZoneForTrip(order));
    }

    /**
     * @return Смещение таймзоны сервера от UTC
     */
    public static int getServerOffset() {
        // The value comes from the "server_time_zone" config key, read through ConfigRepository on
        // every call.
        return ServerTimeZoneHelper.getServerTimeZoneOffset();
    }

    /**
     * Получить информацию о часовой зоне по первому адресу черновика заказа. Работает синхронно.
     *
     * @return Таймзона
     */
    private static TimeZoneInfo getCurrentTimeZone() {
        AddressDraft addressFrom = findActiveRoute();
        if (addressFrom == null) {
            return TimeZoneManager.getInstance().getCurrentTimeZone();
        }

        double departureLatitude = addressFrom.getLatitude();
        double departureLongitude = addressFrom.getLongitude();

        JsonObject jsonObject = fetchGeocoderJson(departureLatitude, departureLongitude);
        return parseTimeZone(jsonObject);
    }

    private static AddressDraft findActiveRoute() {
        OrderRepository orderRepository = OrderRepository.getInstance();
        OrderDraft orderDraft = orderRepository.getOrderData();

        if (orderDraft == null) {
            return null;
        }

        AddressDraft from = orderDraft.getFirstAddress();
        // A first address without coordinates is treated like no address, so getCurrentTimeZone
        // falls back to the manager's zone.
        if (from != null && from.hasCoordinates()) {
            return from;
        }

        return null;
    }

}
