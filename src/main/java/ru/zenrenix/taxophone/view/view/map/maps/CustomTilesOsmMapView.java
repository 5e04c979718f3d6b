/*
 * Swaps the OSM map view's tiles for the custom tile source from map settings. It builds one tile
 * provider, sets it on the map together with a tiles overlay built on the same provider, and then
 * subscribes to pin moves.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.views.MapView;

import ru.zenrenix.taxophone.provider.map.MapSettings;

public class CustomTilesOsmMapView extends OsmMapView {
	public CustomTilesOsmMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomTilesOsmMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void setupTileSource(MapView mapView) {
		// The context is cast to Activity, so this view must be hosted directly by an Activity.
		ITileSource tileSource = MapSettings.getInstance().getCustomTileSource((Activity) getContext());

		MapTileProviderBasic tileProvider =
			new MapTileProviderBasic(getContext(), tileSource);

		org.osmdroid.views.overlay.TilesOverlay tilesOverlay =
			new org.osmdroid.views.overlay.TilesOverlay(
				tileProvider,
				getContext()
			);

		// The map and its tiles overlay are given the same provider instance, so both draw from
		// one tile source.
		mapView.setTileProvider(tileProvider);
		mapView.getOverlayManager().setTilesOverlay(tilesOverlay);

		subscribePinMoves();
	}
}
