// Stand-in for the taxi service's backend (and geocoders), written from the app's callers: the city's streets and houses, and the geocoder APIs.
package ru.zenrenix.taxophone.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static ru.zenrenix.taxophone.stub.BackendStub.obj;

final class CityMap {
    private static final Set<String> STREET_WORDS = new HashSet<>(Arrays.asList("улица", "ул", "проспект", "пр", "пр-т", "просп",
            "переулок", "пер", "площадь", "пл", "бульвар", "б-р", "шоссе", "ш", "д", "дом", "г", "город", "россия"));

    static final class Hit {
        final String kind, street, house;
        final double lat, lon;
        double meters;

        Hit(String kind, String street, String house, double lat, double lon) {
            this.kind = kind;
            this.street = street;
            this.house = house;
            this.lat = lat;
            this.lon = lon;
        }

        String shortText() {
            return street == null ? "" : house == null ? street : street + ", " + house;
        }
    }

    final String id, name, country, province, zoneName;
    final double lat, lon, radius;
    final int utcOffset;
    private final List<String> streets = new ArrayList<>();
    private final List<List<Hit>> houses = new ArrayList<>();

    CityMap(JsonObject c) {
        id = c.get("id").getAsString();
        name = c.get("name").getAsString();
        country = c.get("country").getAsString();
        province = c.get("province").getAsString();
        zoneName = c.get("timezone").getAsString();
        utcOffset = c.get("utc_offset").getAsInt();
        lat = c.get("lat").getAsDouble();
        lon = c.get("lon").getAsDouble();
        radius = c.get("radius").getAsDouble();
        for (JsonElement s : c.getAsJsonArray("streets")) {
            String street = s.getAsJsonObject().get("name").getAsString();
            List<Hit> list = new ArrayList<>();
            for (JsonElement h : s.getAsJsonObject().getAsJsonArray("houses")) {
                JsonArray a = h.getAsJsonArray();
                list.add(new Hit("house", street, a.get(0).getAsString(), a.get(1).getAsDouble(), a.get(2).getAsDouble()));
            }
            streets.add(street);
            houses.add(list);
        }
    }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private Hit streetHit(int i) {
        List<Hit> h = houses.get(i);
        Hit mid = h.get(h.size() / 2);
        return new Hit("street", streets.get(i), null, mid.lat, mid.lon);
    }

    /** Distance from a point to a street, taken as the line through its houses in the listed order. */
    private double streetMeters(int i, double la, double lo) {
        List<Hit> h = houses.get(i);
        double best = Double.MAX_VALUE;
        for (int k = 0; k < h.size(); k++) {
            Hit a = h.get(k), b = h.get(Math.min(k + 1, h.size() - 1));
            double kx = Math.cos(Math.toRadians(la));
            double ax = (a.lon - lo) * kx, ay = a.lat - la, bx = (b.lon - lo) * kx, by = b.lat - la;
            double dx = bx - ax, dy = by - ay, len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
            double px = ax + t * dx, py = ay + t * dy;
            best = Math.min(best, Math.sqrt(px * px + py * py) * 111195);
        }
        return best;
    }

    private static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).replace('ё', 'е').split("[\\s,.;:()\"«»/]+")) {
            if (!w.isEmpty() && !STREET_WORDS.contains(w)) out.add(w);
        }
        return out;
    }

    /** Text search: every word must start a word of the street name; a word with digits is the house number. */
    List<Hit> search(String text, int max) {
        List<Hit> out = new ArrayList<>();
        if (text == null) return out;
        List<String> query = words(text);
        query.removeAll(words(name));
        String house = null;
        for (String w : query) {
            if (w.matches(".*\\d.*")) {
                house = w;
                break;
            }
        }
        query.remove(house);
        if (query.isEmpty()) return out;
        List<Hit> exact = new ArrayList<>(), partial = new ArrayList<>();
        for (int i = 0; i < streets.size(); i++) {
            List<String> streetWords = words(streets.get(i));
            boolean match = query.stream().allMatch(q -> streetWords.stream().anyMatch(s -> s.startsWith(q)));
            if (!match) continue;
            if (house == null) exact.add(streetHit(i));
            for (Hit h : houses.get(i)) {
                String number = h.house.toLowerCase(Locale.ROOT);
                if (house == null || number.equals(house)) (house == null ? partial : exact).add(h);
                else if (number.startsWith(house)) partial.add(h);
            }
        }
        exact.addAll(partial);
        return exact.subList(0, Math.min(max, exact.size()));
    }

    /** Houses within the radius, nearest first, then (when wanted) the streets within the radius. */
    List<Hit> near(double la, double lo, double radius, int max, boolean wantHouses, boolean wantStreets) {
        List<Hit> out = new ArrayList<>();
        for (int i = 0; i < streets.size(); i++) {
            if (wantHouses) {
                for (Hit h : houses.get(i)) {
                    h.meters = meters(la, lo, h.lat, h.lon);
                    if (h.meters <= radius) out.add(h);
                }
            }
            if (wantStreets) {
                Hit s = streetHit(i);
                s.meters = streetMeters(i, la, lo);
                if (s.meters <= radius) out.add(s);
            }
        }
        out.sort(Comparator.comparing((Hit h) -> h.house == null).thenComparingDouble(h -> h.meters));
        return out.subList(0, Math.min(max, out.size()));
    }

    /** Coordinates for a free-text address of this city, or null. */
    Hit geocode(String text) {
        List<Hit> hits = search(text, 1);
        return hits.isEmpty() ? null : hits.get(0);
    }

    JsonArray addressList(List<Hit> hits) {
        JsonArray a = new JsonArray();
        for (Hit h : hits) {
            a.add(obj("kind", h.kind, "city", name, "street", h.street, "house", h.house, "lat", h.lat, "lon", h.lon, "address", h.shortText(),
                    "full_address", name + ", " + h.shortText()));
        }
        return a;
    }

    /**
     * The geoservice: /timezone?lat&lon; /address?lat&lon&lang (the app sends the radius in meters as lang), nearest first;
     * /search?lat&lon with the app's fields: street = the phrase, house = the city, crossing = the allowed cities,
     * crossing_distance = the result limit, meters_per_pixel = the radius in meters.
     */
    BackendStub.Reply geoservice(BackendStub.Req r) {
        double la = r.d(Double.NaN, "lat"), lo = r.d(Double.NaN, "lon");
        if (Double.isNaN(la) || Double.isNaN(lo)) return new BackendStub.Reply(400, obj("error", "lat and lon are required"));
        List<Hit> hits = new ArrayList<>();
        switch (r.endpoint) {
            case "timezone" -> {
                return new BackendStub.Reply(200, obj("timezone", zoneName, "utc_offset", utcOffset));
            }
            case "address" -> hits = near(la, lo, r.d(300, "lang"), 20, true, true);
            case "search" -> {
                String phrase = r.s("street"), inCity = r.s("house"), allowed = r.s("crossing");
                double radius = r.d(0, "meters_per_pixel");
                boolean cityOk = (inCity == null || inCity.isBlank() || inCity.trim().equalsIgnoreCase(name))
                        && (allowed == null || allowed.isBlank() || Arrays.stream(allowed.split(",")).anyMatch(c -> c.trim().equalsIgnoreCase(name)));
                if (cityOk) {
                    for (Hit h : search(phrase, Integer.MAX_VALUE)) {
                        h.meters = meters(la, lo, h.lat, h.lon);
                        if (radius <= 0 || h.meters <= radius) hits.add(h);
                    }
                }
                hits = hits.subList(0, Math.min(hits.size(), (int) r.d(20, "crossing_distance")));
            }
            default -> {
                return new BackendStub.Reply(404, obj("error", "unknown endpoint " + r.endpoint));
            }
        }
        return new BackendStub.Reply(200, obj("addresses", addressList(hits)));
    }

    private static double[] point(String text) {
        String[] p = text == null ? new String[0] : text.trim().split("[,\\s]+");
        try {
            return p.length == 2 ? new double[]{Double.parseDouble(p[0]), Double.parseDouble(p[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The Yandex geocoder HTTP API as the app asks it: geocode=text, or lat and lon with kind and results. */
    BackendStub.Reply yandex(BackendStub.Req r) {
        // Any apikey the app sends is ignored here, and geocode is always searched as address
        // text. The public Yandex geocoder rejects a request without a valid apikey, and it reads
        // a reverse query from geocode given as "lon,lat" rather than from separate lat and lon
        // parameters.
        String geocode = r.s("geocode"), kind = r.s("kind");
        int results = (int) r.d(10, "results");
        double la = r.d(Double.NaN, "lat"), lo = r.d(Double.NaN, "lon");
        List<Hit> hits = new ArrayList<>();
        if (!Double.isNaN(la) && !Double.isNaN(lo)) {
            if (kind == null || kind.equals("house")) hits.addAll(near(la, lo, 300, results, true, false));
            if (kind == null || kind.equals("street")) hits.addAll(near(la, lo, 500, 1, false, true));
            if ((kind == null || kind.equals("locality")) && meters(la, lo, lat, lon) < 20000) hits.add(new Hit("locality", null, null, lat, lon));
        } else if (geocode != null && !geocode.isBlank()) {
            hits.addAll(search(geocode, results));
        } else {
            return new BackendStub.Reply(400, obj("statusCode", 400, "error", "Bad Request", "message", "Parameter 'geocode' is missing"));
        }
        JsonArray members = new JsonArray();
        hits.stream().limit(results).forEach(h -> members.add(obj("GeoObject", yandexObject(h))));
        // The collection here holds only featureMember. The public Yandex response also carries
        // metaDataProperty.GeocoderResponseMetaData with the request, the found count and the
        // results count, which this stub never sends.
        return new BackendStub.Reply(200, obj("response", obj("GeoObjectCollection", obj("featureMember", members))));
    }

    private JsonObject yandexObject(Hit h) {
        JsonArray components = new JsonArray();
        String[][] parts = {{"country", country}, {"province", province}, {"locality", name}, {"street", h.street}, {"house", h.house}};
        StringBuilder text = new StringBuilder();
        for (String[] part : parts) {
            if (part[1] == null) continue;
            components.add(obj("kind", part[0], "name", part[1]));
            text.append(text.length() == 0 ? "" : ", ").append(part[1]);
        }
        JsonObject meta = obj("text", text, "kind", h.kind, "Address", obj("formatted", text, "Components", components));
        return obj("metaDataProperty", obj("GeocoderMetaData", meta), "name", h.street == null ? name : h.shortText(),
                "description", h.street == null ? province + ", " + country : name + ", " + country,
                "Point", obj("pos", String.format(Locale.US, "%.6f %.6f", h.lon, h.lat)));
    }

    /** The 2GIS catalogue API 3.0: q= text search, or point= with radius= around a point; type= filter. */
    BackendStub.Reply twogis(BackendStub.Req r) {
        // Any key parameter is ignored, so every request is answered. The public 2GIS catalogue
        // API refuses requests that lack a valid key.
        int size = (int) r.d(10, "page_size");
        String q = r.s("q"), types = r.s("type");
        double[] p = point(r.s("point"));
        List<Hit> hits = new ArrayList<>();
        if (q != null && !q.isBlank()) {
            hits = search(q, size);
        } else if (p != null) {
            // The app writes the point as "lat,lon".
            hits = near(p[0], p[1], r.d(250, "radius"), size, true, true);
        }
        JsonArray items = new JsonArray();
        for (Hit h : hits) {
            String type = h.kind.equals("house") ? "building" : "street";
            if (types != null && !Arrays.asList(types.split(",")).contains(type)) continue;
            JsonArray adm = new JsonArray();
            adm.add(obj("type", "city", "name", name));
            items.add(obj("id", Integer.toUnsignedString((h.street + "|" + h.house).hashCode()), "type", type, "name", h.shortText(),
                    "address_name", h.shortText(), "full_name", name + ", " + h.shortText(), "point", obj("lat", h.lat, "lon", h.lon), "adm_div", adm));
        }
        if (items.size() == 0) {
            return new BackendStub.Reply(200, obj("meta", obj("api_version", "3.0", "code", 404,
                    "error", obj("type", "itemNotFound", "message", "Results not found"))));
        }
        return new BackendStub.Reply(200, obj("meta", obj("api_version", "3.0", "code", 200), "result", obj("total", items.size(), "items", items)));
    }
}
