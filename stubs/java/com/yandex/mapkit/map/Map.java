// Stand-in for Yandex MapKit, a map renderer not served here, written from this project's callers; it draws nothing.
package com.yandex.mapkit.map;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Map {
    private static final float MIN_ZOOM = 0;
    private static final float MAX_ZOOM = 21;

    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private final MapWindow window;
    /**
     * Listeners are held strongly here, while MapKit keeps only weak references to them, so a
     * listener the caller no longer holds may still be called in this stub but not in the library.
     */
    private final List<CameraListener> cameraListeners = new CopyOnWriteArrayList<>();
    private final SublayerManager sublayerManager = new SublayerManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), MIN_ZOOM, 0, 0);
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private Runnable pendingMove;
    private CameraCallback pendingCallback;

    Map(MapWindow window) {
        this.window = window;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** The position that fits the box into the view: Mercator centre, largest zoom showing both spans. */
    public CameraPosition cameraPosition(BoundingBox boundingBox) {
        Point southWest = boundingBox.getSouthWest();
        Point northEast = boundingBox.getNorthEast();
        double south = MapWindow.toY(southWest.getLatitude());
        double north = MapWindow.toY(northEast.getLatitude());
        double spanX = MapWindow.toX(northEast.getLongitude()) - MapWindow.toX(southWest.getLongitude());
        double spanY = south - north;
        double scale = Math.min(Math.max(1, window.view.getWidth()) / spanX, Math.max(1, window.view.getHeight()) / spanY);
        double zoom = Math.log(scale / MapWindow.TILE_SIZE) / Math.log(2);
        Point target = new Point(MapWindow.toLatitude((south + north) / 2), (southWest.getLongitude() + northEast.getLongitude()) / 2);
        return new CameraPosition(target, (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), cameraPosition.getAzimuth(), cameraPosition.getTilt());
    }

    public void move(CameraPosition position) {
        cancelPendingMove();
        apply(position);
    }

    /** Lands on the position when the animation's duration (seconds) has passed; a newer move cancels it. */
    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        cancelPendingMove();
        pendingCallback = callback;
        // MapKit animates the camera and reports intermediate positions with finished false. This
        // stub instead waits out the duration, then jumps to the position and reports it once with
        // finished true.
        pendingMove = () -> {
            pendingMove = null;
            pendingCallback = null;
            apply(position);
            if (callback != null) callback.onMoveFinished(true);
        };
        handler.postDelayed(pendingMove, (long) (animation.getDuration() * 1000));
    }

    private void cancelPendingMove() {
        if (pendingMove == null) return;
        handler.removeCallbacks(pendingMove);
        CameraCallback callback = pendingCallback;
        pendingMove = null;
        pendingCallback = null;
        if (callback != null) callback.onMoveFinished(false);
    }

    private void apply(CameraPosition position) {
        cameraPosition = position;
        for (CameraListener listener : cameraListeners) {
            listener.onCameraPositionChanged(this, position, CameraUpdateSource.APPLICATION, true);
        }
    }

    public void addCameraListener(CameraListener cameraListener) {
        cameraListeners.add(cameraListener);
    }

    public void removeCameraListener(CameraListener cameraListener) {
        cameraListeners.remove(cameraListener);
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public SublayerManager getSublayerManager() {
        return sublayerManager;
    }

    public MapObjectCollection addMapObjectLayer(String layerId) {
        return new MapObjectCollection();
    }
}
