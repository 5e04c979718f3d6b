package ru.zenrenix.taxophone.provider.taxi_company.model;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.legal.model.LegalEntity;

/**
 * The company info of a taxi service (get_taxi_info data).
 */
public class TaxiCompany {

    // Separated by commas or semicolons, as GeoUtils.splitPhoneNumbers reads them.
    @SerializedName("phones")
    private String phones;
    @SerializedName("legal_text")
    private String legalText;
    @SerializedName("tariffs_url")
    private String tariffsUrl;
    @SerializedName("legal_entity")
    private LegalEntity legalEntity;

    public String getPhones() {
        return phones;
    }

    public String getLegalText() {
        return legalText;
    }

    public String getTariffsUrl() {
        return tariffsUrl;
    }

    public LegalEntity getLegalEntity() {
        return legalEntity;
    }
}
