/*
 * Builds a map view in three fixed steps. createMap picks the implementation from the provider in
 * MapSettings, lets the subclass configure it through configureMap, then starts tracking and
 * returns the view. The package-visible mapView field is shared with subclasses and is replaced on
 * every createMap call. For provider NONE it stays null: subclass configuration returns early,
 * tracking is skipped and createMap returns null.
 */
package ru.zenrenix.taxophone.view.view.map.controller;

import android.content.Context;

import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.view.view.map.maps.CustomTilesGoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.DoubleGisMapView;
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.OsmMapView;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;

public abstract class BaseMapController {
    MapViewBase mapView;

    private void startTracking() {
        if (mapView != null) {
            mapView.startTracking();
        }
    }

    private void createMapView(Context context) {
        MapSettings.MapProvider mapProvider = MapSettings.getInstance().getMapProvider();

        // GOOGLE and GOOGLE_SATELLITE use the same view class; the difference is carried by
        // setMapType below, which receives the provider value itself.
        switch (mapProvider) {
            case NONE:
                mapView = null;
                break;
            case YANDEX:
                mapView = new YandexMapView(context);
                break;
            case OSM:
                mapView = new OsmMapView(context);
                break;
            case CUSTOM:
                mapView = new CustomTilesGoogleMapView(context);
                break;
            case DOUBLE_GIS:
                mapView = new DoubleGisMapView(context);
                break;
            case GOOGLE:
            case GOOGLE_SATELLITE:
                mapView = new GoogleMapView(context);
                break;
        }

        if (mapView != null) {
            mapView.setMapType(mapProvider);
        }
    }

    protected abstract void configureMap(MapViewBase.MapListener listener);

    /**
     * Configuration runs before tracking, so the listener and initial position are already set
     * when tracking starts.
     */
    public MapViewBase createMap(Context context, MapViewBase.MapListener listener) {
        createMapView(context);
        configureMap(listener);
        startTracking();
        return mapView;
    }
}
