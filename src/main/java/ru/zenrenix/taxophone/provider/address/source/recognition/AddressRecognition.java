package ru.zenrenix.taxophone.provider.address.source.recognition;

import android.text.TextUtils;

import java.util.ArrayList;

import ru.zenrenix.taxophone.api.yandex.YandexApi;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.GeoLocation;
import ru.zenrenix.taxophone.provider.address3.AddressSearchRepository;

/**
 * The house at a point, from the Yandex geocoder. Blocks; call it off the main thread.
 */
public class AddressRecognition {

    /**
     * The geocoder is asked only with an API key and a real point (not 0, 0).
     */
    public static boolean isAvailable(GeoLocation location) {
        return location != null
                && (location.getLatitude() != 0 || location.getLongitude() != 0)
                && !TextUtils.isEmpty(AddressSearchRepository.getInstance().getYandexApiKey());
    }

    public static ArrayList<Address> fetch(GeoLocation location) {
        return TextSearch.parse(YandexApi.getInstance().reverseGeocode(
                String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), "house"));
    }
}
