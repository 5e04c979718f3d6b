/*
 * Builds the body of an order-creation request from an OrderDraft, which Gson writes as JSON under
 * the names in the SerializedName annotations. The constructor copies the time, comment, addresses
 * and flight number from the draft, and takes the city key and client id from their singletons.
 * Crew, payment, promo and partner values are filled afterwards through the setters. Any field
 * left unset keeps Java's default of 0, false or null.
 */
package ru.zenrenix.taxophone.provider.order.draft.request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.clienttype.ClientTypeProvider;
import ru.zenrenix.taxophone.provider.clienttype.model.ClientTypeState;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order.model.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;

/**
 * Most fields are only written in this class and are read by Gson through reflection, which is
 * what the suppression covers.
 */
@SuppressWarnings("FieldCanBeLocal")
public class OrderRequest {
    @SerializedName("crew_id")
    private int crewId;
    @SerializedName("crew_group")
    private int crewGroup;
    @SerializedName("comment")
    private String comment;
    @SerializedName("vtm_key")
    private String vtmKey;
    @SerializedName("referral_code")
    private String referralCode;
    @SerializedName("promo_code")
    private String promoCode;
    @SerializedName("client_id")
    private int clientId;
    @SerializedName("partner_id")
    private String partnerId;
    @SerializedName("partner_internal_code")
    private String partnerInternalCode;
    @SerializedName("flight_number")
    private String flightNumber;
    @SerializedName("source_time")
    private String sourceTime;
    /**
     * Taken from the draft's editable flag alone; the draft's preorder flag does not affect it.
     */
    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow;
    @SerializedName("requirements")
    private List<Long> requirementIds;
    @SerializedName("addresses")
    private List<OrderAddress> addresses = new ArrayList<>();
    @SerializedName("auto_payment")
    private AutoPayment autoPayment;
    @SerializedName("phone_to_dial")
    private String phoneToDial;
    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;
    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;
    @SerializedName("cashless")
    private boolean cashless;

    public OrderRequest(OrderDraft draft) {

        // The time string comes from TimeZoneManager, which gets the whole draft, so its format
        // and zone are decided there.
        sourceTime = formatSourceTime(draft);
        sourceTimeIsNow = draft.isEditable();
        comment = draft.getComment();

        for (AddressDraft addressDraft : draft.getAddresses()) {
            // Nulls occur because OrderDraft.insertAddress pads gaps with null and removeAddress
            // can null the first slot. Skipping them means a draft of [A, null, C] is sent as two
            // addresses.
            if(addressDraft == null) {
                continue;
            }
            addresses.add(new OrderAddress(addressDraft));
        }

        vtmKey = CityRepository.getInstance().getVtmKey();
        flightNumber = draft.getExtraInfo();
        ClientTypeState clientType = ClientTypeProvider.getInstance().getCurrentState();
        // With no current client-type state the client id is sent as 0.
        clientId = (clientType != null ? clientType.getClientId() : 0);

    }

    private String formatSourceTime(OrderDraft draft) {
        return TimeZoneManager.getInstance().getSourceTime(draft);
    }

    public void setCrewGroup(int crewGroup) {
        this.crewGroup = crewGroup;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public void setRequirementIds(List<Long> requirementIds) {
        // The list is stored as given, so later changes the caller makes to it show in this
        // request.
        this.requirementIds = requirementIds;
    }

    public void setAutoPayment(AutoPayment autoPayment) {
        this.autoPayment = autoPayment;
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public void setCrewId(int crewId) {
        this.crewId = crewId;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setClientUseBonus(boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setClientUseBankCard(boolean clientUseBankCard) {
        this.clientUseBankCard = clientUseBankCard;
    }

    public void setPartnerInternalCode(String partnerInternalCode) {
        this.partnerInternalCode = partnerInternalCode;
    }

    public void setPhoneToDial(String phoneToDial) {
        this.phoneToDial = phoneToDial;
    }

    /**
     * Card and currency pair sent as auto_payment; it stays null unless setAutoPayment is called.
     */
    public static class AutoPayment {
        @SerializedName("card_id")
        private String cardId;
        @SerializedName("currency")
        private String currency;

        public AutoPayment(String cardId, String currency) {
            this.cardId = cardId;
            this.currency = currency;
        }
    }
}
