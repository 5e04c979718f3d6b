package ru.zenrenix.taxophone.utils;

/**
 * A point with coordinates. Exactly (0, 0) is treated as "no coordinates" by the implementers.
 */
public interface AddressLatLon {

    double getLatitude();

    double getLongitude();

    boolean hasCoordinates();

    /**
     * An address counts as recognized when it is tied to a point on the map.
     */
    default boolean isRecognized() {
        return hasCoordinates();
    }
}
