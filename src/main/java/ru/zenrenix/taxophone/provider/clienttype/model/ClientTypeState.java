/*
 * Gson fills one of these from a client_types item; the getters turn a missing string into "", a
 * missing type into INDIVIDUAL and a missing car class list into an empty one, so callers need no
 * null checks. ClientTypeProvider keeps a list of these and finds them by id.
 */
package ru.zenrenix.taxophone.provider.clienttype.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One way the client can order and pay (as a person or for a company), as get_client_info sends
 * it, with the balances of its account.
 */
public class ClientTypeState {

    /**
     * Maps the server's "individual" and "entity" values; a value Gson cannot map leaves the field
     * null, which getType turns into INDIVIDUAL.
     */
    public enum Type {
        @SerializedName("individual")
        INDIVIDUAL,
        @SerializedName("entity")
        ENTITY
    }

    @SerializedName("id")
    private int id;
    @SerializedName("client_id")
    private int clientId;
    /**
     * The initializer covers an absent field; an explicit null from the server still overwrites
     * it, hence the check in getType.
     */
    @SerializedName("type")
    private Type type = Type.INDIVIDUAL;
    @SerializedName("title")
    private String title;
    @SerializedName("subtitle")
    private String subtitle;
    @SerializedName("description")
    private String description;
    @SerializedName("can_accept_promocode")
    private boolean acceptPromocode;
    @SerializedName("can_send_promocode")
    private boolean sendPromocode;
    @SerializedName("has_account_balance")
    private boolean accountBalance;
    @SerializedName("has_bonus_balance")
    private boolean bonusBalance;
    @SerializedName("cashless_enabled")
    private boolean cashlessEnabled;
    @SerializedName("card_enabled")
    private boolean cardEnabled;
    /**
     * Same as for type: the empty list covers an absent field, the getter covers an explicit null.
     */
    @SerializedName("car_class_ids")
    private List<Integer> carClassIds = new ArrayList<>();
    @SerializedName("balance")
    private double balance;
    @SerializedName("bonus_balance")
    private double bonus;

    public int getId() {
        return id;
    }

    public int getClientId() {
        return clientId;
    }

    public Type getType() {
        return type != null ? type : Type.INDIVIDUAL;
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public String getSubtitle() {
        return subtitle != null ? subtitle : "";
    }

    public String getDescription() {
        return description != null ? description : "";
    }

    public boolean canAcceptPromocode() {
        return acceptPromocode;
    }

    public boolean canSendPromocode() {
        return sendPromocode;
    }

    public boolean hasAccountBalance() {
        return accountBalance;
    }

    public boolean hasBonusBalance() {
        return bonusBalance;
    }

    public boolean isCashlessEnabled() {
        return cashlessEnabled;
    }

    public boolean isCardEnabled() {
        return cardEnabled;
    }

    public boolean hasCarClassRestrictions() {
        // False for both a missing and an empty list.
        return carClassIds != null && !carClassIds.isEmpty();
    }

    public List<Integer> getCarClassIds() {
        return carClassIds != null ? carClassIds : new ArrayList<>();
    }

    public double getBalance() {
        return balance;
    }

    public double getBonusBalance() {
        return bonus;
    }
}
