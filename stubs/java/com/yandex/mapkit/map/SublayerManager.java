// Stand-in for Yandex MapKit, a map renderer not served here, written from this project's callers; it draws nothing.
package com.yandex.mapkit.map;

import java.util.ArrayList;
import java.util.List;

public class SublayerManager {
    private final List<String> layerIds = new ArrayList<>();
    private final List<SublayerFeatureType> featureTypes = new ArrayList<>();

    public Integer appendSublayer(String layerId, SublayerFeatureType featureType) {
        layerIds.add(layerId);
        featureTypes.add(featureType);
        return layerIds.size() - 1;
    }
}
