/*
 * Sends a rating and comment for the current order and turns every failure into IOException. The
 * body comes from buildRatingBody, which reads the order and its crew from OrderRepository.
 */
package ru.zenrenix.taxophone.provider.order2;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order3.Order;

public class RatingSender {
    public static void sendRating(int rating, String comment) throws IOException {
        String phone = AuthProvider.getInstance().getStoredPhone();

        JsonObject requestData = buildRatingBody(rating, comment);
        Response<JsonObject> response = ZenreNixApi.getInstance().rateOrder(phone, requestData);

        if ((response == null) || !response.isSuccessful()) {
            throw new IOException();
        }

        // The IOExceptions thrown inside this try are not caught by it, so a null body or a
        // nonzero code fails unlogged. Only malformed bodies reach ErrorLogger, such as one
        // missing "code", which raises NullPointerException.
        try {
            JsonObject responseData = response.body();
            if (responseData == null) throw new IOException();

            if (responseData.get("code").getAsInt() != 0) {
                throw new IOException();
            }
        } catch (JsonParseException | IllegalStateException | NullPointerException
                | NumberFormatException exception) {
            ErrorLogger.getInstance().logException(exception);
            throw new IOException();
        }
    }

    private static JsonObject buildRatingBody(int rating, String comment) {
        JsonObject requestData = new JsonObject();
        requestData.addProperty("rating", rating);

        Order currentOrder = OrderRepository.getInstance().getCurrentOrder();
        // Without a current order the body still goes out, with order_id 0.
        long orderId = currentOrder != null ? currentOrder.getId() : 0;
        requestData.addProperty("order_id", orderId);
        requestData.addProperty("text", comment);

        // favourite_kind falls back to "usual" only when an order exists but has no crew. With no
        // order, a freshly constructed Crew supplies the value.
        Crew orderCrew = currentOrder != null ? currentOrder.getCrew() : new Crew();
        String crewStatus = orderCrew != null ? orderCrew.getFavouriteKind() : "usual";
        requestData.addProperty("favourite_kind", crewStatus);

        return requestData;
    }
}
