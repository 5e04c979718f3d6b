package ru.zenrenix.taxophone.provider.settings.model;

/**
 * The partner that brought the user, sent with each order as partner_id and
 * partner_internal_code.
 */
public class PartnerInfo {
    private String partnerId;
    private String internalCode;

    public PartnerInfo(String partnerId, String internalCode) {
        this.partnerId = partnerId;
        this.internalCode = internalCode;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getInternalCode() {
        return internalCode;
    }
}
