package ru.zenrenix.taxophone.provider.payment.model;

import com.google.gson.annotations.SerializedName;

/**
 * A saved bank card ("bank_cards" item: id, masked number as title, brand as type).
 */
public class PaymentMethod implements PaymentResult {

    @SerializedName("id")
    private String id;
    @SerializedName("title")
    private String title;
    @SerializedName("type")
    private String type;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public boolean isVisa() {
        return "visa".equalsIgnoreCase(type);
    }

    public boolean isMasterCard() {
        return "mastercard".equalsIgnoreCase(type);
    }
}
