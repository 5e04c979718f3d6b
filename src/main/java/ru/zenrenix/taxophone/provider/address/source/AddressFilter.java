/*
 * Static helpers that post-process geocoder search results. Filters drop addresses by city, kind,
 * empty title or recognition state; sorts order them in place by query relevance or by distance
 * from a point; and a cap limits how many are kept. The query sort first builds an ordered list of
 * uppercase city names (the query's city, the current city, priority cities, then the cities of
 * the results). Each address's position in that list is the first sort key, ahead of any title
 * matching. Filters read their rules from OrderSettings, SearchSettings and the current city in
 * CityRepository, and each logs how many addresses passed.
 */
package ru.zenrenix.taxophone.provider.address.source;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osmdroid.util.GeoPoint;

import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.city.model.City;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.GeocodeStation;
import ru.zenrenix.taxophone.provider.address.model.GeocodeTitle;
import ru.zenrenix.taxophone.provider.address.model.GeoLocation;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.settings.OrderSettings;
import ru.zenrenix.taxophone.utils.AddressCoords;
import ru.zenrenix.taxophone.utils.AddressLatLon;
import ru.zenrenix.taxophone.view.view.model.AddressType;

public class AddressFilter {
    /**
     * Geodesic distance between two latitude/longitude pairs, computed by osmdroid's
     * GeoPoint.distanceToAsDouble (in metres); compareByDistance calls it with each address and
     * the reference location.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        return distanceBetweenPoints(new GeoPoint(lat1, lon1), new GeoPoint(lat2, lon2));
    }

    private static double distanceBetweenPoints(GeoPoint point1, GeoPoint point2){
        return point1.distanceToAsDouble(point2);
    }

    /**
     * Comparator body for sortByQuery; a negative result puts address1 first. Keys apply in order,
     * each only when the earlier ones tie: city rank from compareByCity, exact title match with
     * the query, word-prefix and whole-word matches, kind ordinal with null kinds last, then
     * case-insensitive title. The prefix step can override the whole-word step, and it returns at
     * once when it separates the two by STREET or HOUSE kind.
     */
    private static int compareByQuery(ArrayList<String> cities, String query, Address address1, Address address2) {
        int result = AddressFilter.compareByCity(cities, address1, address2);

        // With a null query all title matching is skipped, so only city, kind and title order
        // apply.
        if (result == 0 && query != null) {
                String title1 = normalize(address1.getTitle()).toUpperCase().trim();
                String title2 = normalize(address2.getTitle()).toUpperCase().trim();
                String queryNormalized = normalize(query).toUpperCase().trim();

                // при точном совпадении названия остановки транспорта уступают остальным объектам
                if (address1 instanceof GeocodeStation && address2 instanceof GeocodeStation) {
                    GeocodeStation station1 = (GeocodeStation) address1;
                    GeocodeStation station2 = (GeocodeStation) address2;

                    // Among two stations, an exact match wins only if its category is not
                    // "transport/station/search". For example, if station1 matches exactly but has
                    // that category and station2 does not match, no branch applies and result
                    // stays 0. When both match exactly, the one without that category goes first.
                    if (title1.equals(queryNormalized)
                            && !title2.equals(queryNormalized)
                            && !station1.getCategory().equals("transport/station/search")) {
                        result = -1;
                    } else if (title2.equals(queryNormalized)
                            && !title1.equals(queryNormalized)
                            && !station2.getCategory().equals("transport/station/search")) {
                        result = 1;
                    } else if (title1.equals(queryNormalized)
                            && title2.equals(queryNormalized)) {
                        if (!station1.getCategory().equals("transport/station/search")
                                && station2.getCategory().equals("transport/station/search")) {
                            result = -1;
                        } else if (station1.getCategory().equals("transport/station/search")
                                && !station2.getCategory().equals("transport/station/search")) {
                            result = 1;
                        }
                    }
                } else {
                    // At least one side is not a station, so a plain exact normalized title match
                    // goes first.
                    if (title1.equals(queryNormalized)
                            && !title2.equals(queryNormalized)) {
                        result = -1;
                    } else if (title2.equals(queryNormalized) && !title1.equals(queryNormalized)) {
                        result = 1;
                    }
                }

                // The start flags record whether any space-separated word of the raw title,
                // uppercased, begins with the normalized query. A word from split(" ") holds no
                // space, so a normalized query that still contains a space never sets them.
                boolean start1 = false;
                boolean start2 = false;
                if (result == 0) {
                    for(String word : address1.getTitle().split(" ")) {
                        if(word.toUpperCase().startsWith(queryNormalized)) {
                            start1 = true;
                            break;
                        }
                    }
                    for(String word : address2.getTitle().split(" ")) {
                        if(word.toUpperCase().startsWith(queryNormalized)) {
                            start2 = true;
                            break;
                        }
                    }
                }

                // Whole-word check: a query word found in one title's words but not the other's
                // sets result, and later words overwrite earlier ones, so the last distinguishing
                // word decides. For query "LENINA 5", a title with only "Lenina" against one with
                // only "5" ends at 1, because "5" is checked last.
                if (result == 0) {
                    String[] words = queryNormalized.split("[\\W]");
                    List<String> list1 = Arrays.asList(address1.getTitle().split("[\\W]"));
                    List<String> list2 = Arrays.asList(address2.getTitle().split("[\\W]"));

                    for (String word : words) {
                        if (containsIgnoreCase(list1, word) && !containsIgnoreCase(list2, word)) {
                            result = -1;
                            continue;
                        }
                        if (!containsIgnoreCase(list1, word) && containsIgnoreCase(list2, word)) {
                            result = 1;
                            continue;
                        }
                    }
                }

                // Prefix matches override the whole-word result. When both titles have a prefix
                // match, a STREET beats a non-street, and among non-streets a HOUSE beats a
                // non-house. These cases return at once, skipping the kind and title keys;
                // otherwise the result so far is kept.
                if (start1 && !start2) {
                    result = -1;
                } else if (!start1 && start2) {
                    result = 1;
                } else if (start1 && start2) {
                    if (address1.getKind() == Address.AddressKind.STREET
                            && address2.getKind() != Address.AddressKind.STREET) {
                        return -1;
                    } else if (address2.getKind() == Address.AddressKind.STREET
                            && address1.getKind() != Address.AddressKind.STREET) {
                        return 1;
                    } else if (address2.getKind() != Address.AddressKind.STREET
                            && address1.getKind() != Address.AddressKind.STREET) {
                        if (address1.getKind() == Address.AddressKind.HOUSE
                                && address2.getKind() != Address.AddressKind.HOUSE) {
                            return -1;
                        } else if (address2.getKind() == Address.AddressKind.HOUSE
                                && address1.getKind() != Address.AddressKind.HOUSE) {
                            return 1;
                        }
                    }
                }
        }

        // Kind fallback: an address with a kind precedes one without, and the lower enum ordinal
        // goes first.
        if (result == 0) {
            if (address1.getKind() == null && address2.getKind() != null) {
                result = 1;
            } else if (address1.getKind() != null && address2.getKind() == null) {
                result = -1;
            } else if (address1.getKind() != null
                    && address2.getKind() != null
                    && address1.getKind().ordinal() != address2.getKind().ordinal()) {
                result = address1.getKind().ordinal() > address2.getKind().ordinal() ? 1 : -1;
            }
        }

        // Final tie-break on title ignoring case; Integer.compare reduces the difference to -1, 0
        // or 1.
        if (result == 0) {
            result = Integer.compare(address1.getTitle().compareToIgnoreCase(address2.getTitle()), 0);
        }

        return result;
    }

    /**
     * Ranks two addresses by where their cities (ignored words removed, then uppercased) appear in
     * the ranked list: a listed city beats an unlisted one, and a smaller index wins. Two unlisted
     * or equal cities, or an empty list, tie at 0. When exactly one city is null, the other goes
     * first only if it is non-empty.
     */
    private static int compareByCity(ArrayList<String> cities, Address address1, Address address2) {
        int result = 0;

        String city1 = AddressParser.removeIgnoredWords(address1.getCity());
        String city2 = AddressParser.removeIgnoredWords(address2.getCity());

        if (city1 != null && city2 != null) {
            if (cities != null && cities.size() > 0) {
                int pos1 = cities.indexOf(city1.toUpperCase());
                int pos2 = cities.indexOf(city2.toUpperCase());

                if (pos1 != -1 && pos2 == -1) {
                    return -1;
                }
                if (pos2 != -1 && pos1 == -1) {
                    return 1;
                }
                if (pos1 != -1 && pos1 > pos2) {
                    return 1;
                }
                if (pos2 != -1 && pos2 > pos1) {
                    return -1;
                }
            }
        } else if (city1 == null && city2 != null && !city2.equals("")) {
            return 1;
        } else if (city1 != null && !city1.equals("") && city2 == null) {
            return -1;
        }
        return result;
    }

    /**
     * Nearer to location goes first; exactly equal distances tie.
     */
    private static int compareByDistance(GeoLocation location, Address address1, Address address2) {
        double distance1 = AddressFilter.distance(address1.getLatitude(), address1.getLongitude(),
                location.getLatitude(), location.getLongitude());
        double distance2 = AddressFilter.distance(address2.getLatitude(), address2.getLongitude(),
                location.getLatitude(), location.getLongitude());

        if (distance1 == distance2) {
            return 0;
        } else {
            return (distance1 > distance2) ? 1 : -1;
        }
    }

    /**
     * Comparator collectVariants uses on uppercase city names. Precedence: the city parsed from
     * the query, then the current city's name, then earlier position in the priority list, and
     * last alphabetical order ignoring case.
     */
    private static int compareStrings(GeocodeTitle title, City topCity, ArrayList<String> cities, String city1,
                                      String city2) {
        int result = 0;

        if (title != null && title.getCity() != null && !title.getCity().equals("")) {
            if (city1.equalsIgnoreCase(title.getCity())) {
                result = -1;
            }

            if (city2.equalsIgnoreCase(title.getCity())) {
                result = 1;
            }
        }

        if (result == 0 && topCity != null && topCity.getName() != null) {
            if (city1.equalsIgnoreCase(topCity.getName())) {
                result = -1;
            }

            if (city2.equalsIgnoreCase(topCity.getName())) {
                result = 1;
            }
        }

        // cities holds uppercase priority names, like the entries being sorted, so a plain indexOf
        // finds them. A listed city beats an unlisted one and the lower index wins.
        if (result == 0 && cities.size() > 0) {
            int pos1 = cities.indexOf(city1);
            int pos2 = cities.indexOf(city2);
            if (pos1 == -1 && pos2 != -1) {
                result = 1;
            } else if (pos2 == -1 && pos1 != -1) {
                result = -1;
            } else {
                if (pos1 > pos2) {
                    result = 1;
                } else if (pos2 > pos1) {
                    result = -1;
                }
            }
        }

        return result == 0 ? city1.compareToIgnoreCase(city2) : result;
    }

    /**
     * Keeps only Latin and Cyrillic letters, digits, slashes and whitespace, then passes the text
     * through AddressParser.removeIgnoredWords; null or empty input yields "".
     */
    private static String normalize(String value) {
        if (!TextUtils.isEmpty(value)) {
            String input = value.replaceAll("[^0-9A-Za-zа-яА-ЯёЁ/\\s]", "");
            input = AddressParser.removeIgnoredWords(input);
            return input;
        }
        return "";
    }

    /**
     * Keeps addresses whose city, parsed from the full address text, matches a priority city or
     * the current city ignoring case. The current city is added to the list from
     * getPriorityCityList when it is not already there. With no cities at all nothing passes.
     */
    static ArrayList<Address> filterByCurrentCity(ArrayList<Address> input) {
        ArrayList<String> cities = SearchSettings.getPriorityCityList();
        ArrayList<Address> result = new ArrayList<>();

        City city = CityRepository.getInstance().getCurrentCity();
        String currentCity = city != null ? city.getName() : null;

        if (!TextUtils.isEmpty(currentCity) && !containsIgnoreCase(cities, currentCity)) {
            cities.add(currentCity);
        }

        int count = cities.size();

        for (Address address : input) {
            if (count > 0 && containsIgnoreCase(cities, AddressParser.findCityName(address.getFullAddress()))) {
                result.add(address);
            }
        }

        ErrorLogger.getInstance().log(AddressFilter.class, "Включена фильтрация по выбранному городу, всего адресов "
                + input.size() + ", из них прошли фильтр " + result.size());

        return result;
    }

    /**
     * Keeps only addresses whose parsed city equals city ignoring case; a null city lets nothing
     * through.
     */
    static ArrayList<Address> filterByCity(ArrayList<Address> input, String city) {
        ArrayList<Address> result = new ArrayList<>();

        for (Address address : input) {
            if (city != null && city.equalsIgnoreCase(AddressParser.findCityName(address.getFullAddress()))) {
                result.add(address);
            }
        }

        ErrorLogger.getInstance().log(AddressFilter.class, "Включена фильтрация по городу " + city + ", всего адресов " + input.size() + ", из них прошли фильтр " + result.size());

        return result;
    }

    /**
     * Both checks are strict unless mode is ARRIVAL and a destination is not required; for such an
     * arrival point both filters treat the address as optional. The empty-title filter runs first,
     * and its output feeds the recognition filter.
     */
    static ArrayList<Address> filterByMode(ArrayList<Address> input, final AddressType mode) {
        boolean checkForEmptyTitle = !mode.equals(AddressType.ARRIVAL) || OrderSettings.isDestinationRequired();
        return filterByRecognition(filterByEmptyTitle(input, checkForEmptyTitle), checkForEmptyTitle);
    }

    /**
     * When checking, an address is kept if it has a title or if OrderSettings allows empty
     * required addresses. When not checking, the input list itself is returned, not a copy.
     */
    private static ArrayList<Address> filterByEmptyTitle(ArrayList<Address> input, boolean checkForEmptyTitle) {
        ArrayList<Address> result = new ArrayList<>();

        if (checkForEmptyTitle) {
            for (Address address : input) {
                if (AddressFilter.isValidAddress(address, true)) {
                    result.add(address);
                }
            }
        } else {
            result = input;
        }

        ErrorLogger.getInstance().log(AddressFilter.class, "Фильтрация по пустому тайтлу адреса, всего адресов " + input.size() + ", из них прошли фильтр " + result.size());

        return result;
    }

    /**
     * An address passes if it is recognized or marked autoselect; otherwise it passes only if
     * OrderSettings allows unrecognized addresses of the matching required or optional kind.
     */
    private static ArrayList<Address> filterByRecognition(ArrayList<Address> input, boolean checkForEmptyTitle) {
        ArrayList<Address> result = new ArrayList<>();

        for (Address address : input) {
            if (AddressFilter.isAvailableFor(address, checkForEmptyTitle, address.isAutoselect())) {
                result.add(address);
            }
        }

        ErrorLogger.getInstance().log(AddressFilter.class, "Фильтрация по распознанности адреса, всего адресов " + input.size() + ", из них прошли фильтр " + result.size());

        return result;
    }

    /**
     * Addresses with a null kind always pass; with no types given, only those pass.
     */
    static ArrayList<Address> filterByType(ArrayList<Address> input, Address.AddressKind... types) {
        ArrayList<Address> result = new ArrayList<>();

        for (Address address : input) {
            if (address.getKind() == null
                    || Arrays.asList(types).contains(address.getKind())) {
                result.add(address);
            }
        }

        ErrorLogger.getInstance().log(AddressFilter.class, "Фильтрация по типу адреса, всего адресов " + input.size() + ", из них прошли фильтр " + result.size());

        return result;
    }

    /**
     * Builds the ranked city list for sortByQuery. A HashSet gathers uppercase names from the
     * query's parsed city, the current city, the priority cities and each result's city (ignored
     * words removed), so duplicates collapse, and compareStrings then orders it. priorityCities is
     * an uppercased copy of the settings list, and its order drives the third key in
     * compareStrings.
     */
    private static ArrayList<String> collectVariants(List<Address> input, GeocodeTitle inputTitle) {
        Set<String> items = new HashSet<>();

        // добавляем текущий тайтл
        if (inputTitle != null && inputTitle.getCity() != null && !inputTitle.getCity().equals("")) {
            items.add(inputTitle.getCity().toUpperCase());
        }

        // добавляем текущий топ-город
        City topCity = CityRepository.getInstance().getCurrentCity();
        if (topCity != null && topCity.getName() != null) {
            items.add(topCity.getName().toUpperCase());
        }

        // добавляем приоритетные города
        ArrayList<String> priorityCities = new ArrayList<>();
        List<String> cities = SearchSettings.getPriorityCityList();

        if (cities != null && cities.size() > 0) {
            for (String city : cities) {
                priorityCities.add(city.toUpperCase());
            }
            items.addAll(priorityCities);
        }

        // добавляем города найденных адресов
        for (Address result : input) {
            String city = result.getCity();
            if (!TextUtils.isEmpty(city)) {
                items.add(AddressParser.removeIgnoredWords(city).toUpperCase());
            }

        }

        ArrayList<String> result = new ArrayList<>(items);
        final GeocodeTitle inputTitleFinal = inputTitle;
        final ArrayList<String> priorityCitiesFinal = priorityCities;
        final City topCityFinal = topCity;

        Collections.sort(result, (s1, s2) -> compareStrings(inputTitleFinal, topCityFinal, priorityCitiesFinal, s1, s2));

        return result;
    }

    /**
     * Sorts input in place by distance from location and returns the same list.
     */
    static ArrayList<Address> sortByDistance(final GeoLocation location, ArrayList<Address> input) {
        Collections.sort(input, (addr1, addr2) -> compareByDistance(location, addr1, addr2));

        return input;
    }

    /**
     * A null list gives false, and a null search never matches because equalsIgnoreCase(null) is
     * false.
     */
    private static boolean containsIgnoreCase(List<String> list, String search) {
        if (list != null) {
            for (String string : list) {
                if (string.equalsIgnoreCase(search)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A recognized or autoselected address is always available. Otherwise isRequired picks which
     * OrderSettings flag decides; for example, an unrecognized required address passes only if
     * unrecognized required addresses are allowed. A null address counts as unrecognized.
     */
    public static boolean isAvailableFor(AddressLatLon address, boolean isRequired, boolean isAutoselect) {
        boolean allowRequiredUnknown = OrderSettings.isAllowUnrecognizedRequiredAddresses();
        boolean allowOptionalUnknown = OrderSettings.isAllowUnrecognizedOptionalAddresses();
        boolean isRecognized = address != null ? address.isRecognized() : false;

        if (isRecognized || isAutoselect) {
            return true;
        } else if (isRequired && allowRequiredUnknown) {
            return true;
        } else return !isRequired && allowOptionalUnknown;
    }

    /**
     * A non-empty title is always valid. An empty title, or a null address, is valid when
     * optional, or when required and OrderSettings allows empty required addresses.
     */
    public static boolean isValidAddress(AddressCoords address, boolean isRequired) {
        boolean allowEmptyRequired = OrderSettings.isAllowEmptyRequiredAddresses();
        boolean isEmptyTitle = address == null || TextUtils.isEmpty(address.getTitle());

        if (!isEmptyTitle) {
            return true;
        } else if (isRequired && allowEmptyRequired) {
            return true;
        } else return !isRequired;
    }

    /**
     * Copies the first min(limit, size) addresses into a new list: with a limit of 10 and 4
     * results all 4 are kept, and a limit of zero or less gives an empty list. Null input returns
     * null.
     */
    static ArrayList<Address> limitResults(ArrayList<Address> searchResult) {
        if (searchResult != null) {
            int numberOfSearchedObjects = SearchSettings.getMaxSearchedItemsCount();
            int trueSize = searchResult.size();
            ArrayList<Address> result = new ArrayList<>();

            for (int i = 0; i < numberOfSearchedObjects; i++) {
                if (i < trueSize) {
                    result.add(searchResult.get(i));
                }
            }

            return result;
        }
        return null;
    }

    /**
     * Parses the query into a GeocodeTitle to learn its city and builds the ranked city list from
     * it and the results. It then sorts input in place with compareByQuery and returns the same
     * list.
     */
    static ArrayList<Address> sortByQuery(final ArrayList<Address> input, final String query) {
        GeocodeTitle queryTitle = AddressParser.parseAddress(query);
        final ArrayList<String> priorityCities = AddressFilter.collectVariants(input, queryTitle);

        Collections.sort(input, (address1, address2) -> compareByQuery(priorityCities, query, address1, address2));

        return input;
    }
}
