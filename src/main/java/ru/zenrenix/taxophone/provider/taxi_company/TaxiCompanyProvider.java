/*
 * Loads a taxi service's company info from the server, caches it in SettingsStore as timestamped
 * JSON keyed by the service id, and pushes it to subscribers of a BehaviorProcessor. Callers check
 * getCacheInfo with shouldUpdate to choose between two paths. loadTaxiCompany fetches, stores and
 * publishes a network-valid entry, while setCacheStatus republishes the stored entry with the
 * given validity state. The processor keeps the last value, so a late subscriber gets the latest
 * entry at once.
 */
package ru.zenrenix.taxophone.provider.taxi_company;

import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.reactivex.Single;
import io.reactivex.processors.BehaviorProcessor;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.provider.address.model.AddressMapper;
import ru.zenrenix.taxophone.provider.company.model.TaxiCompanyTimestamped;
import ru.zenrenix.taxophone.provider.preferences.SettingsStore;
import ru.zenrenix.taxophone.provider.taxi_company.model.TaxiCompany;
import ru.zenrenix.taxophone.provider.vtm.model.VtmItem;

/**
 * Company info per taxi service from get_taxi_info (the server tells the service by the
 * X-TM-Key header). It is cached per service in the settings store for a day and published
 * through the subject once it is loaded or its cache is confirmed.
 */
public class TaxiCompanyProvider {

    /**
     * Joined with the service id, so id 12 gives the key "taxi_company_12".
     */
    private static final String KEY_COMPANY = "taxi_company_";
    private static final long MAX_AGE = DateUtils.DAY_IN_MILLIS;

    private static volatile TaxiCompanyProvider instance;

    private final BehaviorProcessor<TaxiCompanyTimestamped> taxiCompanySubject = BehaviorProcessor.create();

    private TaxiCompanyProvider() {
    }

    public static TaxiCompanyProvider getInstance() {
        if (instance == null) {
            synchronized (TaxiCompanyProvider.class) {
                if (instance == null) {
                    instance = new TaxiCompanyProvider();
                }
            }
        }
        return instance;
    }

    public static boolean shouldUpdate(TaxiCompanyTimestamped cached, VtmItem vtm) {
        // A refresh is needed when nothing is cached, the cache belongs to another service, or it
        // is more than a day old. An entry stored 25 hours ago gives true and one stored 23 hours
        // ago gives false. vtm must not be null when a cache entry exists.
        return cached == null
                || cached.getVtmId() != vtm.getId()
                || System.currentTimeMillis() - cached.getTimestamp() > MAX_AGE;
    }

    // Null when nothing is cached for the service.
    public TaxiCompanyTimestamped getCacheInfo(VtmItem vtm) {
        if (vtm == null) {
            return null;
        }
        return new Gson().fromJson(SettingsStore.getString(KEY_COMPANY + vtm.getId()), TaxiCompanyTimestamped.class);
    }

    public Single<TaxiCompany> loadTaxiCompany(long vtmId) {
        // Nothing is requested until subscription, and the IOException thrown below reaches the
        // subscriber as an error.
        return Single.fromCallable(() -> {
            Response<JsonObject> response = ZenreNixApi.getInstance().getTaxiInfo();
            if (response == null || !response.isSuccessful() || response.body() == null
                    || response.body().get("code").getAsInt() != 0) {
                throw new IOException();
            }
            TaxiCompany company = new Gson().fromJson(response.body().getAsJsonObject("data"), TaxiCompany.class);
            // The id comes from the caller, because getTaxiInfo takes no argument; the caller must
            // pass the service the request is sent for.
            TaxiCompanyTimestamped cached = new TaxiCompanyTimestamped(vtmId, System.currentTimeMillis(), company);
            SettingsStore.putString(KEY_COMPANY + vtmId, new Gson().toJson(cached));
            cached.setValidityState(AddressMapper.ValidityState.NETWORK_VALID);
            // Published before the Single emits, so processor subscribers see the entry before the
            // caller gets the company.
            taxiCompanySubject.onNext(cached);
            return company;
        });
    }

    public void setCacheStatus(AddressMapper.ValidityState state, VtmItem vtm) {
        TaxiCompanyTimestamped cached = getCacheInfo(vtm);
        // Expects an entry already cached for vtm; the republished copy carries the given state,
        // while the stored copy is not rewritten.
        cached.setValidityState(state);
        taxiCompanySubject.onNext(cached);
    }

    public BehaviorProcessor<TaxiCompanyTimestamped> getTaxiCompanySubject() {
        return taxiCompanySubject;
    }
}
