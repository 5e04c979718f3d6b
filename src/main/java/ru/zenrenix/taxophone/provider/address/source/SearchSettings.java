/*
 * Exposes address search and geocoding settings as static getters, each reading one key from
 * ConfigRepository on every call, with no caching here. Getters without public can be used only
 * inside this package; AddressSearchRepository, which lives in another package, reads only the
 * public ones.
 */
package ru.zenrenix.taxophone.provider.address.source;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.config.ConfigRepository;

public class SearchSettings {

    // настройки геокодирования
    public static String getMapLatitude() {
        // Map latitude and longitude are kept as strings; AddressSearchRepository.getMapLonLat
        // joins them with longitude first.
        return ConfigRepository.getInstance().getString("map_latitude");
    }

    public static String getMapLongitude() {
        return ConfigRepository.getInstance().getString("map_longitude");
    }

    /**
     * AddressSearchRepository.getLonLatOffsetString joins the two offsets with longitude first.
     */
    public static double getYandexSearchLatOffset() {
        return ConfigRepository.getInstance().getDouble("yandex_search_lat_offset");
    }

    public static double getYandexSearchLonOffset() {
        return ConfigRepository.getInstance().getDouble("yandex_search_lon_offset");
    }

    public static String getYandexSearchApiKey() {
        return ConfigRepository.getInstance().getString("yandex_search_api_key");
    }


    static String getTwogisSearchApiKey() {
        return ConfigRepository.getInstance().getString("twogis_search_api_key");
    }

    public static boolean isTwogisShowRegion() {
        return ConfigRepository.getInstance().getBoolean("twogis_show_region");
    }

    static int getTwogisRegionId() {
        return ConfigRepository.getInstance().getInt("twogis_region_id");
    }

    public static String getTwogisRegionName() {
        return ConfigRepository.getInstance().getString("twogis_region_name");
    }

    static int getGeocodingSource() {
        return ConfigRepository.getInstance().getInt("geocoding_source");
    }

    static boolean isFilterAddressesBySelectedCity() {
        return ConfigRepository.getInstance().getBoolean("filter_addresses_by_selected_city");
    }

    /**
     * AddressParser.findCityName sorts this list in place and consults it only when no repository
     * city matched.
     */
    static ArrayList<String> getPriorityCityList() {
        return ConfigRepository.getInstance().getStringList("priority_city_list");
    }

    static int getMaxSearchedItemsCount() {
        return ConfigRepository.getInstance().getInt("max_searched_items_count");
    }

    public static int getMinCharsForSearch() {
        return ConfigRepository.getInstance().getInt("min_chars_for_search");
    }

    /**
     * AddressSearchRepository.isZenreNixSourceEnabled needs both this flag and a non-empty
     * tm_address.
     */
    public static boolean isGeocodingDirectToTm() {
        return ConfigRepository.getInstance().getBoolean("geocoding_direct_to_tm");
    }

    public static String getTmAddress() {
        return ConfigRepository.getInstance().getString("tm_address");
    }

    public static double getMinSearchingMeters() {
        return ConfigRepository.getInstance().getDouble("min_searching_meters");
    }

    static double getGeoserviceGeocodingRadius() {
        return ConfigRepository.getInstance().getDouble("geoservice_geocoding_radius");
    }

    public static boolean isSendGeocodingPreferredLanguage() {
        return ConfigRepository.getInstance().getBoolean("send_geocoding_preferred_language");
    }

}
