package ru.zenrenix.taxophone.utils.location;

import android.location.Location;

/**
 * Points between locations.
 */
public class LocationUtils {

    /**
     * The point halfway between two points (the mean of their coordinates).
     */
    public static Location interpolate(double lat1, double lon1, double lat2, double lon2) {
        Location location = new Location("");
        location.setLatitude((lat1 + lat2) / 2);
        location.setLongitude((lon1 + lon2) / 2);
        return location;
    }
}
