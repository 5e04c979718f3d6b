/*
 * Configures the map for picking a departure address. Moving the map selects a DEPARTURE address,
 * and both coordinate correction and geocoding are turned on.
 */
package ru.zenrenix.taxophone.view.view.map.controller;

import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.view.view.model.AddressType;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

public class DepartureMapController extends BaseMapController {
    @Override
    protected void configureMap(MapViewBase.MapListener listener) {
        // Provider NONE leaves mapView null, so configuration is skipped.
        if (mapView == null) {
            return;
        }

        mapView.setListener(listener);
        mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setShouldUseGeocoding(true);

        // The MapSettings start position is applied only when AppSettings has no saved position;
        // otherwise no initial position is set here.
        if (!AppSettings.getInstance().hasSavedPosition()) {
            mapView.setMapInitialPosition(MapSettings.getInstance().getInitialPosition());
        }
    }
}
