package ru.zenrenix.taxophone.provider.address3.source.language;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Maps the app language to the "lang" value of the geocoder: "ru" gives "ru_RU", "en" gives
 * "en_US". A value that already has a region ("uk_UA") is passed on; no language gives "ru_RU".
 */
public class LocaleMapper {

    public static String toApiLanguage(String language) {
        if (TextUtils.isEmpty(language)) {
            return "ru_RU";
        }
        String code = language.replace('-', '_');
        if (code.contains("_")) {
            return code;
        }
        switch (code.toLowerCase(Locale.US)) {
            case "ru":
                return "ru_RU";
            case "uk":
                return "uk_UA";
            case "be":
                return "be_BY";
            case "tr":
                return "tr_TR";
            default:
                return "en_US";
        }
    }
}
