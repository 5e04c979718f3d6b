/*
 * Shows 2GIS tiles through the OSM map view and, on init, covers the whole map with four
 * translucent rectangles, one per quadrant split at the equator and the prime meridian. Tile setup
 * builds a single provider from the settings tile source, gives it to both the map and its tiles
 * overlay, and then subscribes to pin moves. fillLocation turns each bounding box into a
 * stroke-free polygon tied to mapView.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.map.MapSettings;

public class DoubleGisMapView extends OsmMapView {
	public DoubleGisMapView(Context context) {
		super(context);
	}

	public DoubleGisMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DoubleGisMapView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private org.osmdroid.views.overlay.Polygon fillLocation(org.osmdroid.util.BoundingBox bb) {
		// pointsAsRect yields IGeoPoint corners. These are copied into GeoPoint objects because
		// setPoints takes a GeoPoint list.
		List<org.osmdroid.api.IGeoPoint> corners = org.osmdroid.views.overlay.Polygon.pointsAsRect(bb);
		List<GeoPoint> points = new ArrayList<>();

		for (org.osmdroid.api.IGeoPoint geoPoint : corners)
			points.add(new GeoPoint(geoPoint.getLatitude(), geoPoint.getLongitude()));

		org.osmdroid.views.overlay.Polygon polygon = new org.osmdroid.views.overlay.Polygon(mapView);

		polygon.setPoints(points);
		// Zero stroke width and a stroke colour matching the fill leave no visible seams where
		// neighbouring quadrants meet.
		polygon.setStrokeWidth(0f);
		polygon.setStrokeColor(ContextCompat.getColor(getContext(), R.color.gis_transparent_layer));
		polygon.setFillColor(ContextCompat.getColor(getContext(), R.color.gis_transparent_layer));

		// With no info window, a tap on the layer opens no popup.
		polygon.setInfoWindow((InfoWindow) null);

		return polygon;
	}

	@Override
	protected void setupTileSource(MapView mapView) {
		// The context is cast to Activity, so this view must be hosted directly by an Activity.
		ITileSource tileSource = MapSettings.getInstance().getDoubleGisTileSource((Activity) getContext());

		MapTileProviderBasic tileProvider =
			new MapTileProviderBasic(getContext(), tileSource);

		org.osmdroid.views.overlay.TilesOverlay tilesOverlay =
			new org.osmdroid.views.overlay.TilesOverlay(
				tileProvider,
				getContext()
			);

		mapView.setTileProvider(tileProvider);
		mapView.getOverlayManager().setTilesOverlay(tilesOverlay);

		subscribePinMoves();
	}

	@Override
	protected void initMap() {
		// The BoundingBox arguments are north, east, south, west, so this box spans 0 to 85 N and
		// 0 to 180 E. The next three boxes cover the south-east, north-west and south-west
		// quadrants.
		mapView.getOverlays().add(fillLocation(
			new org.osmdroid.util.BoundingBox(85.0, 0.0, 0.0, 180.0)
		));

		mapView.getOverlays().add(fillLocation(
			new org.osmdroid.util.BoundingBox(0.0, 0.0, -85.0, 180.0)
		));

		mapView.getOverlays().add(fillLocation(
			new org.osmdroid.util.BoundingBox(85.0, -180.0, 0.0, 0.0)
		));

		mapView.getOverlays().add(fillLocation(
			new org.osmdroid.util.BoundingBox(0.0, -180.0, -85.0, 0.0)
		));
	}
}
