package ru.zenrenix.taxophone.provider.address.model;

import ru.zenrenix.taxophone.provider.address.source.SearchService;

/**
 * A search result that is a named place (a stop, a station, a firm) with the category the source
 * gave it, e.g. "transport/station/search".
 */
public class GeocodeStation extends Address {
    private final String category;

    public GeocodeStation(SearchService.SearchSource source, String title, String subtitle, String city,
                          String fullAddress, double latitude, double longitude, String category) {
        super(source, AddressKind.POINT, title, subtitle, city, fullAddress, latitude, longitude);
        this.category = category;
    }

    public String getCategory() {
        return category != null ? category : "";
    }
}
