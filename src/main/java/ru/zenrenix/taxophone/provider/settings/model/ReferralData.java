package ru.zenrenix.taxophone.provider.settings.model;

import android.net.Uri;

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

    /**
     * What a referral link carries in its query: partner_id, partner_internal_code, city_id,
     * vtm_name, owner, used, and the route as departure, departure_lat, departure_lon and arrival,
     * arrival_lat, arrival_lon.
     */
    public ReferralData(Uri link) {
        super(link.getQueryParameter("partner_id"), link.getQueryParameter("partner_internal_code"));
        cityId = link.getQueryParameter("city_id");
        vtmName = link.getQueryParameter("vtm_name");
        owner = link.getQueryParameter("owner");
        used = link.getBooleanQueryParameter("used", false);
        departureDraft = getAddressDraft(link, "departure");
        arrivalDraft = getAddressDraft(link, "arrival");
    }

    /**
     * An address without both coordinates is left out, as it could not be applied anyway.
     */
    private static AddressDraft getAddressDraft(Uri link, String name) {
        String latitude = link.getQueryParameter(name + "_lat");
        String longitude = link.getQueryParameter(name + "_lon");
        if (latitude == null || longitude == null) {
            return null;
        }
        AddressDraft address = new AddressDraft();
        address.setAddress(link.getQueryParameter(name));
        address.setLatitude(Double.parseDouble(latitude));
        address.setLongitude(Double.parseDouble(longitude));
        return address;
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
