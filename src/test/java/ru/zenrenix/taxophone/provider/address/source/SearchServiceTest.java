package ru.zenrenix.taxophone.provider.address.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.AppStart;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.AddressQuery;
import ru.zenrenix.taxophone.provider.address.model.GeoLocation;
import ru.zenrenix.taxophone.provider.address3.AddressSearchRepository;
import ru.zenrenix.taxophone.view.view.model.AddressType;

@RunWith(RobolectricTestRunner.class)
public class SearchServiceTest {
    /**
     * The singleton is fetched when the test object is built, which happens before startApp runs.
     */
    private final SearchService service = SearchService.getInstance();

    @Before
    public void startApp() throws Exception {
        AppStart.toMain();
    }

    @Test
    public void typedTextFindsTheStreetThenTheHouseThroughTheConfiguredSource() {
        AddressSearchRepository repository = AddressSearchRepository.getInstance();
        // blockingGet waits on the test thread for the repository's RxJava result, so each
        // assertion sees the full list.
        assertTrue(has(repository.searchAddresses("Ленина", null, AddressType.DEPARTURE).blockingGet(),
                Address.AddressKind.STREET, "улица Ленина"));
        List<Address> houses = repository.searchAddresses("улица Ленина, 5", null, AddressType.DEPARTURE).blockingGet();
        assertEquals("улица Ленина, 5", houses.get(0).getTitle());
        // For the full house line, the first hit must be the house itself and must be marked as
        // recognized.
        assertTrue(houses.get(0).isRecognized());
        assertTrue(repository.searchAddresses("Несуществующая", null, AddressType.DEPARTURE).blockingGet().isEmpty());
    }

    @Test
    public void everySourceFamilyFindsTheStreetThenTheHouse() {
        // Yandex geocoder, 2GIS and the geoservice: the picked street stays in the field and the house is typed after it.
        checkTyped(service::searchLocal);
        checkTyped((text, query) -> service.searchRemote(text));
        checkTyped(service::searchAddressOrNear);
        // The app's backend and the on-device data: the picked street scopes a house search.
        checkPicked((text, query) -> service.searchWithFlags(text, query, false, true));
        checkPicked(service::searchOffline);
    }

    @Test
    public void everySourceFamilyNamesTheHouseUnderThePin() {
        GeoLocation pin = new GeoLocation(56.2997, 38.1000);
        GeoLocation outside = new GeoLocation(56.5, 38.5);
        // Every source that takes a radius is given the same value of 300; searchNearby takes only
        // the point.
        List<Function<GeoLocation, List<Address>>> sources = Arrays.asList(service::searchNearby,
                point -> service.searchAround(point, 300), point -> service.searchNearbyRadius(point, 300),
                point -> service.searchPlaces(point, 300));
        for (Function<GeoLocation, List<Address>> source : sources) {
            // Each source is called twice: at the pin, where the first result must be house 6, and
            // at a point far from every house, where the list must be empty.
            assertEquals("улица Ленина, 6", source.apply(pin).get(0).getTitle());
            assertTrue(source.apply(outside).isEmpty());
        }
        // The geoservice answers with the one address of the point, or with none far from the houses.
        assertEquals("улица Ленина, 6", service.searchGeoObjects(pin, 10000).get(0).getTitle());
        assertTrue(service.searchGeoObjects(outside, 10000).isEmpty());
        // Where the geoservice has none within the radius, the fallback asks the geocoder.
        assertEquals("улица Ленина, 6", service.searchGeoFallback(new GeoLocation(56.2998, 38.1000), 1).get(0).getTitle());
    }

    /**
     * The query argument is always null here, so these searches work from the text alone.
     */
    private static void checkTyped(BiFunction<String, AddressQuery, List<Address>> search) {
        assertTrue(has(search.apply("Ленина", null), Address.AddressKind.STREET, "улица Ленина"));
        assertTrue(has(search.apply("улица Ленина, 5", null), Address.AddressKind.HOUSE, "улица Ленина, 5"));
        assertTrue(search.apply("Несуществующая", null).isEmpty());
    }

    private static void checkPicked(BiFunction<String, AddressQuery, List<Address>> search) {
        assertTrue(has(search.apply("Ленина", null), Address.AddressKind.STREET, "улица Ленина"));
        // The query carries the city and the street line, and its street field holds the house
        // number "5". The text is null, so only the query drives the search, and exactly one house
        // must come back.
        AddressQuery query = new AddressQuery();
        query.setCity("Демоград");
        query.setAddress("улица Ленина");
        query.setStreet("5");
        List<Address> houses = search.apply(null, query);
        assertEquals(1, houses.size());
        assertEquals("улица Ленина, 5", houses.get(0).getTitle());
        assertTrue(search.apply("Несуществующая", null).isEmpty());
    }

    /**
     * A found item counts only if its kind, its title and the presence of coordinates all match,
     * so an item without coordinates fails even when its kind and title are right.
     */
    private static boolean has(List<Address> found, Address.AddressKind kind, String title) {
        for (Address address : found) {
            if (address.getKind() == kind && title.equals(address.getTitle()) && address.hasCoordinates()) return true;
        }
        return false;
    }
}
