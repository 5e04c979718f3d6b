package ru.zenrenix.taxophone.provider.settings.model;

import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;

/**
 * Data of a referral link: the partner, the city the link belongs to, who shared it, whether its
 * code was already used, and the prefilled route and order draft.
 */
public class ReferralData extends PartnerInfo {
    private String cityId;
    private String vtmName;
    private String owner;
    private boolean used;
    private AddressDraft departureDraft;
    private AddressDraft arrivalDraft;
    private OrderDraft orderDraft;

    public ReferralData(String partnerId, String internalCode) {
        super(partnerId, internalCode);
    }

    public String getCityId() {
        return cityId;
    }

    public String getVtmName() {
        return vtmName;
    }

    public String getOwner() {
        return owner;
    }

    public boolean isUsed() {
        return used;
    }

    public AddressDraft getDepartureDraft() {
        return departureDraft;
    }

    public void setDepartureDraft(AddressDraft departureDraft) {
        this.departureDraft = departureDraft;
    }

    public AddressDraft getArrivalDraft() {
        return arrivalDraft;
    }

    public void setArrivalDraft(AddressDraft arrivalDraft) {
        this.arrivalDraft = arrivalDraft;
    }

    public OrderDraft getOrderDraft() {
        return orderDraft;
    }
}
