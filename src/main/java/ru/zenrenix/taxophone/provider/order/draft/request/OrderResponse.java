/*
 * Holds the parsed reply to an order request: a numeric result code and, when present, the new
 * order's id.
 */
package ru.zenrenix.taxophone.provider.order.draft.request;

import com.google.gson.annotations.SerializedName;

public class OrderResponse {
    @SerializedName("code")
    public Integer code;

    @SerializedName("data")
    public OrderData data;

    public void setCode(Integer code) {
        this.code = code;
    }

    public boolean isSuccess() {
        // A missing code counts as no match, here and in the three checks below; 0 means success.
        return (code != null) && (code.equals(0));
    }

    public boolean isCodeEight() {
        return (code != null) && (code.equals(8));
    }

    public boolean isCodeOneOneTwo() {
        return (code != null) && (code.equals(112));
    }

    public boolean isCodeOneZeroSix(){
        return (code != null) && (code.equals(106));
    }

    public Long getOrderId() {
        Long orderId = null;

        // Returns null when either the data block or its order_id is absent.
        if (data != null) {
            orderId = data.orderId;
        }

        return orderId;
    }

    public class OrderData {
        @SerializedName("order_id")
        public Long orderId;
    }
}
