/*
 * Bundles what a map view needs to draw one marker: an id, a position, a layout resource, the icon
 * views to place inside that layout, and a queue of route points with the point currently reached.
 * The private constructor builds a pin with one centred ImageView created from the application
 * context. Crew markers start from the empty constructor and are filled in by setters. Several
 * getter and setter pairs read or write the same field under two names. The marker size is looked
 * up on every call in the crew groups held by OrderProvider, keyed by the crew group id.
 */
package ru.zenrenix.taxophone.view.view.model;

import android.location.Location;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew.model.RoutePoint;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewGroupList;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.order.model.address.BaseAddress;
import ru.zenrenix.taxophone.utils.DrawableLoader;

/**
 * One marker on the map: a crew car with the route it moves along, or an address or location pin.
 * Crews have positive ids; the departure pin is -101, the arrival pin -100 and the location pin -1.
 */
public class MapMarker {
    public static final int DEPARTURE_ID = -101;
    public static final int ARRIVAL_ID = -100;
    public static final int LOCATION_ID = -1;

    /**
     * Boxed, so a marker from the empty constructor has a null id until setCrewId is called; pins
     * get one of the negative constants.
     */
    private Integer crewId;
    /**
     * Zero until setCrewGroupId is called.
     */
    private int crewGroupId;
    private LatLng position;
    private int layoutId;
    /**
     * Starts empty, so a marker built without icons returns an empty list instead of null.
     */
    private List<ImageView> icons = new ArrayList<>();
    /**
     * FIFO queue of route points; a LinkedList allows peeking at and removing the head.
     */
    private Queue<RoutePoint> routePoints = new LinkedList<>();
    private RoutePoint currentPoint;

    public MapMarker() {
    }

    public MapMarker(Location location) {
        this(LOCATION_ID, location.getLatitude(), location.getLongitude(), R.drawable.icon_pointer_active);
    }

    public MapMarker(BaseAddress address, boolean isDeparture) {
        this(isDeparture ? DEPARTURE_ID : ARRIVAL_ID, address.getLatitude(), address.getLongitude(),
                isDeparture ? R.drawable.ic_departure_for_pin : R.drawable.ic_arrival_for_pin);
    }

    private MapMarker(int id, double latitude, double longitude, int iconRes) {
        crewId = id;
        position = new LatLng(latitude, longitude);
        // Pins reuse the available-crew marker layout and place their single icon inside it.
        layoutId = R.layout.layout_available_crew_marker_view;
        // Built from the application context because the constructor receives no other context.
        ImageView icon = new ImageView(TaxophoneApplication.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Centre gravity keeps the icon in the middle of the marker layout.
        params.gravity = Gravity.CENTER;
        icon.setLayoutParams(params);
        icon.setImageDrawable(DrawableLoader.getDrawable(iconRes));
        icons.add(icon);
    }

    public Integer getId() {
        return crewId;
    }

    public Integer getCrewId() {
        return crewId;
    }

    /**
     * Takes an int, which autoboxes into the Integer field.
     */
    public void setCrewId(int crewId) {
        this.crewId = crewId;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    /**
     * Markers are told apart by their id.
     */
    public Object getData() {
        return crewId;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public int getLayoutResource() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public List<ImageView> getImageDrawable() {
        return icons;
    }

    public void setIcons(List<ImageView> icons) {
        // Stores the given list reference without copying it.
        this.icons = icons;
    }

    public Queue<RoutePoint> getRoutePoints() {
        return routePoints;
    }

    public Queue<RoutePoint> getRoute() {
        return routePoints;
    }

    /**
     * A null route becomes an empty one, so the map views can always peek at it.
     */
    public void setRoutePoints(Queue<RoutePoint> routePoints) {
        this.routePoints = routePoints != null ? routePoints : new LinkedList<>();
    }

    public void setRoute(Queue<RoutePoint> route) {
        setRoutePoints(route);
    }

    public RoutePoint getCurrentPoint() {
        return currentPoint;
    }

    public RoutePoint getCurrentRoutePoint() {
        return currentPoint;
    }

    public void setCurrentPoint(RoutePoint currentPoint) {
        this.currentPoint = currentPoint;
    }

    public void setCurrentRoutePoint(RoutePoint currentPoint) {
        this.currentPoint = currentPoint;
    }

    /**
     * The marker size of the crew's own group when it is known, otherwise the given size.
     */
    public int resolveMarkerSize(int defaultSize) {
        CrewGroupList groups = OrderProvider.getInstance().getCrewGroupList();
        // Without a loaded group list, or without crew types in it, every marker uses the caller's
        // size.
        if (groups == null || groups.getCrewTypes() == null) return defaultSize;

        for (CrewType crewType : groups.getCrewTypes()) {
            // The first matching type wins. For example, group id 3 with crew types of ids 1 and 3
            // returns the second type's marker size.
            if (crewType.getId() == crewGroupId) {
                return crewType.getMarkerSize();
            }
        }
        // Also reached when the group id was never set and is still 0 but no crew type has id 0.
        return defaultSize;
    }

    public int getIconType(int defaultSize) {
        // Same result as resolveMarkerSize.
        return resolveMarkerSize(defaultSize);
    }

    public int getCrewType(int defaultSize) {
        // Same result as resolveMarkerSize.
        return resolveMarkerSize(defaultSize);
    }
}
