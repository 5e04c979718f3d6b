/*
 * Fetches the current state of an order from the server and maps it to OrderData. It can poll
 * every ten seconds for the current order or make a one-off full request. Both paths share
 * requestOrderHistory, which updates the connectivity status and logs failures. Each poll sends
 * the time stored in OrderRepository, and each successful answer moves that time forward to the
 * crew's newest route point.
 */
package ru.zenrenix.taxophone.provider.order2;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.connectivity_provider.ConnectivityProvider;
import ru.zenrenix.taxophone.provider.crew.model.CrewResponse;
import ru.zenrenix.taxophone.provider.crew.model.RoutePoint;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.order.model.order.data.OrderData;
import ru.zenrenix.taxophone.utils.DateConverter;

public class OrderHistoryLoader {

    public static Flowable<OrderData> pollOrderHistory() {
        // The order id is fixed when this method is called, not on each tick. If there is no
        // current order, it is "0".
        Order order = OrderRepository.getInstance().getCurrentOrder();
        final String orderId = String.valueOf(order != null ? order.getId() : 0L);
        // The first tick fires at once and then every 10 seconds. An IOException thrown inside map
        // ends the Flowable with an error, so polling stops after the first failed request.
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(timestamp ->
                        fetchOrderHistoryOnPoll(orderId, timestamp));
    }

    public static Single<OrderData> loadOrderHistory(final String orderId) {
        return Single.fromCallable(() ->
                fetchOrderHistoryDirect(orderId));
    }

    private static OrderData fetchOrderHistoryOnPoll(String orderId, Long timestamp) throws Exception {
        // The tick value is unused. Polls ask for a partial update from the last stored event
        // time.
        return requestOrderHistory(orderId, false, true);
    }

    /**
     * Выполняет http-запрос на получение состояния заказа
     *
     * @param showOrderId id заказа
     * @param forceFullInfo выполнять запрос на полную информацию по заказу
     * @param useLastEventTime использовать время последнего вызова сервиса
     * @return данные заказа, полученные с сервера
     */
    private static OrderData requestOrderHistory(String showOrderId, boolean forceFullInfo, boolean useLastEventTime) throws IOException {

        // A non-empty order id needs a stored phone number. If there is none, the request is never
        // sent and the call fails with IOException.
        if (!TextUtils.isEmpty(showOrderId) && AuthProvider.getInstance().getStoredPhone() == null) {
            ErrorLogger.getInstance().log(
                    OrderHistoryLoader.class,
                    "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры"
            );
            throw new IOException();
        }

        // Время последнего вызова
        String fromTime = null;
        if (useLastEventTime) {
            fromTime = OrderRepository.getInstance().getFromTime();
        }

        String phone = AuthProvider.getInstance().getStoredPhone();
        Response<JsonObject> response =
                ZenreNixApi.getInstance().requestOrderState(phone, showOrderId, forceFullInfo, fromTime);

        // Получили ответ
        if (response != null && response.isSuccessful() && response.body() != null) {

            ConnectivityProvider.getInstance().markConnected();

            JsonObject rootMessage = response.body();
            // The response's "code" field decides the outcome. Only 0 is treated as success.
            int code = rootMessage.get("code").getAsInt();

            if (code == 0) {

                JsonObject data = rootMessage.get("data").getAsJsonObject();

                // Fields that are final, transient or static on OrderData are left out when it is
                // filled from JSON, so they keep their default values.
                Gson otherGson = new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL,
                                Modifier.TRANSIENT,
                                Modifier.STATIC
                        )
                        .create();

                OrderData serverOrder = otherGson.fromJson(data, OrderData.class);

                // Сохраняем время последней точки маршрута экипажа
                return saveLastStatusTime(serverOrder);

            } else {
                // Сервер вернул код ошибки
                ErrorLogger.getInstance().log(
                        OrderHistoryLoader.class,
                        String.format(
                                Locale.US,
                                "Не удается выполнить метод проверки статуса заказа, код ошибки %d",
                                code
                        )
                );
            }

        } else {
            ConnectivityProvider.getInstance().markDisconnected();
            ErrorLogger.getInstance().log(
                    OrderHistoryLoader.class,
                    "Не удается выполнить удаление заказа из истории, response или response.body = null"
            );
        }

        // Every path other than a code-0 answer ends here. That covers a non-zero code, a failed
        // HTTP response and an empty body, so callers see an exception rather than null.
        throw new IOException();
    }

    /**
     * Stores the time of the crew's last route point as OrderRepository's from-time, which the
     * next poll sends. A missing crew response, an empty coordinate list or a null last point
     * leaves the stored time unchanged. The order is returned either way.
     */
    private static OrderData saveLastStatusTime(OrderData serverOrder) {

        CrewResponse crewResponse = serverOrder.getCrewResponse();
        if (crewResponse == null) {
            return serverOrder;
        }

        List<RoutePoint> routePointList = crewResponse.getCoords();
        if (routePointList == null || routePointList.isEmpty()) {
            return serverOrder;
        }

        RoutePoint lastRoutePoint =
                routePointList.get(routePointList.size() - 1);
        if (lastRoutePoint == null) {
            return serverOrder;
        }

        Date lastTime = lastRoutePoint.getTime();
        OrderRepository.getInstance().setFromTime(DateConverter.format(lastTime));
        return serverOrder;
    }

    private static OrderData fetchOrderHistoryDirect(String orderId) throws Exception {
        // Asks for full order info without a from-time, so the answer does not depend on earlier
        // polls.
        return requestOrderHistory(orderId, true, false);
    }
}
