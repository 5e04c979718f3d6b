package ru.zenrenix.taxophone.utils.geo;

/**
 * Converts north-south distances on the ground into degrees of latitude.
 */
public class PixelOffsetCalculator {

    /**
     * Degrees of latitude spanned by the given meters at the given latitude. One degree is about
     * 110.6 km at the equator and 111.7 km at the poles.
     */
    public static double pixelsToLatitudeDelta(int meters, double latitude) {
        double phi = Math.toRadians(latitude);
        double metersPerDegree = 111132.92 - 559.82 * Math.cos(2 * phi) + 1.175 * Math.cos(4 * phi);
        return meters / metersPerDegree;
    }
}
