// Stand-in for Yandex MapKit, a map renderer not served here, written from this project's callers; it draws nothing.
package com.yandex.mapkit;

public class MapKit {
    private boolean started;

    MapKit() {
    }

    public void onStart() {
        started = true;
    }

    public void onStop() {
        started = false;
    }
}
