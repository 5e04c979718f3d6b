/*
 * Exercises AddressFilter and one street search against fixed sample houses. It checks filtering
 * to the current city, ordering by distance from a point, which addresses each address mode
 * accepts, and that a street given without a house number expands into its houses. Each test first
 * brings the app to its main state through AppStart, so that a current city is set for the filters
 * to compare against.
 */
package ru.zenrenix.taxophone.provider.address.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.AppStart;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.AddressQuery;
import ru.zenrenix.taxophone.provider.address.model.GeoLocation;
import ru.zenrenix.taxophone.view.view.model.AddressType;

@RunWith(RobolectricTestRunner.class)
public class AddressFilterTest {
    /**
     * The two Lenina houses share a latitude and differ only in longitude, which makes the
     * distance order easy to trace. The third address has the same title in another city, so only
     * the city tells it apart.
     */
    private final Address lenina5 = house("улица Ленина, 5", "Демоград", 56.3003, 38.0985);
    private final Address lenina1 = house("улица Ленина, 1", "Демоград", 56.3003, 38.0920);
    private final Address moscow = house("улица Ленина, 5", "Москва", 55.75, 37.62);

    @Before
    public void startApp() throws Exception {
        AppStart.toMain();
    }

    @Test
    public void cityFilterKeepsTheCurrentCityAndNearestComesFirst() {
        assertEquals(Arrays.asList(lenina5, lenina1), AddressFilter.filterByCurrentCity(list(moscow, lenina5, lenina1)));
        // From longitude 38.0925, lenina1 at 38.0920 is 0.0005 away and lenina5 at 38.0985 is
        // 0.0060 away, so lenina1 comes first and the other city comes last. Unlike the city
        // filter, sorting keeps all three addresses.
        assertEquals(Arrays.asList(lenina1, lenina5, moscow),
                AddressFilter.sortByDistance(new GeoLocation(56.3003, 38.0925), list(moscow, lenina5, lenina1)));
    }

    @Test
    public void unrecognizedAddressIsRefusedForTheDepartureButKeptForAnOptionalArrival() {
        // The departure filter drops an address built from text alone. The autoselected point is
        // kept in both modes even though its coordinates are zero, while the untitled house is
        // dropped for departure only.
        Address typed = new Address("Ленина 100");
        Address autoselected = new Address(SearchService.SearchSource.TM_GEO_SERVICE, Address.AddressKind.POINT,
                "Вокзал", "Демоград", "Демоград", null, 0, 0);
        autoselected.setAutoselect(true);
        Address untitled = house("", "Демоград", 56.3, 38.1);

        assertEquals(Arrays.asList(lenina5, autoselected),
                AddressFilter.filterByMode(list(lenina5, typed, autoselected, untitled), AddressType.DEPARTURE));
        assertEquals(Arrays.asList(lenina5, typed, autoselected, untitled),
                AddressFilter.filterByMode(list(lenina5, typed, autoselected, untitled), AddressType.ARRIVAL));
        assertFalse(AddressFilter.isAvailableFor(null, true, false));
        assertTrue(AddressFilter.isValidAddress(null, false));
    }

    @Test
    public void streetPickedWithoutAHouseOffersOnlyItsHouses() {
        AddressQuery query = new AddressQuery();
        query.setCity("Демоград");
        query.setAddress("улица Ленина");
        List<Address> found = SearchService.getInstance().searchAddressOrNear(null, query);
        assertEquals(8, found.size());
        for (Address address : found) {
            assertEquals(Address.AddressKind.HOUSE, address.getKind());
        }
    }

    /**
     * Builds a house whose city fills both city fields and whose full line reads "Россия, city,
     * title", the same line shape that AddressParser.findCityName is given in its own test.
     */
    private static Address house(String title, String city, double latitude, double longitude) {
        return new Address(SearchService.SearchSource.YANDEX, Address.AddressKind.HOUSE, title, city, city,
                "Россия, " + city + ", " + title, latitude, longitude);
    }

    /**
     * Returns a mutable copy, so a filter may reorder or remove items without hitting the fixed
     * size of an Arrays.asList view.
     */
    private static ArrayList<Address> list(Address... addresses) {
        return new ArrayList<>(Arrays.asList(addresses));
    }
}
