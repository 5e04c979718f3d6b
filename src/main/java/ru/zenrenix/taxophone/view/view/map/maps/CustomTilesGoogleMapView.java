/*
 * Extends the Google map view so that, once the map is ready, it applies a bundled JSON map style
 * and lays a URL-based tile overlay over the base map. Each tile URL is built from the settings
 * template, filled with zoom, x and y in that order. When zoom limiting is on, tiles outside the
 * allowed zoom range get no URL. prepareMap clears the overlay's tile cache before the parent
 * prepares, so it relies on onMapReady having run first.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.map.MapSettings;

public class CustomTilesGoogleMapView extends GoogleMapView {
	private TileOverlay tileOverlay;

	public CustomTilesGoogleMapView(Context context) {
		super(context);
	}

	public CustomTilesGoogleMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomTilesGoogleMapView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Only zoom is checked; x and y play no part. The result is true whenever limiting is off;
	 * otherwise, with min 10 and max 17, zooms 10 through 17 inclusive pass and 9 or 18 fail.
	 */
	private boolean isTileVisible(int x, int y, int zoom) {
		int minZoom = MapSettings.getInstance().getMinZoom();
		int maxZoom = MapSettings.getInstance().getMaxZoom();

		return !MapSettings.getInstance().isZoomLimited() || (zoom >= minZoom && zoom <= maxZoom);
	}

	private void applyMapStyle(GoogleMap map) {
		try {
			// setMapStyle returns false for a style that cannot be parsed, while a missing raw
			// resource throws. Both cases are only logged, so the map keeps its default look.
			boolean success = map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.google_map_style));
			if (!success) {
				ErrorLogger.getInstance().logMessage(CustomTilesGoogleMapView.class, "Style parsing failed.");
			}
		} catch (Resources.NotFoundException exception) {
			ErrorLogger.getInstance().logError(exception);
		}
	}

	private TileProvider getTileProvider() {
		// Tiles are requested at 256 by 256 pixels.
		return new UrlTileProvider(256, 256) {
			@Override
			public URL getTileUrl(int x, int y, int zoom) {

				if (!isTileVisible(x, y, zoom)) {
					// A null URL from a UrlTileProvider means no tile is drawn at that coordinate.
					return null;
				}

				String urlTemplate = MapSettings.getInstance().getTileUrlTemplate();
				// Locale.US keeps the formatted digits ASCII whatever the device locale. The
				// arguments go in as zoom, x, y, so a template with three %d slots receives z/x/y
				// in that order.
				String url = String.format(Locale.US, urlTemplate, zoom, x, y);

				try {
					return new URL(url);
				} catch (MalformedURLException e) {
					throw new AssertionError(e);
				}
			}
		};
	}

	@Override
	protected void onMapReady(GoogleMap map) {
		applyMapStyle(map);
		tileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(getTileProvider()));
	}

	@Override
	public void prepareMap() {
		// tileOverlay is assigned only in onMapReady, so this requires the map to have loaded
		// already.
		tileOverlay.clearTileCache();
		super.prepareMap();
	}
}
