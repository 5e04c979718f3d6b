package ru.zenrenix.taxophone.provider.legal;

import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.company.model.TaxiCompanyTimestamped;
import ru.zenrenix.taxophone.provider.legal.model.LegalEntity;
import ru.zenrenix.taxophone.provider.taxi_company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.provider.taxi_company.model.TaxiCompany;
import ru.zenrenix.taxophone.provider.vtm.model.VtmItem;

/**
 * Legal texts, the legal entity and the tariffs page of a taxi service, read from its cached
 * company info. Each gives null while that info is not loaded.
 */
public class LegalProvider {

    private static volatile LegalProvider instance;

    private LegalProvider() {
    }

    public static LegalProvider getInstance() {
        if (instance == null) {
            synchronized (LegalProvider.class) {
                if (instance == null) {
                    instance = new LegalProvider();
                }
            }
        }
        return instance;
    }

    private static TaxiCompany getCompany(VtmItem vtm) {
        TaxiCompanyTimestamped cached = TaxiCompanyProvider.getInstance().getCacheInfo(vtm);
        return cached != null ? cached.getCompany() : null;
    }

    // HTML of the current service's company, legal and privacy information.
    public String getLegalText() {
        TaxiCompany company = getCompany(CityRepository.getInstance().getCurrentVtm());
        return company != null ? company.getLegalText() : null;
    }

    public LegalEntity getLegalEntity(VtmItem vtm) {
        TaxiCompany company = getCompany(vtm);
        return company != null ? company.getLegalEntity() : null;
    }

    public String getTariffsUrl(VtmItem vtm) {
        TaxiCompany company = getCompany(vtm);
        return company != null ? company.getTariffsUrl() : null;
    }
}
