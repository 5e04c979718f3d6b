/*
 * Turns free-text or structured address queries, and coordinates, into lists of Address results by
 * calling one or more search backends and combining their output through one shared service
 * instance. Text paths parse the input and choose a city and a reference point, first the saved
 * location, then the city's coordinates, then the map centre. They call a backend and mostly
 * finish with the current-city filter, ordering by the text and the result limit. Coordinate paths
 * call point, building, place or recognition lookups and sort by distance. Combined methods either
 * concatenate two sources or consult the second only when the first is empty. Settings are read
 * from SearchSettings at call time, and the class keeps no state other than the singleton
 * instance.
 */
package ru.zenrenix.taxophone.provider.address.source;

import android.location.Location;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.address3.AddressSearchRepository;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.AddressQuery;
import ru.zenrenix.taxophone.provider.address.model.GeoLocation;
import ru.zenrenix.taxophone.provider.address.model.GeocodeTitle;
import ru.zenrenix.taxophone.provider.address.source.local.BuildingSearch;
import ru.zenrenix.taxophone.provider.address.source.local.LocalSearch;
import ru.zenrenix.taxophone.provider.address.source.lookup.AddressLookup;
import ru.zenrenix.taxophone.provider.address.source.lookup.LocalTitleSearch;
import ru.zenrenix.taxophone.provider.address.source.places.PlacesSearch;
import ru.zenrenix.taxophone.provider.address.source.places.PointLookup;
import ru.zenrenix.taxophone.provider.address.source.recognition.AddressRecognition;
import ru.zenrenix.taxophone.provider.address.source.recognition.TextSearch;
import ru.zenrenix.taxophone.provider.address.source.remote.GeoObjectSearch;
import ru.zenrenix.taxophone.provider.address.source.remote.RemoteSearch;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.city.model.City;
import ru.zenrenix.taxophone.provider.location.LocationPreferences;
import ru.zenrenix.taxophone.provider.map.MapSettings;

/**
 * SearchService — центральный сервис поиска адресов.
 * Через него реализуются комбинированные стратегии поиска по нескольким источникам (с fallback и сортировкой).
 */
public class SearchService {

    /**
     * Created lazily by getInstance under the class lock; since the class has no other fields, one
     * instance serves every caller.
     */
    private static SearchService instance;

    /**
     * Private so that getInstance is the only way to obtain the service.
     */
    private SearchService() {}

    private Location makeLocation(double lat, double lon) {
        // The provider name is left empty because only the latitude and longitude set below are
        // read from these objects in this class.
        Location loc = new Location("");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        return loc;
    }

    /**
     * Builds the phrase for the places search. With a house, ignored words are stripped from the
     * street and the house is appended, so street "Main st" and house "12" give the stripped
     * street plus " 12". Without a house the street is returned unchanged, and a null query yields
     * an empty string.
     */
    private String formatAddress(AddressQuery query) {
        if (query == null) return "";
        String phrase = query.getStreet();
        String house = query.getHouse();
        if (!TextUtils.isEmpty(house)) {
            phrase = AddressParser.removeIgnoredWords(phrase) + " " + house;
        }
        return phrase;
    }

    /**
     * Joins street, house number and suffix with spaces, and always appends a space and the
     * suffix. Street "Main", house "5" and suffix "a" give "Main 5 a", and a null title yields an
     * empty string.
     */
    private String formatSearchText(GeocodeTitle title) {
        if (title == null) return "";
        String house = !TextUtils.isEmpty(title.getHouseNumber())
                ? title.getStreet() + " " + title.getHouseNumber()
                : title.getStreet();
        return house + " " + title.getHouseSuffix();
    }

    /**
     * Searches near a point supplied by the caller for a structured query. It uses the radius
     * chosen for TM_GEO_SERVICE, and the last flag tells the backend whether a house was given.
     */
    private ArrayList<Address> searchAddressNear(AddressQuery query, Location location) {
        ArrayList<String> cityNames = getCityNames();

        String searchPhrase = formatAddress(query);
        // A null or empty city becomes "", so the backend always receives a non-null city string.
        String city = orEmpty(query.getCity());

        int maxCount = SearchSettings.getMaxSearchedItemsCount();
        // City names are sent as one comma-joined string, so the names A and B become "A,B".
        return PlacesSearch.search(searchPhrase, city,
                TextUtils.join(",", cityNames), false, true, true, false,
                maxCount, location.getLatitude(), location.getLongitude(),
                getSourceSettings(SearchSource.TM_GEO_SERVICE),
                !TextUtils.isEmpty(query.getHouse()), "wild");
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized SearchService getInstance() {
        if (instance == null) instance = new SearchService();
        return instance;
    }

    /**
     * True only when the text contains the parsed city ignoring case, the parsed city is non-empty
     * and the city list has entries. For example, "main 5 springfield" matches the parsed city
     * "Springfield".
     */
    private boolean matchesCity(GeocodeTitle title, String text) {
        ArrayList<String> cityNames = getCityNames();
        return !TextUtils.isEmpty(text) && title != null
                && !TextUtils.isEmpty(title.getCity())
                && cityNames != null
                && text.toUpperCase().contains(title.getCity().toUpperCase())
                && !cityNames.isEmpty();
    }

    /**
     * Chooses the search reference point in three steps: the saved user location, then the
     * coordinates of a repository city whose name equals the parsed city ignoring case, then the
     * map centre.
     */
    private Location resolveLocation(GeocodeTitle title) {
        Location loc = LocationPreferences.getInstance().getLocation();
        // A zero latitude or longitude counts as no location, so a saved point lying exactly on
        // either zero line falls through to the city lookup.
        if (loc != null && loc.getLongitude() != 0 && loc.getLatitude() != 0) return loc;

        if (title != null && !TextUtils.isEmpty(title.getCity())) {
            List<City> cities = CityRepository.getInstance().getCities(true);
            String cityName = title.getCity();
            for (City city : cities) {
                if (city.getName().equalsIgnoreCase(cityName)) {
                    City.Coordinates coords = city.getCoordinates();
                    // Cities with missing or zero coordinates are skipped and the loop goes on, so
                    // a later city with the same name can still supply the point.
                    if (coords != null && coords.getLatitude() != 0 && coords.getLongitude() != 0) {
                        return makeLocation(coords.getLatitude(), coords.getLongitude());
                    }
                }
            }
        }

        MapSettings s = MapSettings.getInstance();
        // Used whenever neither step above produced a point, so this method never returns null.
        return makeLocation(s.getMapLatitude(), s.getMapLongitude());
    }

    /**
     * Returns the parsed city only when matchesCity accepts it, and an empty string otherwise.
     */
    private String extractCity(GeocodeTitle title, String text) {
        if (matchesCity(title, text)) {
            return title.getCity();
        }
        return "";
    }

    /**
     * Uses the priority city list from settings when it has entries, otherwise the names of the
     * repository cities. It returns an empty list when neither source has any.
     */
    private ArrayList<String> getCityNames() {
        ArrayList<String> cityNames = new ArrayList<>();
        ArrayList<String> list = SearchSettings.getPriorityCityList();
        if (list != null && !list.isEmpty()) {
            cityNames = list;
        } else {
            List<City> cities = CityRepository.getInstance().getCities(true);
            if (cities != null && !cities.isEmpty()) {
                for (City city : cities) {
                    cityNames.add(city.getName());
                }
            }
        }
        return cityNames;
    }

    /**
     * Maps null and "" to "" and leaves other strings unchanged.
     */
    private String orEmpty(String city) {
        return TextUtils.isEmpty(city) ? "" : city;
    }

    /**
     * Free-text variant of the places search. The text is parsed into a title, and the city is
     * kept only if it occurs in the text. Exact matching is requested only when a house number was
     * parsed.
     */
    private ArrayList<Address> searchByText(String text) {
        GeocodeTitle parsed = AddressParser.parseAddress(text);
        ArrayList<String> cityNames = getCityNames();

        String searchPhrase = formatSearchText(parsed);
        String found = extractCity(parsed, text);
        boolean needExact = !TextUtils.isEmpty(parsed.getHouseNumber());

        int maxCount = SearchSettings.getMaxSearchedItemsCount();
        // The point is resolved from the parsed title, so a city named in the text can supply
        // coordinates when no saved location exists.
        Location loc = resolveLocation(AddressParser.parseAddress(text));
        return PlacesSearch.search(searchPhrase, found,
                TextUtils.join(",", cityNames), true, needExact, true, false, maxCount,
                loc.getLatitude(), loc.getLongitude(), getSourceSettings(SearchSource.TM_GEO_SERVICE),
                !TextUtils.isEmpty(parsed.getHouseNumber()), "wild");
    }

    /**
     * Returns a search radius for a source. For TM_GEO_SERVICE it is the geocoding radius times
     * 1000, so 2 becomes 2000.0. Every other source reaches the default branch and gets the
     * minimum searching distance.
     */
    double getSourceSettings(SearchSource source) {
        double minRadius = SearchSettings.getMinSearchingMeters();
        double geoRadius = SearchSettings.getGeoserviceGeocodingRadius() * 1000.0;
        switch (source) {
            case LOCAL:
            case TAXI_MASTER:
            case DOUBLE_GIS:
            case GOOGLE:
            default:
                return minRadius;
            case TM_GEO_SERVICE:
                return geoRadius;
        }
    }

    /**
     * Runs the remote text search with the region id and result limit passed as strings. It then
     * keeps only current-city addresses when that setting is on.
     */
    ArrayList<Address> searchRemote(String text) {
        ArrayList<Address> result = RemoteSearch.search(text,
                String.valueOf(SearchSettings.getTwogisRegionId()),
                String.valueOf(SearchSettings.getMaxSearchedItemsCount()),
                SearchSettings.getTwogisSearchApiKey());
        if (SearchSettings.isFilterAddressesBySelectedCity()) {
            result = AddressFilter.filterByCurrentCity(result);
        }
        return result;
    }

    /**
     * Text search near the map position. With a query, the searched string is the street plus a
     * space and the house when the house is non-null, so "Main" and "12" give "Main 12". Without a
     * query the raw text is used.
     */
    ArrayList<Address> searchLocal(String text, AddressQuery query) {
        ArrayList<Address> result = null;

        if (query != null) {
            String house = query.getHouse() != null ? " " + query.getHouse() : "";
            result = TextSearch.search(query.getStreet() + house,
                    AddressSearchRepository.getInstance().getMapLonLat(),
                    AddressSearchRepository.getInstance().getLonLatOffsetString());
            // The query's own city filter runs before the optional current-city filter, so both
            // restrictions can apply in turn.
            if (query.getCity() != null) {
                result = AddressFilter.filterByCity(result, query.getCity());
            }
        } else {
            result = TextSearch.search(text,
                    AddressSearchRepository.getInstance().getMapLonLat(),
                    AddressSearchRepository.getInstance().getLonLatOffsetString());
        }

        if (SearchSettings.isFilterAddressesBySelectedCity()) {
            result = AddressFilter.filterByCurrentCity(result);
        }

        return result;
    }

    /**
     * Local database search that asks for ten times the configured limit, so 20 is sent as "200".
     * It then narrows the result by kind, current city, order against the text and the final
     * limit. The two flags are passed through unchanged.
     */
    ArrayList<Address> searchWithFlags(String text, AddressQuery query, boolean flag1, boolean flag2) {
        ArrayList<Address> result;
        Address.AddressKind[] kinds;
        int maxItems = 10 * SearchSettings.getMaxSearchedItemsCount();

        if (query != null) {
            String city = query.getCity() != null ? query.getCity() : "";
            String comment = query.getHouse() != null ? query.getHouse() : "";
            result = LocalSearch.search(query.getStreet(), comment, city,
                    String.valueOf(maxItems), flag1, flag2, true);
            // Structured queries keep only house entries.
            kinds = new Address.AddressKind[]{Address.AddressKind.HOUSE};
        } else {
            // Without a query, a parenthesized part of the text is taken as the city and removed
            // from the street text, and the parsed city name is removed as well.
            String city = AddressParser.extractParenthesized(text);
            String street = AddressParser.removeSubstring(text, city);
            GeocodeTitle parsed = AddressParser.parseAddress(text);
            String streetOnly = AddressParser.removeSubstring(street, parsed.getCity());
            result = LocalSearch.search(streetOnly, "", city,
                    String.valueOf(maxItems), flag1, flag2, false);
            // Points and streets are always kept. Houses are kept as well whenever the parsed
            // house number is non-null, so an empty string still admits houses.
            if (parsed.getHouseNumber() == null) {
                kinds = new Address.AddressKind[]{Address.AddressKind.POINT, Address.AddressKind.STREET};
            } else {
                kinds = new Address.AddressKind[]{Address.AddressKind.POINT, Address.AddressKind.STREET, Address.AddressKind.HOUSE};
            }
        }

        result = AddressFilter.filterByType(result, kinds);

        if (SearchSettings.isFilterAddressesBySelectedCity()) {
            result = AddressFilter.filterByCurrentCity(result);
        }

        // Ordering comes before limiting, so the cut is applied to the list ordered against the
        // text rather than to the backend's order.
        result = AddressFilter.sortByQuery(result, text);
        result = AddressFilter.limitResults(result);

        return result;
    }

    /**
     * Returns recognition results for the point sorted by distance. When recognition is
     * unavailable it blocks the calling thread for one second and then returns a new empty list.
     */
    ArrayList<Address> searchNearby(GeoLocation location) {
        boolean isAvailable = AddressRecognition.isAvailable(location);

        if (isAvailable) {
            ArrayList<Address> result = AddressRecognition.fetch(location);
            return AddressFilter.sortByDistance(location, result);
        } else {
            SystemClock.sleep(1000L);
            return new ArrayList<>();
        }
    }

    ArrayList<Address> searchNearbyRadius(GeoLocation location, double radius) {
        ArrayList<Address> result;

        // The point is sent as "latitude,longitude", so 55.75 and 37.61 become "55.75,37.61".
        String point = location.getLatitude() + "," + location.getLongitude();
        String fields = "items.address,items.adm_div,items.geometry.selection";
        String types = "attraction,building,poi,street,gate,parking";
        String sort = "1";

        // Requests the address, administrative division and geometry fields for the listed object
        // types within the radius, then orders the results by distance from the point.
        result = GeoObjectSearch.search(point, radius, fields, types, sort,
                SearchSettings.getTwogisSearchApiKey());
        result = AddressFilter.sortByDistance(location, result);

        return result;
    }

    // Комбинированный поиск по координатам
    ArrayList<Address> searchCombined(GeoLocation location, double radiusObjects, double radiusBuildings) {
        // searchGeoObjects returns a modifiable list, so the building results can be appended to
        // it directly.
        ArrayList<Address> result = searchGeoObjects(location, radiusObjects);
        ArrayList<Address> building = searchAround(location, radiusBuildings);
        if (building != null && !building.isEmpty()) {
            result.addAll(building);
        }
        return AddressFilter.sortByDistance(location, result);
    }

    /**
     * Parses the text and runs the local search with the parsed street, house and city. Exact
     * matching is requested only when a house number is present. Null text returns null rather
     * than an empty list.
     */
    ArrayList<Address> searchAddressText(String text) {
        if (text == null) return null;

        GeocodeTitle title = AddressParser.parseAddress(text);

        String house = title.getHouseNumber();
        String city = title.getCity();
        boolean needExact = !TextUtils.isEmpty(title.getHouseNumber());

        int maxCount = SearchSettings.getMaxSearchedItemsCount();
        ArrayList<Address> result = LocalSearch.search(title.getStreet(), house, city,
                String.valueOf(maxCount), true, false, needExact);

        if (SearchSettings.isFilterAddressesBySelectedCity()) {
            result = AddressFilter.filterByCurrentCity(result);
        }

        return result;
    }

    ArrayList<Address> searchAddressOrNear(String text, AddressQuery query) {
        ArrayList<Address> result;

        // Returns an empty list, not null, when neither a text nor a query is given.
        if (text == null && query == null) {
            return new ArrayList<>();
        }

        Location location = resolveLocation(AddressParser.parseAddress(text));
        // A structured query searches near the resolved point and keeps only house entries. Free
        // text goes through searchByText, which resolves its own point.
        if (query != null) {
            result = searchAddressNear(query, location);
            result = AddressFilter.filterByType(result, Address.AddressKind.HOUSE);
        } else {
            result = searchByText(text);
        }

        if (SearchSettings.isFilterAddressesBySelectedCity()) {
            result = AddressFilter.filterByCurrentCity(result);
        }

        // Current-city filtering, ordering by the text and the limit apply to both branches alike.
        result = AddressFilter.sortByQuery(result, text);
        result = AddressFilter.limitResults(result);

        return result;
    }

    /**
     * Building search around the point, sorted by distance.
     */
    ArrayList<Address> searchAround(GeoLocation location, double radius) {
        ArrayList<Address> result = BuildingSearch.search(location, radius, false, true);
        return AddressFilter.sortByDistance(location, result);
    }

    /**
     * Merges at most one point-lookup result with buildings found in a second radius. The building
     * flags differ from searchCombined, and the merged list is sorted by distance.
     */
    ArrayList<Address> searchAroundCombined(GeoLocation location, double radiusGeo, double radiusBuilding) {
        ArrayList<Address> result = searchGeoObjects(location, radiusGeo);
        ArrayList<Address> building = BuildingSearch.search(location, radiusBuilding, true, false);
        if (building != null && !building.isEmpty()) {
            result.addAll(building);
        }
        return AddressFilter.sortByDistance(location, result);
    }

    /**
     * Runs searchLocal only when searchAddressOrNear returned an empty, non-null list. The local
     * results are appended to that same list, which is returned.
     */
    ArrayList<Address> searchWithFallback(String text, AddressQuery query) {
        ArrayList<Address> result = searchAddressOrNear(text, query);

        if (SearchSettings.isFilterAddressesBySelectedCity() && result != null && !result.isEmpty()) {
            result = AddressFilter.filterByCurrentCity(result);
        }

        if (result != null && result.isEmpty()) {
            ArrayList<Address> local = searchLocal(text, query);
            if (SearchSettings.isFilterAddressesBySelectedCity() && local != null && !local.isEmpty()) {
                local = AddressFilter.filterByCurrentCity(local);
            }
            if (local != null) {
                result.addAll(local);
            }
        }
        return result;
    }

    ArrayList<Address> searchNearbyExtended(GeoLocation location, double radius) {
        // Same building search as searchAround but with the two flags reversed.
        ArrayList<Address> result = BuildingSearch.search(location, radius, true, false);
        return AddressFilter.sortByDistance(location, result);
    }

    ArrayList<Address> searchNearbyFallback(GeoLocation location, double rGeo, double rBuild) {
        ArrayList<Address> result = searchGeoObjects(location, rGeo);
        // Buildings are added only when the point lookup found nothing, so the result holds either
        // the single point entry or the building list.
        if (result.isEmpty()) {
            result.addAll(BuildingSearch.search(location, rBuild, true, false));
        }
        return AddressFilter.sortByDistance(location, result);
    }

    // Поиск адреса с объединением
    ArrayList<Address> searchAddressMerged(String text, AddressQuery query) {
        // Both searches always run, and the second list is appended to the first.
        ArrayList<Address> r1 = searchAddressOrNear(text, query);
        ArrayList<Address> r2 = searchWithFlags(text, query, false, true);

        // When the first list is null, the second is not appended.
        if (r1 != null) {
            r1.addAll(r2);
        }

        if (r1 != null && SearchSettings.isFilterAddressesBySelectedCity()) {
            r1 = AddressFilter.filterByCurrentCity(r1);
        }

        // Unlike searchAllSources, this merge is ordered against the text and cut to the limit.
        r1 = AddressFilter.sortByQuery(r1, text);
        r1 = AddressFilter.limitResults(r1);

        return r1;
    }

    ArrayList<Address> searchPlaces(GeoLocation location, double radius) {
        // Looks up places around the point using the application context.
        ArrayList<Address> result = AddressLookup.lookup(location, radius, TaxophoneApplication.getContext());
        return AddressFilter.sortByDistance(location, result);
    }

    /**
     * Concatenates searchAddressOrNear with the text search near the map position. The merged list
     * is filtered by current city but neither ordered nor limited.
     */
    ArrayList<Address> searchAllSources(String text, AddressQuery query) {
        ArrayList<Address> online = searchAddressOrNear(text, query);
        ArrayList<Address> offline = searchLocal(text, query);

        if (online != null && offline != null && !offline.isEmpty()) {
            online.addAll(offline);
        }

        if (online != null && SearchSettings.isFilterAddressesBySelectedCity()) {
            online = AddressFilter.filterByCurrentCity(online);
        }
        return online;
    }

    ArrayList<Address> searchPlacesFallback(GeoLocation location, double radius) {
        ArrayList<Address> places = searchPlaces(location, radius);
        // Recognition is consulted only when the place lookup returned nothing. That branch can
        // block for one second when recognition is unavailable.
        if (places.isEmpty()) {
            places.addAll(searchNearby(location));
        }
        return AddressFilter.sortByDistance(location, places);
    }

    ArrayList<Address> searchAddressAndGeo(String text, AddressQuery query) {
        if (text == null && query == null) {
            return new ArrayList<>();
        }

        // Both searches run. The searchAddressText entries are appended when there are any, and
        // the merged list gets only the current-city filter.
        ArrayList<Address> address = searchAddressOrNear(text, query);
        ArrayList<Address> geo = searchAddressText(text);
        if (address != null && geo != null && !geo.isEmpty()) {
            address.addAll(geo);
        }

        if (address != null && SearchSettings.isFilterAddressesBySelectedCity()) {
            address = AddressFilter.filterByCurrentCity(address);
        }

        return address;
    }

    /**
     * Returns a list with the one entry PointLookup returned, or an empty list when it found none.
     * The radius is truncated to whole meters by the int cast, so 149.9 becomes 149.
     */
    ArrayList<Address> searchGeoObjects(GeoLocation location, double radius) {
        Address addr = PointLookup.lookup(location, (int) radius);
        // An anonymous ArrayList subclass filled in its instance initializer. It stays modifiable,
        // and callers rely on that when they append to it.
        return new ArrayList<Address>() {
            {
                if (addr != null) add(addr);
            }
        };
    }

    /**
     * Like searchWithFallback, but the second source is searchAddressText, consulted only when the
     * first list is empty and non-null.
     */
    ArrayList<Address> searchAddressOrGeo(String text, AddressQuery query) {
        if (text == null && query == null) {
            return new ArrayList<>();
        }
        ArrayList<Address> address = searchAddressOrNear(text, query);

        if (SearchSettings.isFilterAddressesBySelectedCity() && address != null && !address.isEmpty()) {
            address = AddressFilter.filterByCurrentCity(address);
        }

        if (address != null && address.isEmpty()) {
            ArrayList<Address> geo = searchAddressText(text);
            if (SearchSettings.isFilterAddressesBySelectedCity() && geo != null && !geo.isEmpty()) {
                geo = AddressFilter.filterByCurrentCity(geo);
            }
            if (geo != null) {
                address.addAll(geo);
            }
        }

        return address;
    }

    ArrayList<Address> searchGeoFallback(GeoLocation location, double radius) {
        ArrayList<Address> geo = searchGeoObjects(location, radius);
        // Falls back to recognition only when the point lookup found nothing.
        if (geo.isEmpty()) {
            geo.addAll(searchNearby(location));
        }
        return AddressFilter.sortByDistance(location, geo);
    }

    /**
     * Title-based local lookup. A query supplies city, street and house directly, while free text
     * is parsed and the parsed city is removed from the street first. The result is then filtered,
     * ordered against the text and limited.
     */
    ArrayList<Address> searchOffline(String text, AddressQuery query) {
        ArrayList<Address> result;

        if (query != null) {
            result = LocalTitleSearch.search(query.getCity(), query.getStreet(),
                    query.getHouse(), TaxophoneApplication.getContext());
        } else {
            GeocodeTitle title = AddressParser.parseAddress(text);
            title.setStreet(AddressParser.removeSubstring(title.getStreet(), title.getCity()));
            result = LocalTitleSearch.search(title, TaxophoneApplication.getContext());
        }

        if (SearchSettings.isFilterAddressesBySelectedCity()) {
            result = AddressFilter.filterByCurrentCity(result);
        }

        result = AddressFilter.sortByQuery(result, text);
        result = AddressFilter.limitResults(result);
        return result;
    }

    ArrayList<Address> searchGeoAndRemote(GeoLocation location, double radius) {
        ArrayList<Address> geo = searchGeoObjects(location, radius);
        // Recognition always runs here, so this call can block for one second when it is
        // unavailable.
        ArrayList<Address> rem = searchNearby(location);

        if (rem != null && !rem.isEmpty()) {
            geo.addAll(rem);
        }

        return AddressFilter.sortByDistance(location, geo);
    }

    /**
     * Runs the text search near the map position only when the title lookup is empty after
     * current-city filtering. Its results are filtered the same way before being appended.
     */
    ArrayList<Address> searchOfflineThenLocal(String text, AddressQuery query) {
        ArrayList<Address> primary = searchOffline(text, query);

        if (SearchSettings.isFilterAddressesBySelectedCity()) {
            primary = AddressFilter.filterByCurrentCity(primary);
        }

        if (primary.isEmpty()) {
            ArrayList<Address> local = searchLocal(text, query);
            primary.addAll(SearchSettings.isFilterAddressesBySelectedCity()
                    ? AddressFilter.filterByCurrentCity(local)
                    : local);
        }

        return primary;
    }

    ArrayList<Address> searchBuildings(GeoLocation location, double radius) {
        ArrayList<Address> result = searchAround(location, radius);
        // Recognition supplies results only when no buildings were found.
        if (result.isEmpty()) {
            result.addAll(searchNearby(location));
        }
        return AddressFilter.sortByDistance(location, result);
    }

    /**
     * Starts with searchWithFlags. Only when that yields an empty, non-null list does it append
     * searchLocal results, filtered the same way.
     */
    ArrayList<Address> searchLocalThenRemote(String text, AddressQuery query) {
        ArrayList<Address> r1 = searchWithFlags(text, query, false, true);

        if (SearchSettings.isFilterAddressesBySelectedCity()) {
            r1 = AddressFilter.filterByCurrentCity(r1);
        }

        if (r1 != null && r1.isEmpty()) {
            ArrayList<Address> r2 = searchLocal(text, query);
            r1.addAll(SearchSettings.isFilterAddressesBySelectedCity()
                    ? AddressFilter.filterByCurrentCity(r2)
                    : r2);
        }

        return r1;
    }

    ArrayList<Address> searchPlacesAndRemote(GeoLocation location, double radius) {
        ArrayList<Address> result = searchPlaces(location, radius);
        // Recognition results are always appended, so this call can block for one second when
        // recognition is unavailable.
        result.addAll(searchNearby(location));
        return AddressFilter.sortByDistance(location, result);
    }

    /**
     * Concatenates the title lookup with the text search near the map position. The merged list is
     * filtered by current city but not re-ordered or limited.
     */
    ArrayList<Address> searchAllMerged(String text, AddressQuery query) {
        ArrayList<Address> r1 = searchOffline(text, query);
        ArrayList<Address> r2 = searchLocal(text, query);

        r1.addAll(r2);

        return SearchSettings.isFilterAddressesBySelectedCity()
                ? AddressFilter.filterByCurrentCity(r1)
                : r1;
    }

    ArrayList<Address> searchBuildingsAndPlaces(GeoLocation location, double radius) {
        ArrayList<Address> result = searchAround(location, radius);
        // Recognition results are always appended to the buildings before sorting by distance.
        result.addAll(searchNearby(location));
        return AddressFilter.sortByDistance(location, result);
    }

    ArrayList<Address> searchAddressAll(String text, AddressQuery query) {
        // searchWithFlags and searchLocal both run, and the merged list gets only the current-city
        // filter.
        ArrayList<Address> r1 = searchWithFlags(text, query, false, true);
        ArrayList<Address> r2 = searchLocal(text, query);

        if (r1 != null) {
            r1.addAll(r2);
        }

        return (r1 != null && SearchSettings.isFilterAddressesBySelectedCity())
                ? AddressFilter.filterByCurrentCity(r1)
                : r1;
    }

    ArrayList<Address> searchGeoAll(GeoLocation location, double radius) {
        // Building search with both flags set, sorted by distance.
        ArrayList<Address> result = BuildingSearch.search(location, radius, true, true);
        return AddressFilter.sortByDistance(location, result);
    }

    // Источники
    public enum SearchSource {
        /**
         * Each code equals the constant's position minus one, starting at -1, so the codes run
         * from -1 to 15 without gaps.
         */
        UNKNOWN(-1),
        YANDEX(0),
        LOCAL(1),
        TAXI_MASTER(2),
        LOCAL_THEN_YANDEX(3),
        TAXI_MASTER_THEN_YANDEX(4),
        LOCAL_AND_YANDEX(5),
        TAXI_MASTER_AND_YANDEX(6),
        DOUBLE_GIS(7),
        GOOGLE(8),
        TM_GEO_SERVICE(9),
        TM_GEO_SERVICE_AND_TAXI_MASTER(10),
        TM_GEO_SERVICE_THEN_YANDEX(11),
        TM_GEO_SERVICE_AND_YANDEX(12),
        TM_GEO_SERVICE_AND_GOOGLE(13),
        TAXI_MASTER_AND_GOOGLE(14),
        TM_GEO_SERVICE_THEN_GOOGLE(15);

        /**
         * Integer identifier matched by fromCode.
         */
        private final int code;

        SearchSource(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }

        /**
         * Scans every constant in turn. An unmatched code such as 42 returns UNKNOWN rather than
         * null, while 9 returns TM_GEO_SERVICE.
         */
        public static SearchSource fromCode(int code) {
            for (SearchSource value : values()) {
                if (value.getCode() == code) {
                    return value;
                }
            }
            return UNKNOWN;
        }
    }
}
