/*
 * Base for order addresses. getText gives the street text, and getAddress gives an extra part (the
 * city in AddressDraft).
 */
package ru.zenrenix.taxophone.provider.order.model.address;

import ru.zenrenix.taxophone.utils.AddressCoords;
import ru.zenrenix.taxophone.utils.AddressLatLon;

public abstract class BaseAddress implements AddressLatLon, AddressCoords {

    @Override
    public abstract String getText();

    public abstract String getAddress();

    public abstract void setLatitude(double latitude);

    public abstract void setLongitude(double longitude);

}
