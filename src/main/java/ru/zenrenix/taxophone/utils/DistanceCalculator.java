package ru.zenrenix.taxophone.utils;

import android.animation.TypeEvaluator;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import ru.zenrenix.taxophone.provider.location.LocationPreferences;
import ru.zenrenix.taxophone.provider.map.MapSettings;

/**
 * Client location and the course of a car moving between two points.
 */
public class DistanceCalculator {

    /**
     * The last stored device location; without one the map start point when asked for, else null.
     */
    public static Location getLocation(boolean useMapCenter) {
        Location location = LocationPreferences.getInstance().getLocation();
        if (location == null && useMapCenter) {
            location = new Location("");
            location.setLatitude(MapSettings.getInstance().getMapLatitude());
            location.setLongitude(MapSettings.getInstance().getMapLongitude());
        }
        return location;
    }

    /**
     * The initial course from one point to the other, in degrees clockwise from north (0 to 360).
     */
    public float calculateBearing(LatLng from, LatLng to) {
        float[] results = new float[2];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return (results[1] + 360f) % 360f;
    }

    public float getBearing(LatLng from, LatLng to) {
        return calculateBearing(from, to);
    }

    /**
     * Moves a point along the straight line between two positions.
     */
    public static class LatLngEvaluator implements TypeEvaluator<LatLng> {
        @Override
        public LatLng evaluate(float fraction, LatLng start, LatLng end) {
            return new LatLng(start.latitude + (end.latitude - start.latitude) * fraction,
                    start.longitude + (end.longitude - start.longitude) * fraction);
        }
    }
}
