/*
 * Plain Gson target for one order: every field maps one JSON key, getters return the stored values
 * as they are, and only getStateInfo substitutes a default. Nested objects come through their own
 * models (OrderAddress, StateInfo, CrewData, CrewResponse, OrderState), while payment_details
 * stays raw JSON. setCityId is the one setter, so cityId is the only field a caller can change
 * after parsing.
 */
package ru.zenrenix.taxophone.provider.order.model.order.data;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew.model.CrewResponse;
import ru.zenrenix.taxophone.provider.order.model.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order.model.current.crew.CrewData;

/**
 * An order as the server sends it (get_order_state data, get_my_orders orders[] items). Fields
 * are not final, so Gson fills them.
 */
public class OrderData {

    @SerializedName("order_id")
    private long id;
    /**
     * Times are kept as the server's strings; nothing here parses them.
     */
    @SerializedName("source_time")
    private String sourceTime;
    @SerializedName("create_time")
    private String createdTime;
    @SerializedName("is_prior")
    private boolean preorder;
    @SerializedName("is_active")
    private boolean active;
    @SerializedName("is_available")
    private boolean available;
    @SerializedName("comment")
    private String note;
    /**
     * An absent addresses key keeps this empty list, while an explicit JSON null replaces it with
     * null.
     */
    @SerializedName("addresses")
    private List<OrderAddress> addresses = new ArrayList<>();
    @SerializedName("state_info")
    private StateInfo stateInfo;
    @SerializedName("contact_name")
    private String contactName;
    @SerializedName("state")
    private String state;
    @SerializedName("tariff_info")
    private String tariffInfo;
    @SerializedName("tariff_name")
    private String tariffName;
    /**
     * crew_info and crew_track have no default, so they are null when the key is absent.
     */
    @SerializedName("crew_info")
    private CrewData crew;
    @SerializedName("crew_track")
    private CrewResponse crewResponse;
    @SerializedName("payment_method")
    private String paymentMethod;
    @SerializedName("payment_type")
    private int paymentType;
    /**
     * Kept as a raw JsonObject, so its keys are read by whoever uses it; it is null when the key
     * is absent.
     */
    @SerializedName("payment_details")
    private JsonObject paymentDetails;
    /**
     * Absent numeric keys stay 0, so an order without prior_minutes reads as 0 minutes.
     */
    @SerializedName("prior_minutes")
    private int preorderMinutes;
    @SerializedName("cancel_comment")
    private String cancelComment;
    @SerializedName("order_state")
    private OrderState orderState;
    /**
     * Unlike addresses, this list has no initializer, so it is null when requirements is absent.
     */
    @SerializedName("requirements")
    private List<Integer> extraIds;
    /**
     * The flight_number key is exposed under the name extraInfo.
     */
    @SerializedName("flight_number")
    private String extraInfo;
    @SerializedName("order_limit")
    private int orderLimit;
    @SerializedName("city_id")
    private String cityId;
    @SerializedName("client_id")
    private int clientTypeId;
    @SerializedName("duration")
    private long durationSeconds;
    @SerializedName("distance")
    private double distance;

    /**
     * The order's state id and its price so far.
     */
    public static class StateInfo {
        /**
         * Both values stay 0 when their key is missing.
         */
        @SerializedName("state_id")
        private long stateId;
        @SerializedName("price")
        private double price;

        public long getStateId() {
            return stateId;
        }

        public double getPrice() {
            return price;
        }
    }

    public long getId() {
        return id;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public boolean isPreorder() {
        return preorder;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getNote() {
        return note;
    }

    public List<OrderAddress> getAddresses() {
        // Returns the stored list itself, so a caller that changes it changes this order.
        return addresses;
    }

    /**
     * Never null; an order without state info gives zeros.
     */
    public StateInfo getStateInfo() {
        // A missing state_info gives a fresh StateInfo on each call, with state id 0 and price
        // 0.0, so callers can call getPrice() without a null check.
        return stateInfo != null ? stateInfo : new StateInfo();
    }

    public String getContactName() {
        return contactName;
    }

    public String getState() {
        return state;
    }

    public String getTariffInfo() {
        return tariffInfo;
    }

    public String getTariffName() {
        return tariffName;
    }

    public CrewData getCrew() {
        return crew;
    }

    public CrewResponse getCrewResponse() {
        return crewResponse;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public JsonObject getPaymentDetails() {
        return paymentDetails;
    }

    public int getPreorderMinutes() {
        return preorderMinutes;
    }

    public String getCancelComment() {
        return cancelComment;
    }

    public OrderState getOrderState() {
        return orderState;
    }

    public List<Integer> getExtraIds() {
        return extraIds;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public int getOrderLimit() {
        return orderLimit;
    }

    public int getClientTypeId() {
        return clientTypeId;
    }

    public long getDurationSeconds() {
        return durationSeconds;
    }

    /**
     * Trip length in metres.
     */
    public double getDistance() {
        return distance;
    }

    public String getCityId() {
        return cityId;
    }

    /**
     * The only setter; it overwrites the city_id parsed from JSON.
     */
    public void setCityId(String cityId) {
        this.cityId = cityId;
    }
}
