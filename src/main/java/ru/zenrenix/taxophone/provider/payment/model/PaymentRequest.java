package ru.zenrenix.taxophone.provider.payment.model;

import com.google.gson.annotations.SerializedName;

/**
 * A request to add a bank card. Empty fields ask for the bank's page where the client enters
 * the card.
 */
public class PaymentRequest implements PaymentResult {

    @SerializedName("card_number")
    private String cardNumber;
    @SerializedName("expiry")
    private String expiry;
    @SerializedName("holder")
    private String holder;
    @SerializedName("cvc")
    private String cvc;

    public PaymentRequest(String cardNumber, String expiry, String holder, String cvc) {
        this.cardNumber = cardNumber;
        this.expiry = expiry;
        this.holder = holder;
        this.cvc = cvc;
    }
}
