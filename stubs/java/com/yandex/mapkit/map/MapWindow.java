// Stand-in for Yandex MapKit, a map renderer not served here, written from this project's callers; it draws nothing.
package com.yandex.mapkit.map;

import android.view.View;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;

public class MapWindow {
    static final double TILE_SIZE = 256;

    final View view;
    private final Map map;

    public MapWindow(View view) {
        this.view = view;
        this.map = new Map(this);
    }

    public Map getMap() {
        return map;
    }

    /** Web Mercator with the camera target at the view centre; null off the view or off the world. */
    public Point screenToWorld(ScreenPoint screenPoint) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (screenPoint.getX() < 0 || screenPoint.getY() < 0 || screenPoint.getX() > width || screenPoint.getY() > height) return null;

        CameraPosition camera = map.getCameraPosition();
        double worldSize = TILE_SIZE * Math.pow(2, camera.getZoom());
        double x = toX(camera.getTarget().getLongitude()) + (screenPoint.getX() - width / 2.0) / worldSize;
        double y = toY(camera.getTarget().getLatitude()) + (screenPoint.getY() - height / 2.0) / worldSize;
        if (y < 0 || y > 1) return null;
        return new Point(toLatitude(y), (x - Math.floor(x)) * 360 - 180);
    }

    static double toX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double toY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double toLatitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
