// Stand-in for Yandex MapKit, a map renderer not served here, written from this project's callers; it draws nothing.
package com.yandex.mapkit.map;

import java.util.ArrayList;
import java.util.List;

public abstract class MapObject {
    private final List<MapObjectTapListener> tapListeners = new ArrayList<>();
    private float zIndex;
    private boolean valid = true;

    public boolean isValid() {
        return valid;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void addTapListener(MapObjectTapListener tapListener) {
        tapListeners.add(tapListener);
    }

    void invalidate() {
        valid = false;
        tapListeners.clear();
    }
}
