// Stand-in for Yandex MapKit, a map renderer not served here, written from this project's callers; it draws nothing.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polygon;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps added objects in a list and draws none, unlike MapKit, which shows them on the map.
 */
public class MapObjectCollection {
    private final List<MapObject> objects = new ArrayList<>();

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider image) {
        PlacemarkMapObject placemark = new PlacemarkMapObject(point, image);
        objects.add(placemark);
        return placemark;
    }

    public PolygonMapObject addPolygon(Polygon polygon) {
        PolygonMapObject polygonObject = new PolygonMapObject(polygon);
        objects.add(polygonObject);
        return polygonObject;
    }

    public void remove(MapObject mapObject) {
        if (objects.remove(mapObject)) mapObject.invalidate();
    }

    public void clear() {
        for (MapObject mapObject : objects) mapObject.invalidate();
        objects.clear();
    }
}
