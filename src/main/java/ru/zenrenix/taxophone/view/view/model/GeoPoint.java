/*
 * Holds a latitude and longitude in degrees and converts them to the Google Maps, osmdroid and
 * Yandex MapKit point types, so one value can feed any of those maps. Each converter builds a new
 * object on every call and checks nothing. isValid is the only guard, and callers decide when to
 * apply it.
 */
package ru.zenrenix.taxophone.view.view.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import ru.zenrenix.taxophone.utils.AddressLatLon;

/**
 * A map point independent of the map provider. A new point without arguments is (0, 0), which
 * isValid treats as no point.
 */
public class GeoPoint {
    private double latitude;
    private double longitude;

    public GeoPoint() {
    }

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Copies only the two coordinates; altitude, accuracy and time are dropped.
     */
    public GeoPoint(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public GeoPoint(AddressLatLon address) {
        this(address.getLatitude(), address.getLongitude());
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * In range and not exactly (0, 0).
     */
    public boolean isValid() {
        // For example, (0, 5) is valid, while (0, 0) and (91, 10) are not.
        return (latitude != 0 || longitude != 0)
                && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    public org.osmdroid.util.GeoPoint toOsmPoint() {
        return new org.osmdroid.util.GeoPoint(latitude, longitude);
    }

    public com.yandex.mapkit.geometry.Point toYandexPoint() {
        return new com.yandex.mapkit.geometry.Point(latitude, longitude);
    }
}
