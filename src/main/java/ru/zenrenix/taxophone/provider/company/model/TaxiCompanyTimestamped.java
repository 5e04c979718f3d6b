/*
 * Pairs a loaded company with the id of the service it came from and the time it was loaded, and
 * is stored by Gson under vtm_id, timestamp and company. The values are set only by the
 * constructor and have no setters.
 */
package ru.zenrenix.taxophone.provider.company.model;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.provider.address.model.AddressMapper;
import ru.zenrenix.taxophone.provider.taxi_company.model.TaxiCompany;

/**
 * Cached company info with the service it belongs to and the time it was loaded.
 */
public class TaxiCompanyTimestamped extends AddressMapper {

    @SerializedName("vtm_id")
    private long vtmId;
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("company")
    private TaxiCompany company;

    public TaxiCompanyTimestamped(long vtmId, long timestamp, TaxiCompany company) {
        this.vtmId = vtmId;
        this.timestamp = timestamp;
        this.company = company;
    }

    public long getVtmId() {
        return vtmId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public TaxiCompany getCompany() {
        return company;
    }
}
