package ru.zenrenix.taxophone.view.view.map.maps;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import org.osmdroid.d.b.h;
import org.osmdroid.d.i;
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
		// The view's context must be an Activity, or this cast throws ClassCastException.
		h tileSource = MapSettings.getInstance().getCustomTileSource((Activity) getContext());

		i tileProvider =
			new i(getContext(), tileSource);

		org.osmdroid.views.overlay.h tilesOverlay =
			new org.osmdroid.views.overlay.h(
				tileProvider,
				getContext()
			);

		// The same provider instance is handed to both the map and the overlay.
		mapView.setTileProvider(tileProvider);
		mapView.getOverlayManager().a(tilesOverlay);

		subscribePinMoves();
	}
}
