/*
 * Gson body for creating an order. Callers assign its public fields directly, and they serialize
 * under the snake_case names given, with sourceTimeIsNow sent alongside the explicit sourceTime
 * string.
 */
package ru.zenrenix.taxophone.provider.crew.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.zenrenix.taxophone.provider.order.model.address.OrderAddress;

public class OrderRequest {

    @SerializedName("crew_group") public int crewGroup;
    @SerializedName("addresses") public List<OrderAddress> addresses;
    @SerializedName("client_id") public int clientId;
    @SerializedName("source_time") public String sourceTime;
    @SerializedName("comment") public String comment;
    @SerializedName("requirements") public List<Long> requirements;
    @SerializedName("source_time_is_now") public boolean sourceTimeIsNow;
}
