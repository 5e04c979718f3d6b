package ru.zenrenix.taxophone.provider.address.source.lookup;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.GeocodeTitle;

/**
 * Text search in the address data shipped with the app. Every word of the street must start a
 * word of the street name. With a house only houses whose number starts with it are found,
 * without one only streets. A given city must be the city of the address.
 */
public class LocalTitleSearch {

    public static ArrayList<Address> search(String city, String street, String house, Context context) {
        ArrayList<Address> result = new ArrayList<>();
        List<String> query = LocalAddresses.words(street);
        if (query.isEmpty()) {
            return result;
        }
        String number = TextUtils.join("", LocalAddresses.words(house));

        for (String[] row : LocalAddresses.getRows(context)) {
            if (!TextUtils.isEmpty(city) && !city.trim().equalsIgnoreCase(LocalAddresses.getCity(row))) {
                continue;
            }
            if (number.isEmpty() == LocalAddresses.isHouse(row)) {
                continue;
            }
            if (!TextUtils.join("", LocalAddresses.words(LocalAddresses.getHouse(row))).startsWith(number)) {
                continue;
            }
            if (matchesStreet(query, LocalAddresses.words(LocalAddresses.getStreet(row)))) {
                result.add(LocalAddresses.toAddress(row));
            }
        }
        return result;
    }

    public static ArrayList<Address> search(GeocodeTitle title, Context context) {
        return search(title.getCity(), title.getStreet(), title.getHouse(), context);
    }

    private static boolean matchesStreet(List<String> query, List<String> streetWords) {
        for (String word : query) {
            boolean found = false;
            for (String streetWord : streetWords) {
                if (streetWord.startsWith(word)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
