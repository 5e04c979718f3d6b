// Stand-in for Yandex MapKit, a map renderer not served here, written from this project's callers; it draws nothing.
package com.yandex.mapkit;

import android.content.Context;

public final class MapKitFactory {
    private static String apiKey;
    private static MapKit instance;

    private MapKitFactory() {
    }

    public static void setApiKey(String apiKey) {
        MapKitFactory.apiKey = apiKey;
    }

    public static void initialize(Context context) {
        if (instance == null) instance = new MapKit();
    }

    public static MapKit getInstance() {
        return instance;
    }
}
