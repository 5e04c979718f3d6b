/*
 * Configures the client map. Dragging the map selects no address, and markers show the departure
 * address together with the available crews. Coordinate correction is on, and the starting
 * position comes from the current order data.
 */
package ru.zenrenix.taxophone.view.view.map.controller;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.view.view.model.AddressType;
import ru.zenrenix.taxophone.view.view.model.GeoPoint;
import ru.zenrenix.taxophone.view.view.model.MarkerType;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

public class ClientMapController extends BaseMapController {
    /**
     * Priority: departure address with coordinates, then the current order's crew with
     * coordinates, then the latitude and longitude from MapSettings. For example, if there is no
     * departure address and the order's crew reports coordinates, the map starts at that crew.
     */
    private GeoPoint getInitialPosition() {
        GeoPoint result;

        AddressDraft departureAddress = OrderRepository.getInstance().getDepartureAddress();
        Order currentOrder = OrderRepository.getInstance().getCurrentOrder();
        // Адрес подачи, если у него есть координаты
        if (departureAddress != null && departureAddress.hasCoordinates()) {
            result = new GeoPoint(departureAddress);
        }
        // Иначе координаты экипажа текущего заказа
        else if (currentOrder != null && (currentOrder.getCrew() != null && currentOrder.getCrew().hasCoordinates())) {
            Crew crew = currentOrder.getCrew();
            if (crew != null) {
                result = new GeoPoint(crew);
            } else {
                List<Crew> crewList = CrewManager.getInstance().getCrews();

                if (crewList != null && crewList.size() > 0 && crewList.get(0).hasCoordinates()) {
                    result = new GeoPoint(crewList.get(0));
                } else if (departureAddress != null && departureAddress.hasCoordinates()) {
                    result = new GeoPoint(departureAddress);
                } else {
                    result = null;
                }
            }
        }
        // Иначе начальная позиция из настроек карты
        else {
            // The settings default is also used when there is neither an order nor an address.
            MapSettings mapSettings = MapSettings.getInstance();
            result = new GeoPoint(mapSettings.getLatitude(), mapSettings.getLongitude());
        }

        return result;
    }

    @Override
    protected void configureMap(MapViewBase.MapListener listener) {
        // Provider NONE leaves mapView null, so there is nothing to configure.
        if (mapView == null) {
            return;
        }

        mapView.setListener(listener);
        mapView.setShouldUseCoordinatesCorrection(true);
        // AddressType.NONE means moving the map picks no address, unlike the departure map, which
        // uses DEPARTURE.
        mapView.setAddressTypeToSelectByMoving(AddressType.NONE);
        mapView.setShouldShowMarkers(true);
        mapView.setMarkersDisplayingType(MarkerType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
        // The position is computed from repository state at the moment of configuration, not
        // updated later.
        mapView.setMapInitialPosition(getInitialPosition());
    }
}
