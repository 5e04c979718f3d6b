/*
 * Assigns a crew to the current order on the server. buildRequest gathers the crew id, order id
 * and stored phone, postRequest sends them through setCrew, and parseResponse reads the reply as
 * ResultResponse. execute chains the three and reports the outcome as a boolean.
 */
package ru.zenrenix.taxophone.provider.order2;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.response.CrewOrderRequest;
import ru.zenrenix.taxophone.provider.response.ResultResponse;
import ru.zenrenix.taxophone.provider.order3.Order;

public class SetCrewSender {

    private JsonObject postRequest(CrewOrderRequest request) {
        // The request is serialized to a string and parsed back into a JsonObject for the API
        // call. Its note field, which holds the stored phone, is also passed as setCrew's first
        // argument.
        String requestJson = new Gson().toJson(request);
        JsonObject requestJsonObj = (JsonObject) new JsonParser().parse(requestJson);
        Response<JsonObject> response = ZenreNixApi.getInstance().setCrew(request.note, requestJsonObj);

        // The HTTP status is not checked; any non-null body is handed on for parseResponse to
        // judge.
        if ((response == null) || (response.body() == null)) {
            ErrorLogger.getInstance().log(SetCrewSender.class, "Не удается выполнить запрос set_crew, response или response.body null");
            return null;
        }
        return response.body();
    }

    private ResultResponse parseResponse(JsonObject response) {
        // Gson returns null for a null element, so a failed post yields null and execute returns
        // false.
        return new Gson().<ResultResponse>fromJson(response, ResultResponse.class);
    }

    private CrewOrderRequest buildRequest() {
        CrewOrderRequest request = new CrewOrderRequest();
        int driverId = 0;

        // crewId stays 0 when order data exists and allows any crew. Otherwise the order's crew is
        // required and its id is sent, and a missing crew aborts with null.
        if ((OrderRepository.getInstance().getOrderData() == null) || (!OrderRepository.getInstance().getOrderData().isAnyCrew())) {
            Crew crew = OrderRepository.getInstance().getOrderCrew();
            if (crew == null) return null;
            driverId = crew.getId();
        }
        request.crewId = driverId;

        Order order = OrderRepository.getInstance().getCurrentOrder();
        // A missing current order or stored phone also aborts with null, which execute logs.
        if (order == null) return null;
        request.orderId = (int)order.getId();

        if (AuthProvider.getInstance().getStoredPhone() == null) return null;
        request.note = AuthProvider.getInstance().getStoredPhone();

        return request;
    }

    public boolean execute() {
        CrewOrderRequest request = buildRequest();
        if (request != null) {
            ResultResponse response = parseResponse(postRequest(request));
            return response != null && response.isSuccess();
        } else {
            ErrorLogger.getInstance().log(SetCrewSender.class, "Не удается выполнить запрос set_crew, недостаточно параметров");
        }
        return false;
    }
}
