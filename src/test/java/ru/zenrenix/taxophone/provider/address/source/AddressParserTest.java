/*
 * Checks how AddressParser splits free text into city, street, house and house suffix. It also
 * checks how the helpers pull a known city, the part after a comma or a parenthesized part out of
 * an address line. The app is started first so that a current city exists to fill in when the text
 * names none.
 */
package ru.zenrenix.taxophone.provider.address.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.AppStart;
import ru.zenrenix.taxophone.provider.address.model.GeocodeTitle;
import ru.zenrenix.taxophone.provider.city.CityRepository;

@RunWith(RobolectricTestRunner.class)
public class AddressParserTest {

    @Before
    public void startApp() throws Exception {
        AppStart.toMain();
    }

    @Test
    public void freeTextSplitsIntoCityStreetAndHouse() {
        check("Демоград, ул. Ленина 5а", "Демоград", "Ленина", "5а", "");
        // Without a city the current one is taken; a number glued to the street is still the house.
        check("Ленина10", "Демоград", "Ленина", "10", "");
        // The street type word is dropped, and the building part after the number ends up in the
        // suffix with its inner space removed, so "к 2" becomes "к2".
        check("проспект Мира 12 к 2", "Демоград", "Мира", "12", "к2");
        // A lone word (even a number) is the street.
        check("Садовая", "Демоград", "Садовая", null, "");
        check("12", "Демоград", "12", null, "");
    }

    @Test
    public void freeTextIsSplitBeforeTheCitiesAreLoaded() {
        // Clearing the city list leaves no current city to fill in. The city is therefore expected
        // to be null, while the street and the house still split as usual.
        CityRepository.getInstance().clearCities();
        check("улица Ленина 5", null, "Ленина", "5", "");
    }

    @Test
    public void cityAndHouseAreFoundInAddressLines() {
        assertEquals("Демоград", AddressParser.findCityName("Россия, Демоград, улица Ленина, 5"));
        // Only a city the repository knows is recognized, so a line that names any other city
        // gives null.
        assertNull(AddressParser.findCityName("Россия, Москва, Тверская улица, 1"));
        // extractStreetName returns the part after the comma, which in this line is the house
        // number. A line with no comma gives null.
        assertEquals("5", AddressParser.extractStreetName("улица Ленина, 5"));
        assertNull(AddressParser.extractStreetName("улица Ленина"));
        assertEquals("Демоград", AddressParser.extractParenthesized("улица Ленина (Демоград)"));
        assertEquals("Ленина 5", AddressParser.removeIgnoredWords("улица Ленина 5"));
    }

    /**
     * All four parts are asserted, so an unexpected house or suffix fails the check too. An absent
     * house is expected as null, while an absent suffix is expected as the empty string.
     */
    private static void check(String text, String city, String street, String house, String suffix) {
        GeocodeTitle title = AddressParser.parseAddress(text);
        assertEquals(city, title.getCity());
        assertEquals(street, title.getStreet());
        assertEquals(house, title.getHouse());
        assertEquals(suffix, title.getHouseSuffix());
    }
}
