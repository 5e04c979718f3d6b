/*
 * Routes address searches to the SearchService method that matches the geocoding source configured
 * in SearchSettings. One lazily created instance reads that source once, in its constructor, and
 * keeps it for its lifetime. Text searches pass the source's list through
 * AddressFilter.sortByQuery and then filterByMode for the given address type. Nearby searches
 * return the source's list unsorted and unfiltered, turning a null into an empty list. A source
 * type with no matching case gives an empty list in both.
 */
package ru.zenrenix.taxophone.provider.address.source;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.AddressQuery;
import ru.zenrenix.taxophone.provider.address.model.GeoLocation;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.view.view.model.AddressType;

public class GeocoderFacade {
    /**
     * Set on the first getInstance call and reused afterwards.
     */
    private static GeocoderFacade gc = null;

    /**
     * Maps the stored source code to a SearchSource with fromCode and logs the choice; later
     * changes to the setting do not reach this instance.
     */
    private GeocoderFacade() {
        sources = SearchService.getInstance();
        sourceType = SearchService.SearchSource.fromCode(SearchSettings.getGeocodingSource());
        ErrorLogger.getInstance().log(getClass(), String.format("установлен тип геокодирования %1$s", sourceType));
    }

    /**
     * Plain null check: the first call creates the instance, and every later call returns it with
     * the same source type.
     */
    public static GeocoderFacade getInstance() {
        if (gc == null) {
            gc = new GeocoderFacade();
        }
        return gc;
    }

    /**
     * SearchService singleton that performs the lookups, assigned in the constructor.
     */
    private SearchService sources;
    private SearchService.SearchSource sourceType;

    /**
     * Each case calls one SearchService method, and query is passed through unchanged to the
     * methods that take it. TAXI_MASTER and TAXI_MASTER_AND_GOOGLE both use searchWithFlags and
     * differ only in its first flag. DOUBLE_GIS and GOOGLE pass only name.
     */
    public ArrayList<Address> searchByName(String name, AddressQuery query, AddressType type) {
        ArrayList<Address> result;

        switch (getSourceType()) {
            case YANDEX:
                result = sources.searchLocal(name, query);
                break;
            case LOCAL:
                result = sources.searchOffline(name, query);
                break;
            case TAXI_MASTER:
                result = sources.searchWithFlags(name, query, false, true);
                break;
            case LOCAL_THEN_YANDEX:
                result = sources.searchOfflineThenLocal(name, query);
                break;
            case TAXI_MASTER_THEN_YANDEX:
                result = sources.searchLocalThenRemote(name, query);
                break;
            case LOCAL_AND_YANDEX:
                result = sources.searchAllMerged(name, query);
                break;
            case TAXI_MASTER_AND_YANDEX:
                result = sources.searchAddressAll(name, query);
                break;
            case DOUBLE_GIS:
                result = sources.searchRemote(name);
                break;
            case GOOGLE:
                result = sources.searchAddressText(name);
                break;
            case TM_GEO_SERVICE:
                result = sources.searchAddressOrNear(name, query);
                break;
            case TM_GEO_SERVICE_THEN_YANDEX:
                result = sources.searchWithFallback(name, query);
                break;
            case TM_GEO_SERVICE_AND_TAXI_MASTER:
                result = sources.searchAddressMerged(name, query);
                break;
            case TM_GEO_SERVICE_AND_YANDEX:
                result = sources.searchAllSources(name, query);
                break;
            case TM_GEO_SERVICE_AND_GOOGLE:
                result = sources.searchAddressAndGeo(name, query);
                break;
            case TAXI_MASTER_AND_GOOGLE:
                result = sources.searchWithFlags(name, query, true, true);
                break;
            case TM_GEO_SERVICE_THEN_GOOGLE:
                result = sources.searchAddressOrGeo(name, query);
                break;
            // An unlisted source type gives an empty list, which still goes through sorting and
            // filtering.
            default:
                result = new ArrayList<>();
        }

        // Relevance sorting runs before filtering, and sortByQuery reorders the source's list in
        // place. type decides how strict filterByMode is about empty titles and unrecognized
        // addresses.
        result = AddressFilter.filterByMode(AddressFilter.sortByQuery(result, name), type);

        return result != null ? result : new ArrayList<Address>();
    }

    /**
     * Each case passes location plus the settings that getSourceSettings returns for the source
     * involved. TM_GEO_SERVICE_AND_TAXI_MASTER, TM_GEO_SERVICE_AND_GOOGLE and
     * TM_GEO_SERVICE_THEN_GOOGLE pass two settings objects. TAXI_MASTER_AND_GOOGLE passes only the
     * GOOGLE settings, and YANDEX passes none.
     */
    public ArrayList<Address> searchNearby(GeoLocation location) {
        ArrayList<Address> result;

        switch (getSourceType()) {
            case YANDEX:
                result = sources.searchNearby(location);
                break;
            case LOCAL:
                result = sources.searchPlaces(location, sources.getSourceSettings(SearchService.SearchSource.LOCAL));
                break;
            case TAXI_MASTER:
                result = sources.searchAround(location, sources.getSourceSettings(SearchService.SearchSource.TAXI_MASTER));
                break;
            case LOCAL_THEN_YANDEX:
                result = sources.searchPlacesFallback(location, sources.getSourceSettings(SearchService.SearchSource.LOCAL));
                break;
            case TAXI_MASTER_THEN_YANDEX:
                result = sources.searchBuildings(location, sources.getSourceSettings(SearchService.SearchSource.TAXI_MASTER));
                break;
            case LOCAL_AND_YANDEX:
                result = sources.searchPlacesAndRemote(location, sources.getSourceSettings(SearchService.SearchSource.LOCAL));
                break;
            case TAXI_MASTER_AND_YANDEX:
                result = sources.searchBuildingsAndPlaces(location, sources.getSourceSettings(SearchService.SearchSource.TAXI_MASTER));
                break;
            case DOUBLE_GIS:
                result = sources.searchNearbyRadius(location, sources.getSourceSettings(SearchService.SearchSource.DOUBLE_GIS));
                break;
            case GOOGLE:
                result = sources.searchNearbyExtended(location, sources.getSourceSettings(SearchService.SearchSource.GOOGLE));
                break;
            case TM_GEO_SERVICE:
                result = sources.searchGeoObjects(location, sources.getSourceSettings(SearchService.SearchSource.TM_GEO_SERVICE));
                break;
            case TM_GEO_SERVICE_THEN_YANDEX:
                result = sources.searchGeoFallback(location, sources.getSourceSettings(SearchService.SearchSource.TM_GEO_SERVICE));
                break;
            case TM_GEO_SERVICE_AND_TAXI_MASTER:
                result = sources.searchCombined(location,
                        sources.getSourceSettings(SearchService.SearchSource.TM_GEO_SERVICE),
                        sources.getSourceSettings(SearchService.SearchSource.TAXI_MASTER));
                break;
            case TM_GEO_SERVICE_AND_YANDEX:
                result = sources.searchGeoAndRemote(location, sources.getSourceSettings(SearchService.SearchSource.TM_GEO_SERVICE));
                break;
            case TM_GEO_SERVICE_AND_GOOGLE:
                result = sources.searchAroundCombined(location,
                        sources.getSourceSettings(SearchService.SearchSource.TM_GEO_SERVICE),
                        sources.getSourceSettings(SearchService.SearchSource.GOOGLE));
                break;
            case TAXI_MASTER_AND_GOOGLE:
                result = sources.searchGeoAll(location, sources.getSourceSettings(SearchService.SearchSource.GOOGLE));
                break;
            case TM_GEO_SERVICE_THEN_GOOGLE:
                result = sources.searchNearbyFallback(location,
                        sources.getSourceSettings(SearchService.SearchSource.TM_GEO_SERVICE),
                        sources.getSourceSettings(SearchService.SearchSource.GOOGLE));
                break;
            default:
                result = new ArrayList<>();
        }

        // A null from the source becomes an empty list, so callers always get a list.
        return result != null ? result : new ArrayList<Address>();
    }

    /**
     * Source type read when the instance was created.
     */
    public SearchService.SearchSource getSourceType() {
        return sourceType;
    }
}
