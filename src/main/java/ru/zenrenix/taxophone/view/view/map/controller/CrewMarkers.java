/*
 * Static helpers that turn Crew objects into MapMarker objects. Each marker gets the same layout,
 * the crew position and ids, and a list of ImageViews built by addMarkerIcons. List markers take
 * their size from the crew type selected in OrderProvider, passed through
 * marker.resolveMarkerSize. The single-crew marker takes the size of the crew type that matches
 * the current order's group. The variants differ in whether the route is attached and whether one
 * crew gets a selection background; getTimeComparator orders markers by the time of the next route
 * point.
 */
package ru.zenrenix.taxophone.view.view.map.controller;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.crew.model.RoutePoint;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewGroupList;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.view.model.MapMarker;

public class CrewMarkers {
    /**
     * 1 is the fallback size when no crew type is chosen.
     */
    public static int getMarkerSize() {
        CrewType screenCrewType = OrderProvider.getInstance().getCrewType();
        return screenCrewType != null ? screenCrewType.getMarkerSize() : 1;
    }

    /**
     * peek reads the next route point without removing it. An empty route counts as the current
     * time; for example, an empty route compared with a point one hour ago gives a positive
     * result, so the marker with the point sorts first.
     */
    private static int compareByTime(MapMarker first, MapMarker second) {
        RoutePoint nextPointOfFirstRoute = first.getRoute().peek();
        RoutePoint nextPointOfSecondRoute = second.getRoute().peek();
        Date firstRouteStartTime = nextPointOfFirstRoute != null ? nextPointOfFirstRoute.getTime() : new Date();
        Date secondRouteStartTime = nextPointOfSecondRoute != null ? nextPointOfSecondRoute.getTime() : new Date();
        return firstRouteStartTime.compareTo(secondRouteStartTime);
    }

    /**
     * WRAP_CONTENT with CENTER gravity puts every icon centered in the marker layout, so a
     * background and a crew image overlap around the same point.
     */
    private static FrameLayout.LayoutParams createIconLayoutParams(boolean isBackground) {
        final int iconWidth = FrameLayout.LayoutParams.WRAP_CONTENT;
        final int iconHeight = FrameLayout.LayoutParams.WRAP_CONTENT;

        FrameLayout.LayoutParams result = new FrameLayout.LayoutParams(iconWidth, iconHeight);
        result.gravity = Gravity.CENTER;

        return result;
    }

    /**
     * No route and no selection are set. crewList must be non-null, and an empty list gives an
     * empty result.
     */
    public static ArrayList<MapMarker> createMarkers(List<Crew> crewList) {
        ArrayList<MapMarker> result = new ArrayList<>();

        for (Crew crew : crewList) {
            MapMarker marker = new MapMarker();
            marker.setLayoutId(R.layout.layout_available_crew_marker_view);
            marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
            marker.setCrewId(crew.getId());
            marker.setCrewGroupId(crew.getCrewGroupId());
            addMarkerIcons(marker, marker.resolveMarkerSize(getMarkerSize()), false, DrawableLoader.getScale());
            result.add(marker);
        }

        return result;
    }

    public static ArrayList<MapMarker> createMarkersWithSelection(List<Crew> crewList, Crew selectedCrew) {
        ArrayList<MapMarker> result = new ArrayList<>();

        for (Crew crew : crewList) {
            MapMarker marker = new MapMarker();
            marker.setLayoutId(R.layout.layout_available_crew_marker_view);
            marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
            marker.setCrewId(crew.getId());
            marker.setCrewGroupId(crew.getCrewGroupId());

            // Selection matches by id, so every crew with the selected id gets the background; a
            // null selectedCrew selects none.
            boolean isSelected = selectedCrew != null && crew.getId() == selectedCrew.getId();
            addMarkerIcons(marker, marker.resolveMarkerSize(getMarkerSize()), isSelected, DrawableLoader.getScale());
            result.add(marker);
        }

        return result;
    }

    public static MapMarker createMarker(Crew crew) {
        // A null crew gives a null marker rather than an empty one.
        if (crew == null) return null;

        MapMarker marker = new MapMarker();
        marker.setLayoutId(R.layout.layout_available_crew_marker_view);
        marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
        marker.setCrewId(crew.getId());
        marker.setCrewGroupId(crew.getCrewGroupId());
        // The size comes straight from getSelectedMarkerSize, without resolveMarkerSize, so it
        // follows the current order's crew group.
        addMarkerIcons(marker, getSelectedMarkerSize(), false, DrawableLoader.getScale());
        marker.setRoute(crew.getRoute());

        return marker;
    }

    private static void addMarkerIcons(MapMarker marker, int size, boolean isSelected, float scale) {
        List<ImageView> icons = new ArrayList<>();

        // The selection background is added before the crew image, so it comes first in the icon
        // list.
        if (isSelected) {
            ImageView crewMarkerBackground = new ImageView(TaxophoneApplication.getContext());
            crewMarkerBackground.setLayoutParams(createIconLayoutParams(true));
            crewMarkerBackground.setAdjustViewBounds(true);
            crewMarkerBackground.setImageDrawable(DrawableLoader.loadDrawable(R.drawable.ic_selected_crew_background));
            icons.add(crewMarkerBackground);
        }

        // The bitmap for the size is scaled once by DrawableLoader's scale. ScaleType.CENTER then
        // draws it at that size without fitting it to the view.
        Bitmap markerImage = CrewType.loadMarkerBitmap(size);
        ImageView crewMarkerImage = new ImageView(TaxophoneApplication.getContext());
        crewMarkerImage.setLayoutParams(createIconLayoutParams(false));
        crewMarkerImage.setAdjustViewBounds(true);
        crewMarkerImage.setScaleType(ImageView.ScaleType.CENTER);
        crewMarkerImage.setImageBitmap(DrawableLoader.scaleBitmap(markerImage, scale));
        icons.add(crewMarkerImage);

        marker.setIcons(icons);
    }

    /**
     * Same as createMarkers, but the crew route is attached, which compareByTime needs through
     * getRoute.
     */
    public static ArrayList<MapMarker> createMarkersWithRotation(List<Crew> crewList) {
        ArrayList<MapMarker> result = new ArrayList<>();

        for (Crew crew : crewList) {
            MapMarker marker = new MapMarker();
            marker.setLayoutId(R.layout.layout_available_crew_marker_view);
            marker.setPosition(new LatLng(crew.getLatitude(), crew.getLongitude()));
            marker.setRoute(crew.getRoute());
            marker.setCrewId(crew.getId());
            marker.setCrewGroupId(crew.getCrewGroupId());
            addMarkerIcons(marker, marker.resolveMarkerSize(getMarkerSize()), false, DrawableLoader.getScale());
            result.add(marker);
        }

        return result;
    }

    public static Comparator<MapMarker> getTimeComparator() {
        return (first, second) -> compareByTime(first, second);
    }

    /**
     * Falls back to the screen marker size when there is no order, no group list or no type list,
     * or when no type id equals the order's crew group id. For example, an order with group 5 and
     * types 3 and 5 returns the marker size of type 5.
     */
    private static int getSelectedMarkerSize() {
        Order currentOrder = OrderRepository.getInstance().getCurrentOrder();

        if (currentOrder == null) {
            return getMarkerSize();
        }

        CrewGroupList crewGroupList = OrderProvider.getInstance().getCrewGroupList();

        if (crewGroupList == null) {
            return getMarkerSize();
        }

        List<CrewType> crewTypeList = crewGroupList.getCrewTypes();

        if (crewTypeList == null) {
            return getMarkerSize();
        }

        for (CrewType crewType : crewTypeList) {
            if (crewType.getId() == currentOrder.getCrewGroupId()) {
                return crewType.getMarkerSize();
            }
        }

        return getMarkerSize();
    }
}
