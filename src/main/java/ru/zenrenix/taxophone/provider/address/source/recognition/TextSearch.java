/*
 * Geocodes text or a point with the Yandex geocoder and turns its GeoObject members into Address
 * objects. search runs the text geocode, then keeps only results inside the box given by the
 * centre and span strings; parse is shared with AddressRecognition for reverse lookups. Each
 * member becomes a GeocodeStation when its kind is a transport kind and a plain Address otherwise,
 * with the kind mapped to HOUSE, STREET or POINT.
 */
package ru.zenrenix.taxophone.provider.address.source.recognition;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.yandex.YandexApi;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.GeocodeStation;
import ru.zenrenix.taxophone.provider.address.source.AddressJson;
import ru.zenrenix.taxophone.provider.address.source.SearchService;

/**
 * Text search with the Yandex geocoder, kept to the map area: the centre "lon,lat" plus or minus
 * the span "lonSpan,latSpan". With a zero span every result is kept. Blocks; call it off the main
 * thread. A failed call gives an empty list.
 */
public class TextSearch {

    public static ArrayList<Address> search(String text, String centerLonLat, String spanLonLat) {
        // The whole result is fetched first and filtered afterwards, so the geocoder itself is not
        // limited to the map area.
        ArrayList<Address> found = parse(YandexApi.getInstance().forwardGeocode(text));
        double[] center = parsePair(centerLonLat);
        double[] span = parsePair(spanLonLat);
        // Filtering is skipped when either string is missing or malformed, or when both span
        // values are zero.
        if (center == null || span == null || (span[0] == 0 && span[1] == 0)) {
            return found;
        }

        ArrayList<Address> result = new ArrayList<>();
        for (Address address : found) {
            // The box is centre plus or minus span on each axis, e.g. centre "37.6,55.7" and span
            // "0.5,0.3" keep a result at lon 37.9, lat 55.95 (0.3 <= 0.5, 0.25 <= 0.3); a result
            // without coordinates, at (0, 0), only survives if the box contains that point.
            if (Math.abs(address.getLongitude() - center[0]) <= span[0]
                    && Math.abs(address.getLatitude() - center[1]) <= span[1]) {
                result.add(address);
            }
        }
        return result;
    }

    /**
     * Needs exactly two comma-separated numbers, e.g. "37.6,55.7" gives {37.6, 55.7}; "37.6" or
     * "a,b" give null.
     */
    private static double[] parsePair(String pair) {
        if (TextUtils.isEmpty(pair)) {
            return null;
        }
        String[] parts = pair.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Reads response.GeoObjectCollection.featureMember[].GeoObject: name, description,
     * Point.pos ("lon lat") and metaDataProperty.GeocoderMetaData (kind, text, Address.formatted,
     * Address.Components with the "locality").
     */
    static ArrayList<Address> parse(Response<JsonObject> response) {
        ArrayList<Address> result = new ArrayList<>();
        if (response == null || !response.isSuccessful() || response.body() == null) {
            return result;
        }
        // getObject returns empty objects for missing levels, so an unexpected body simply
        // produces no members and an empty list.
        JsonObject collection = AddressJson.getObject(AddressJson.getObject(response.body(), "response"), "GeoObjectCollection");
        for (JsonElement member : AddressJson.getArray(collection, "featureMember")) {
            JsonObject object = AddressJson.getObject(member.getAsJsonObject(), "GeoObject");
            JsonObject meta = AddressJson.getObject(AddressJson.getObject(object, "metaDataProperty"), "GeocoderMetaData");
            JsonObject address = AddressJson.getObject(meta, "Address");

            String city = null;
            // When several components are localities, the last one becomes the city.
            for (JsonElement component : AddressJson.getArray(address, "Components")) {
                if ("locality".equals(AddressJson.getString(component.getAsJsonObject(), "kind"))) {
                    city = AddressJson.getString(component.getAsJsonObject(), "name");
                }
            }
            String fullAddress = AddressJson.getString(address, "formatted");
            // Without a formatted address the plain text is used; if both are missing, Address
            // builds the full address from the city and the title.
            if (fullAddress == null) {
                fullAddress = AddressJson.getString(meta, "text");
            }

            // A missing position leaves (0, 0), which Address reads as no coordinates, so the
            // result is not recognized.
            double latitude = 0;
            double longitude = 0;
            String pos = AddressJson.getString(AddressJson.getObject(object, "Point"), "pos");
            if (pos != null) {
                // The geocoder writes longitude first, e.g. "37.62 55.75" gives longitude 37.62
                // and latitude 55.75.
                String[] lonLat = pos.trim().split("\\s+");
                longitude = Double.parseDouble(lonLat[0]);
                latitude = Double.parseDouble(lonLat[1]);
            }

            String title = AddressJson.getString(object, "name");
            String subtitle = AddressJson.getString(object, "description");
            String kind = AddressJson.getString(meta, "kind");
            String category = stationCategory(kind);
            // Transport kinds are checked before toKind, so they always become GeocodeStation
            // results of kind POINT.
            if (category != null) {
                result.add(new GeocodeStation(SearchService.SearchSource.YANDEX, title, subtitle, city,
                        fullAddress, latitude, longitude, category));
            } else {
                result.add(new Address(SearchService.SearchSource.YANDEX, toKind(kind), title, subtitle, city,
                        fullAddress, latitude, longitude));
            }
        }
        return result;
    }

    private static Address.AddressKind toKind(String kind) {
        if ("house".equals(kind)) {
            return Address.AddressKind.HOUSE;
        }
        if ("street".equals(kind)) {
            return Address.AddressKind.STREET;
        }
        // A missing kind gives null; any unknown kind is treated as a point.
        return kind != null ? Address.AddressKind.POINT : null;
    }

    /**
     * Stops and stations rank below other places of the same name.
     */
    private static String stationCategory(String kind) {
        // Railway stations and plain stations share one category; metro and airport get
        // "transport/metro" and "transport/airport".
        if ("railway_station".equals(kind) || "station".equals(kind)) {
            return "transport/station/search";
        }
        if ("metro".equals(kind) || "airport".equals(kind)) {
            return "transport/" + kind;
        }
        return null;
    }
}
