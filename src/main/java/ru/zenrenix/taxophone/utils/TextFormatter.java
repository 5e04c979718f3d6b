package ru.zenrenix.taxophone.utils;

import android.location.Location;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order.settings.OrderSettings;

/**
 * Texts of distances, ratings and car descriptions. Distances are kilometres everywhere except in
 * the text shown, which may be in meters, or in miles (feet below 0.1 mile).
 */
public class TextFormatter {
    private static final double MILES_PER_KM = 0.621371;
    private static final double FEET_PER_MILE = 5280;
    private static final Pattern NUMBER = Pattern.compile("\\d+(?:[.,]\\d+)?");

    private static String getString(int res) {
        return TaxophoneApplication.getInstance().getString(res);
    }

    /**
     * "" for no distance (0 or less). In miles with "use_miles_and_feet", else in meters when
     * "distance_format" is "m", else in kilometres.
     */
    public static String formatDistance(double km) {
        if (km <= 0) {
            return "";
        }
        if (OrderSettings.isUseMilesAndFeet()) {
            double miles = km * MILES_PER_KM;
            if (miles < 0.1) {
                return Math.round(miles * FEET_PER_MILE) + " " + getString(R.string.distance_unit_feet);
            }
            return String.format(Locale.getDefault(), "%.1f", miles) + " " + getString(R.string.distance_unit_miles);
        }
        if ("m".equals(OrderSettings.getDistanceFormat())) {
            return Math.round(km * 1000) + " " + getString(R.string.distance_unit_meters);
        }
        return String.format(Locale.getDefault(), "%.1f", km) + " " + getString(R.string.distance_unit_km);
    }

    /**
     * Kilometres of a distance text made by formatDistance; 0 for a text without a number.
     */
    public static double convertDistance(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        Matcher matcher = NUMBER.matcher(text);
        if (!matcher.find()) {
            return 0;
        }
        double value = Double.parseDouble(matcher.group().replace(',', '.'));
        String unit = text.substring(matcher.end()).trim();
        if (unit.equals(getString(R.string.distance_unit_feet))) {
            return value / FEET_PER_MILE / MILES_PER_KM;
        }
        if (unit.equals(getString(R.string.distance_unit_miles))) {
            return value / MILES_PER_KM;
        }
        if (unit.equals(getString(R.string.distance_unit_meters))) {
            return value / 1000;
        }
        return value;
    }

    public static double parseDistance(String text) {
        return convertDistance(text);
    }

    /**
     * Kilometres of a distance in meters.
     */
    public static double convertDistance(double meters) {
        return meters / 1000.0;
    }

    public static double toKilometers(double meters) {
        return convertDistance(meters);
    }

    /**
     * Kilometres between two points.
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0] / 1000.0;
    }

    /**
     * Drops missing parts ("null"), collapses spaces and capitalises the first letter: "null  red
     * Kia" gives "Red Kia".
     */
    public static String formatText(String text) {
        if (text == null) {
            return "";
        }
        String result = text.replaceAll("(^|\\s)null(?=\\s|$)", " ").replaceAll("\\s+", " ").trim();
        return result.isEmpty() ? result : result.substring(0, 1).toUpperCase() + result.substring(1);
    }

    public static String formatRating(double rating) {
        return String.format(Locale.getDefault(), "%.1f", rating);
    }
}
