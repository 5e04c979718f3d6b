/*
 * Wraps the geocoder facade in RxJava Singles and passes search settings through to callers. Both
 * searches use Single.fromCallable, so the facade call runs only when something subscribes, on
 * whatever scheduler the subscriber chooses. An exception thrown by the facade reaches the
 * subscriber through onError rather than reaching the caller. The remaining getters forward
 * configuration values, some joined into comma-separated strings.
 */
package ru.zenrenix.taxophone.provider.address3;

import android.text.TextUtils;

import io.reactivex.Single;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.AddressQuery;
import ru.zenrenix.taxophone.provider.address.model.GeoLocation;
import ru.zenrenix.taxophone.provider.address.source.GeocoderFacade;
import ru.zenrenix.taxophone.provider.address.source.SearchService;
import ru.zenrenix.taxophone.provider.address.source.SearchSettings;
import ru.zenrenix.taxophone.view.view.model.AddressType;

public class AddressSearchRepository {

    private static AddressSearchRepository instance = null;

    /**
     * Creates the shared instance on the first call; synchronized so that concurrent first calls
     * still get a single instance.
     */
    public static synchronized AddressSearchRepository getInstance() {
        if (instance == null) {
            instance = new AddressSearchRepository();
        }
        return instance;
    }

    /**
     * The facade returns a raw ArrayList, which searchAddresses passes on, unchecked, as
     * ArrayList<Address>.
     */
    private static ArrayList fetchAddresses(String query, AddressQuery addressQuery, AddressType querySource) throws Exception {
        return GeocoderFacade.getInstance().searchByName(query, addressQuery, querySource);
    }

    private static ArrayList fetchAddressesByQuery(GeoLocation geoLocation) throws Exception {
        return GeocoderFacade.getInstance().searchNearby(geoLocation);
    }

    public Single<ArrayList<Address>> searchAddresses(String query, AddressQuery addressQuery, AddressType querySource) {
        return Single.fromCallable(() -> fetchAddresses(query, addressQuery, querySource));
    }

    public Single<ArrayList<Address>> searchAddressesByQuery(GeoLocation location) {
        return Single.fromCallable(() -> fetchAddressesByQuery(location));
    }

    public SearchService.SearchSource getSourceType() {
        return GeocoderFacade.getInstance().getSourceType();
    }

    /**
     * Returns false at once when tm_address is empty. Otherwise the current source must be one of
     * the three listed, and direct geocoding must be enabled.
     */
    public boolean isZenreNixSourceEnabled() {
        if (TextUtils.isEmpty(getTmAddress())) {
            return false;
        }
        SearchService.SearchSource source = getSourceType();
        return (  source.equals(SearchService.SearchSource.TAXI_MASTER) ||
                source.equals(SearchService.SearchSource.TAXI_MASTER_AND_YANDEX) ||
                source.equals(SearchService.SearchSource.TAXI_MASTER_THEN_YANDEX)) &&
               SearchSettings.isGeocodingDirectToTm();
    }

    public String getTmAddress() {
        return SearchSettings.getTmAddress();
    }

    public boolean isPreferredLanguageSent() {
        return SearchSettings.isSendGeocodingPreferredLanguage();
    }

    public double getYandexLatOffset() {
        return SearchSettings.getYandexSearchLatOffset();
    }

    public double getYandexLonOffset() {
        return SearchSettings.getYandexSearchLonOffset();
    }

    /**
     * Longitude comes first: a lon offset of 0.5 and a lat offset of 0.25 give "0.5,0.25".
     */
    public String getLonLatOffsetString() {
        return getYandexLonOffset() + "," + getYandexLatOffset();
    }

    public String getMapLonLat() {
        return SearchSettings.getMapLongitude() + "," + SearchSettings.getMapLatitude();
    }

    public String getYandexApiKey() {
        return SearchSettings.getYandexSearchApiKey();
    }
}
