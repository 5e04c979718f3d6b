package ru.zenrenix.taxophone.provider.map;

import android.app.Activity;
import android.text.TextUtils;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address.source.AddressFilter;
import ru.zenrenix.taxophone.provider.config.ConfigRepository;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.view.view.model.GeoPoint;

/**
 * Map settings of the server customization (ConfigRepository), read on every call: the map
 * provider ("map_type": none, yandex, osm, custom, double_gis, google, google_satellite; OSM when
 * unset), the start point, the zoom and its limits, the tile URL of the custom map and the service
 * radius in kilometres around the start point.
 */
public class MapSettings {
    private static final float DEFAULT_ZOOM = 16f;
    private static final int TILE_SIZE = 256;

    public enum MapProvider {
        NONE, YANDEX, OSM, CUSTOM, DOUBLE_GIS, GOOGLE, GOOGLE_SATELLITE
    }

    /**
     * How a Google map is drawn: as a scheme or as a satellite image with labels.
     */
    public enum MapType {
        NORMAL, GOOGLE_SATELLITE
    }

    private static volatile MapSettings instance;

    public static MapSettings getInstance() {
        if (instance == null) {
            synchronized (MapSettings.class) {
                if (instance == null) instance = new MapSettings();
            }
        }
        return instance;
    }

    private ConfigRepository config() {
        return ConfigRepository.getInstance();
    }

    public MapProvider getMapProvider() {
        String name = config().getString("map_type");
        if (!TextUtils.isEmpty(name)) {
            for (MapProvider provider : MapProvider.values()) {
                if (provider.name().equalsIgnoreCase(name)) {
                    return provider;
                }
            }
        }
        return MapProvider.OSM;
    }

    public MapType getMapType() {
        return getMapProvider() == MapProvider.GOOGLE_SATELLITE ? MapType.GOOGLE_SATELLITE : MapType.NORMAL;
    }

    public double getMapLatitude() {
        return config().getDouble("map_latitude");
    }

    public double getMapLongitude() {
        return config().getDouble("map_longitude");
    }

    public double getLatitude() {
        return getMapLatitude();
    }

    public double getLongitude() {
        return getMapLongitude();
    }

    public GeoPoint getInitialPosition() {
        return new GeoPoint(getMapLatitude(), getMapLongitude());
    }

    public float getDefaultZoom() {
        float zoom = (float) config().getDouble("map_zoom");
        return zoom > 0 ? zoom : DEFAULT_ZOOM;
    }

    public float getZoom() {
        return getDefaultZoom();
    }

    public boolean isZoomLimited() {
        return config().getBoolean("limit_map_zoom");
    }

    public int getMinZoom() {
        return config().getInt("map_min_zoom");
    }

    public int getMaxZoom() {
        return config().getInt("map_max_zoom");
    }

    /**
     * A String.format template taking zoom, x and y, e.g. "https://host/tiles/%d/%d/%d.png".
     */
    public String getTileUrlTemplate() {
        return config().getString("map_tiles_url");
    }

    public ITileSource getCustomTileSource(Activity activity) {
        return createTileSource("custom", getTileUrlTemplate());
    }

    public ITileSource getDoubleGisTileSource(Activity activity) {
        return createTileSource("double_gis", activity.getString(R.string.dgis_tiles_url));
    }

    private ITileSource createTileSource(String name, final String template) {
        int minZoom = isZoomLimited() ? getMinZoom() : 0;
        int maxZoom = isZoomLimited() ? getMaxZoom() : 19;
        return new OnlineTileSourceBase(name, minZoom, maxZoom, TILE_SIZE, ".png", new String[]{template}) {
            @Override
            public String getTileURLString(long index) {
                return String.format(Locale.US, template, MapTileIndex.getZoom(index),
                        MapTileIndex.getX(index), MapTileIndex.getY(index));
            }
        };
    }

    /**
     * True when the departure lies within the service radius of the start point, when no radius is
     * set, or when the departure has no coordinates yet.
     */
    public boolean isInServiceArea() {
        double radiusKm = config().getDouble("service_radius");
        AddressDraft departure = OrderRepository.getInstance().getFirstAddress();
        if (radiusKm <= 0 || departure == null || !departure.hasCoordinates()) {
            return true;
        }
        return AddressFilter.distance(departure.getLatitude(), departure.getLongitude(),
                getMapLatitude(), getMapLongitude()) <= radiusKm * 1000;
    }
}
