/*
 * Turns geoservice and taxi server JSON into Address objects and offers null-tolerant accessors
 * for reading any JSON tree. parseList walks an array and hands each object to parse, which picks
 * the kind, builds a title from whatever fields exist, and fills the optional street text and
 * autoselect flag; the accessors return empty containers, null or 0 instead of failing on missing
 * keys.
 */
package ru.zenrenix.taxophone.provider.address.source;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.address.model.Address;

/**
 * Reads the address items of the geoservice and of the taxi server:
 * {"kind": "street"|"house"|"point", "name", "city", "street", "house", "address", "full_address",
 * "lat", "lon", "autoselect"}. Every field may be missing.
 */
public class AddressJson {

    public static ArrayList<Address> parseList(JsonArray items, SearchService.SearchSource source) {
        ArrayList<Address> result = new ArrayList<>();
        if (items != null) {
            for (JsonElement item : items) {
                // Null entries and non-object items such as bare strings are skipped, so the list
                // can be shorter than the array.
                if (item != null && item.isJsonObject()) {
                    result.add(parse(item.getAsJsonObject(), source));
                }
            }
        }
        return result;
    }

    public static Address parse(JsonObject item, SearchService.SearchSource source) {
        String kindName = getString(item, "kind");
        // A missing kind stays null; any kind name other than "street" or "house", even an unknown
        // one, becomes POINT.
        Address.AddressKind kind = null;
        if ("street".equals(kindName)) {
            kind = Address.AddressKind.STREET;
        } else if ("house".equals(kindName)) {
            kind = Address.AddressKind.HOUSE;
        } else if (kindName != null) {
            kind = Address.AddressKind.POINT;
        }

        String street = getString(item, "street");
        String house = getString(item, "house");
        String title = getString(item, "address");
        if (TextUtils.isEmpty(title)) {
            // Fallback title from the parts, e.g. street "Lenina" and house "5" give "Lenina, 5",
            // a house alone gives "5", and with neither the title is the street, possibly null.
            title = TextUtils.isEmpty(house) ? street
                    : TextUtils.isEmpty(street) ? house : street + ", " + house;
        }
        String name = getString(item, "name");
        // A named point such as a firm shows its name as the title instead of the address.
        if (kind == Address.AddressKind.POINT && !TextUtils.isEmpty(name)) {
            title = name;
        }
        String city = getString(item, "city");

        // The city serves as both subtitle and city; missing "lat" and "lon" read as 0, and
        // Address treats (0, 0) as no coordinates, so the result is then not recognized.
        Address address = new Address(source, kind, title, city, city, getString(item, "full_address"),
                getDouble(item, "lat"), getDouble(item, "lon"));
        // For a named object the street address is kept separately, e.g. name "Mall", street
        // "Lenina", house "5" give title "Mall" and address text "Lenina, 5".
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(street)) {
            address.setAddressText(TextUtils.isEmpty(house) ? street : street + ", " + house);
        }
        address.setAutoselect("true".equals(getString(item, "autoselect")));
        return address;
    }

    public static JsonArray getArray(JsonObject object, String key) {
        JsonElement element = object != null ? object.get(key) : null;
        // An absent or non-array value gives a new empty array, so callers can chain lookups and
        // loop without null checks.
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    public static JsonObject getObject(JsonObject object, String key) {
        JsonElement element = object != null ? object.get(key) : null;
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    public static String getString(JsonObject object, String key) {
        JsonElement element = object != null ? object.get(key) : null;
        // Null for a missing key, a JSON null or a nested object or array.
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    public static double getDouble(JsonObject object, String key) {
        JsonElement element = object != null ? object.get(key) : null;
        // 0 for a missing or non-primitive value, matching the "no coordinates" convention of
        // Address.
        return element != null && element.isJsonPrimitive() ? element.getAsDouble() : 0;
    }
}
