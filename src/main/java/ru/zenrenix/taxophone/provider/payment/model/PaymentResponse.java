package ru.zenrenix.taxophone.provider.payment.model;

import com.google.gson.annotations.SerializedName;

/**
 * One step of paying for an order, as set_order_payment_details answers it. state is
 * "auth_required", "waiting_distribution", "failed" or "finished"; an authorisation is done by
 * entering an amount ("amount") or on the bank's page ("web_form").
 */
public class PaymentResponse {

    @SerializedName("state")
    private String state;
    @SerializedName("reference")
    private String reference;
    @SerializedName("auth_type")
    private String authType;
    @SerializedName("form_url")
    private String formUrl;
    @SerializedName("amount")
    private String amount;

    public String getAmount() {
        return amount;
    }

    public boolean isAuthRequired() {
        return "auth_required".equals(state);
    }

    public boolean isWaitingForDistribution() {
        return "waiting_distribution".equals(state);
    }

    public boolean isFailed() {
        return "failed".equals(state);
    }

    public boolean isFinished() {
        return "finished".equals(state);
    }

    public String getReference() {
        return reference;
    }

    public String getAction() {
        return authType;
    }

    public String getAuthType() {
        return getAction();
    }

    public String getWebFormUrl() {
        return formUrl;
    }

    public String getFormUrl() {
        return getWebFormUrl();
    }
}
