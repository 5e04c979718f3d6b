/*
 * An immutable point, the centre of an address lookup, built either from raw latitude and
 * longitude in degrees or from a map GeoPoint.
 */
package ru.zenrenix.taxophone.provider.address.model;

import ru.zenrenix.taxophone.view.view.model.GeoPoint;

/**
 * The point around which addresses are looked up.
 */
public class GeoLocation {
    private final double latitude;
    private final double longitude;

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Copies both coordinates out of the point once, so later changes to the GeoPoint do not move
     * this location.
     */
    public GeoLocation(GeoPoint point) {
        this(point.getLatitude(), point.getLongitude());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
