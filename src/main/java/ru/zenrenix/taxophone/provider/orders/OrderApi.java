/*
 * Wraps two order-history server calls through the ZenreNixApi singleton: fetchOrders loads past
 * orders, and deleteOrder removes one using the body built by buildOrderJson. Both treat a JSON
 * body whose "code" is 0 as success and turn every other outcome into an IOException.
 */
package ru.zenrenix.taxophone.provider.orders;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order2.OrderHistoryLoader;
import ru.zenrenix.taxophone.provider.order4.Order;

public class OrderApi {

    /**
     * A null order gives an empty object, and "order_id" is added only when it is positive, so an
     * id of 0 also yields {}.
     */
    private static JsonObject buildOrderJson(Order order) {
        try {
            JsonObject o = new JsonObject();

            if (order == null) {
                return o;
            }

            if (order.getOrderId() > 0) {
                o.addProperty("order_id", order.getOrderId());
            }

            return o;
        } catch (JsonSyntaxException e) {
            ErrorLogger.getInstance().logException(e);
        }
        return null;
    }

    /**
     * Checks AuthProvider before any network call; a null or unsuccessful response, a null body or
     * a nonzero code all reach the bare IOException at the end.
     */
    public static List<Order> fetchOrders(String loginString, boolean geoHashRequired, String geoPointString, int district) throws JsonParseException, IllegalStateException, IOException {
        if (!AuthProvider.getInstance().hasPhone()) {
            throw new IOException("Для выполнения запроса необходима авторизация");
        }

        Response<JsonObject> response = ZenreNixApi.getInstance().getOrdersHistory(loginString, geoHashRequired, geoPointString, district);

        if (response != null && response.isSuccessful()) {
            JsonObject json = response.body();
            if (json == null) {
                throw new IOException();
            } else {
                // Expects {"code":0,"data":{"orders":[...]}}; exceptions thrown by the getAs calls
                // on a body of another shape reach the caller unchanged.
                if (json.get("code").getAsInt() == 0) {
                    JsonArray ordersJson = json.get("data").getAsJsonObject().get("orders").getAsJsonArray();

                    // Final, transient and static fields of Order are skipped, so only its plain
                    // instance fields are filled from each array element.
                    return new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create().fromJson(ordersJson, new TypeToken<ArrayList<Order>>() {}.getType());
                }
            }
        }

        throw new IOException();
    }

    /**
     * Returns normally only on code 0; a missing src, a null response or body, a nonzero code or
     * an unreadable code field all end in the IOException carrying errorMsg.
     */
    public static void deleteOrder(String src, Order order) throws IOException {

        String errorMsg = "Ошибка удаления заказа из истории. Проверьте параметры запроса";

        JsonObject orderJsonObject = buildOrderJson(order);
        if (src == null || src.isEmpty()) {
            ErrorLogger.getInstance().logMessage(OrderHistoryLoader.class,"Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
        } else {
            Response<JsonObject> response = ZenreNixApi.getInstance().deleteOrderFromHistory(src, orderJsonObject);
            if (response == null || response.body() == null) {
                ErrorLogger.getInstance().logMessage(OrderHistoryLoader.class,"Не удается выполнить удаление заказа из истории, response или response.body = null");
            } else {
                JsonObject json = response.body();
                try {
                    if (json.get("code").getAsInt() == 0) {
                        return;
                    }
                } catch (JsonParseException | IllegalStateException e) {
                    ErrorLogger.getInstance().logException(e);
                }
            }
        }

        throw new IOException(errorMsg);
    }
}
