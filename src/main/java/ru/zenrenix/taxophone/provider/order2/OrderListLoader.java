/*
 * Polls the server for an order list and narrows it down for the driver. observeOrders ticks at
 * once and then every 10 seconds, and each tick calls requestOrders. requestOrders fetches orders
 * for the stored phone, current city and category, updates the connectivity state and parses the
 * list with Gson. It then runs the list through three in-place filters: city, tracked-order
 * cleanup and availability. Every failure surfaces as IOException.
 */
package ru.zenrenix.taxophone.provider.order2;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Flowable;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.connectivity_provider.ConnectivityProvider;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.model.order.data.OrderData;
import ru.zenrenix.taxophone.provider.order.settings.OrderSettings;
import ru.zenrenix.taxophone.provider.order.settings.OrderTrackingStorage;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;

public class OrderListLoader {

    private List loadOrdersAt(String category, Long time) throws Exception {
        return requestOrders(category);
    }

    /**
     * Removes orders whose city id differs from the driver's current city, editing the passed list
     * itself and returning it. With no current city id the list comes back untouched.
     */
    private List<OrderData> filterByDriverId(List<OrderData> orders) {
        String driverCityId = CityRepository.getInstance().getCurrentCityId();
        if (TextUtils.isEmpty(driverCityId)) return orders;

        Iterator<OrderData> orderDataIterator = orders.listIterator();
        while (orderDataIterator.hasNext()) {
            OrderData orderData = orderDataIterator.next();

            // Заказ без города считается заказом текущего города
            if (TextUtils.isEmpty(orderData.getCityId())) orderData.setCityId(driverCityId);
            if (!driverCityId.equals(orderData.getCityId()))
                orderDataIterator.remove();
        }

        return orders;
    }

    /**
     * Clears tracking and payment records for untracked ids whose order came back finished, and
     * for ids with no order in the list. Because this runs after the city filter, an id whose
     * order belongs to another city counts as absent and is cleared too.
     */
    private void removeStaleOrders(List<OrderData> orders, Set<String> untrackedOrderIds) {
        for (OrderData orderData : orders) {
            String orderId = String.valueOf(orderData.getId());

            if (untrackedOrderIds.contains(orderId) && "finished".equals(orderData.getState())) {
                OrderTrackingStorage.removeUntrackedOrderId(Long.valueOf(orderId));
                PaymentManager.getInstance().removeOrder(orderId);
            }
        }

        List<String> ordersList = new ArrayList<>();
        for (OrderData orderData : orders) {
            ordersList.add(String.valueOf(orderData.getId()));
        }

        for (String trackedOrderId : untrackedOrderIds) {
            if (!ordersList.contains(trackedOrderId)) {
                OrderTrackingStorage.removeUntrackedOrderId(Long.valueOf(trackedOrderId));
                PaymentManager.getInstance().removeOrder(trackedOrderId);
            }
        }
    }

    private List<OrderData> removeKnownOrders(List<OrderData> orders) throws IndexOutOfBoundsException {
        // The ids are copied before removeStaleOrders edits storage, so finished orders cleared
        // there still leave the list. For example, untracked {5, 9} with order 5 finished and 9
        // absent clears both ids and removes order 5.
        Set<String> untrackedOrderIds = new HashSet<>(OrderTrackingStorage.getUntrackedOrderIds());
        removeStaleOrders(orders, untrackedOrderIds);

        Iterator<OrderData> orderDataIterator = orders.listIterator();
        while (orderDataIterator.hasNext()) {
            OrderData orderData = orderDataIterator.next();

            if (untrackedOrderIds.contains(String.valueOf(orderData.getId())))
                orderDataIterator.remove();
        }

        return orders;
    }

    /**
     * With simultaneous orders enabled every order is kept; otherwise unavailable ones are
     * removed.
     */
    private List<OrderData> filterAvailable(List<OrderData> orders) {
        Iterator<OrderData> orderDataIterator = orders.listIterator();
        while (orderDataIterator.hasNext()) {
            OrderData orderData = orderDataIterator.next();

            if (!OrderSettings.isUseSimultaneousOrders() && !orderData.isAvailable())
                orderDataIterator.remove();
        }

        return orders;
    }

    public Flowable<List<OrderData>> observeOrders(final String category) {
        // interval emits at once and then every 10000 ms, on RxJava's computation scheduler by
        // default. An exception from loadOrdersAt ends the stream with onError, so no later polls
        // happen.
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS).map(time -> loadOrdersAt(category, time));
    }

    public List<OrderData> requestOrders(String category) throws IOException {
        List<OrderData> orders;

        String phone = AuthProvider.getInstance().getStoredPhone();
        String cityId = CityRepository.getInstance().getCurrentCityId();

        Response<JsonObject> response = ZenreNixApi.getInstance()
                .getOrders(phone, !OrderSettings.isUseSimultaneousOrders(), category, cityId);
        // A missing response, non-2xx status or empty body marks the connection lost and fails the
        // call. The connection is marked connected only past this check.
        if ((response == null) || !response.isSuccessful() || (response.body() == null)) {
            ConnectivityProvider.getInstance().markDisconnected();
            throw new IOException();
        }
        ConnectivityProvider.getInstance().markConnected();

        JsonObject responseJson = response.body();

        try {
            int code = responseJson.get("code").getAsInt();

            if (code == 0) {
                JsonObject dataJson = responseJson.get("data").getAsJsonObject();
                JsonArray ordersJson = dataJson.get("orders").getAsJsonArray();

                // TypeToken keeps the generic ArrayList<OrderData> type for Gson. Listing
                // modifiers replaces Gson's default exclusions, so final fields are skipped as
                // well as transient and static ones.
                Type listOfOrders = new TypeToken<ArrayList<OrderData>>() { }.getType();
                orders = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                        .create()
                        .<List<OrderData>>fromJson(ordersJson, listOfOrders);

                // Order matters: the city filter fills in missing city ids, and removeKnownOrders
                // cleans storage based on what survived it.
                orders = filterByDriverId(orders);
                orders = removeKnownOrders(orders);
                orders = filterAvailable(orders);

                return orders;
            } else {
                // This IOException is not among the caught types, so a nonzero code fails without
                // being logged.
                ConnectivityProvider.getInstance().markDisconnected();
                throw new IOException();
            }
        } catch (JsonParseException | IllegalStateException | IndexOutOfBoundsException exception) {
            ErrorLogger.getInstance().logException(exception);
            ConnectivityProvider.getInstance().markDisconnected();
            throw new IOException();
        }
    }
}
