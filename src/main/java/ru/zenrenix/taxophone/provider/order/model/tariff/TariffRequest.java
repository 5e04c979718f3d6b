/*
 * Holds the body of a cost-estimate request, with each field written under the server's JSON key.
 * Setters turn the order draft into the wire form: the route is turned into OrderAddress entries,
 * and the local date becomes a formatted server-time string.
 */
package ru.zenrenix.taxophone.provider.order.model.tariff;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order.model.address.OrderAddress;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.utils.DateConverter;

/**
 * Body of calc_order_cost, sent as Gson JSON.
 */
public class TariffRequest {

    @SerializedName("addresses")
    private List<OrderAddress> addresses = new ArrayList<>();
    @SerializedName("source_time")
    private String sourceTime;
    @SerializedName("is_prior")
    private boolean preorder;
    @SerializedName("flight_number")
    private String flightNumber;
    @SerializedName("crew_group")
    private int crewTypeId;
    @SerializedName("requirements")
    private List<Long> requirements;
    @SerializedName("payment_type")
    private int paymentType;
    @SerializedName("payment_details")
    private JsonObject paymentDetails;
    @SerializedName("city_id")
    private String cityId;

    /**
     * Empty slots of the draft's route are left out.
     */
    public void setAddresses(List<AddressDraft> drafts) {
        // Each call builds a fresh list, so it replaces an earlier route instead of adding to it.
        // A null draft list gives an empty route, and null slots are skipped: drafts [A, null, B]
        // give two addresses, A then B.
        addresses = new ArrayList<>();
        if (drafts != null) {
            for (AddressDraft draft : drafts) {
                if (draft != null) {
                    addresses.add(new OrderAddress(draft));
                }
            }
        }
    }

    /**
     * The draft's local time, sent on the server clock in server format.
     */
    public void setOrderDate(Date date) {
        // The date is first moved to the server clock by TimeZoneManager and then formatted by
        // DateConverter. A null date leaves source_time null.
        sourceTime = date != null ? DateConverter.format(TimeZoneManager.getInstance().toServerTime(date)) : null;
    }

    public void setPreorder(boolean preorder) {
        this.preorder = preorder;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public void setCrewTypeId(int crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    /**
     * The list is stored under the "requirements" key and is not copied.
     */
    public void setAcceleration(List<Long> requirements) {
        this.requirements = requirements;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public void setPaymentDetails(JsonObject paymentDetails) {
        this.paymentDetails = paymentDetails;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }
}
