package ru.zenrenix.taxophone.provider.address.source.lookup;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.GeoLocation;

/**
 * Streets and houses of the address data shipped with the app that lie within the radius
 * (meters) of a point.
 */
public class AddressLookup {

    public static ArrayList<Address> lookup(GeoLocation location, double radius, Context context) {
        ArrayList<Address> result = new ArrayList<>();
        float[] distance = new float[1];
        for (String[] row : LocalAddresses.getRows(context)) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    LocalAddresses.getLatitude(row), LocalAddresses.getLongitude(row), distance);
            if (distance[0] <= radius) {
                result.add(LocalAddresses.toAddress(row));
            }
        }
        return result;
    }
}
