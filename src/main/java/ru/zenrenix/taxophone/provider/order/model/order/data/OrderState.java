package ru.zenrenix.taxophone.provider.order.model.order.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The server's state record of an order ("order_state": id and name), kept with the order.
 */
public class OrderState implements Serializable {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
}
