/*
 * Shows crews on Google Maps: it hosts a SupportMapFragment, links each Marker to its MapMarker
 * data, and animates markers along their queued route points. showMarkers removes stale markers
 * and adds new ones with start delays taken from their route point times. For markers already on
 * the map, it restarts animation only when they are idle. Each leg is a ValueAnimator whose end
 * listener either stores the leftover time or chains to the next leg. Pin readings and camera
 * moves go through offsetPointForPin, which shifts latitude so the on-screen pin, not the camera
 * centre, is the reference point. Most calls do nothing until onMapLoaded stores the map, and
 * cancelGeocoding clears it again.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew.model.RoutePoint;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.utils.DistanceCalculator;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.view.map.controller.CrewMarkers;
import ru.zenrenix.taxophone.view.view.model.GeoPoint;
import ru.zenrenix.taxophone.view.view.model.MapMarker;
import ru.zenrenix.taxophone.view.view.model.MarkerType;

public class GoogleMapView extends MapViewBase {
	/**
	 * Pairs each Marker on the map with its data. The initial capacity comes from the maximum crew
	 * count.
	 */
	private HashMap<Marker, MapMarker> markerData = new HashMap<>(CrewManager.getInstance().getMaxCrewsCount());
	/**
	 * Holds the animator of each marker's current leg. The entry is removed on animation end,
	 * which lets showMarkers tell idle markers from moving ones.
	 */
	private HashMap<Marker, ValueAnimator> runningAnimators = new HashMap<>();
	private GoogleMap map;

	public GoogleMapView(Context context) {
		super(context);
	}

	public GoogleMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GoogleMapView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private ValueAnimator.AnimatorUpdateListener createUpdateListener(Marker marker, RoutePoint routePoint, MapMarker mapMarker) {
		return animation -> onAnimationFrame(routePoint, mapMarker, marker, animation);
	}

	/**
	 * Each frame moves the leg's start RoutePoint itself to the interpolated position and stores
	 * it as the current point. If the leg is cut short, the next start then resumes from where the
	 * marker stands.
	 */
	private void onAnimationFrame(RoutePoint routePoint, MapMarker mapMarker, Marker marker, ValueAnimator animation) {
		if (!(animation.getAnimatedValue() instanceof LatLng)) {
			return;
		}

		LatLng latLng = ((LatLng) animation.getAnimatedValue());

		if (latLng == null) {
			return;
		}

		if (routePoint != null) {
			routePoint.setPosition(latLng);
		}

		if (mapMarker != null) {
			mapMarker.setCurrentPoint(routePoint);
		}

		setPinCoordinates(latLng.latitude, latLng.longitude);
		updateMarkerPosition(marker, latLng);
	}

	private Animator.AnimatorListener createMoveListener(Marker marker, RoutePoint routePoint, RoutePoint nextPoint, long durationMilliseconds, ValueAnimator valueAnimator, MapMarker mapMarker, Queue<RoutePoint> routePoints) {
		return new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// The start time lets onAnimationEnd measure how much of the leg actually played.
				routePoint.setAnimationStartTime(System.currentTimeMillis());
				routePoint.setRemainingDuration(0);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				long now = System.currentTimeMillis();
				runningAnimators.remove(marker);
				long routePointStart = routePoint.getAnimationStartTime();
				long passed = now - routePointStart;

				// Example: a 5000 ms leg that ends after 3000 ms stores 2000 ms remaining and
				// keeps this point as current, to be resumed later. If the full time has passed
				// and points remain queued, the current point is cleared and the next leg polls
				// from the queue. nextPoint was only peeked, so it is still the head of the queue
				// and becomes that leg's start.
				if (passed < durationMilliseconds) {
					routePoint.setRemainingDuration(Math.max(durationMilliseconds - passed, 0));
					mapMarker.setCurrentPoint(routePoint);
				} else if (!routePoints.isEmpty()) {
					mapMarker.setCurrentPoint(null);
					startMarkerAnimation(marker);
				} else {
					mapMarker.setCurrentPoint(nextPoint);
				}

				animators.remove(valueAnimator);
			}

			@Override public void onAnimationCancel(Animator animation) { }
			@Override public void onAnimationRepeat(Animator animation) { }
		};
	}

	private void scheduleAnimation(Marker marker, long waitMilliseconds) {
		// The timer runs on the io scheduler, but the animation starts on the main thread, where
		// markers and animators must be touched. Keeping the Disposable in animationDisposables
		// lets a pending start be disposed.
		Disposable disposable = io.reactivex.Completable.timer(waitMilliseconds, TimeUnit.MILLISECONDS)
			.subscribeOn(io.reactivex.schedulers.Schedulers.io())
			.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
			.subscribe(() -> runMarkerAnimation(marker), ErrorLogger.getInstance()::logError);

		animationDisposables.add(disposable);
	}

	private MarkerOptions buildMarkerOptions(MapMarker mapMarker) {
		LatLng position = mapMarker.getPosition();
		MarkerOptions options = new MarkerOptions();

		options.position(position);
		// The icon is the marker view rendered into a bitmap.
		options.icon(BitmapDescriptorFactory.fromBitmap(DrawableLoader.toBitmap(createMarkerView(mapMarker))));

		return options;
	}

	private void startMarkerAnimation(Marker marker) {
		// The leg starts from the current point or from a point polled off the queue. Its end
		// point is only peeked, so it stays queued.
		RoutePoint routePoint = findNextPoint(marker);
		if (routePoint == null) {
			return;
		}

		MapMarker mapMarker = markerData.get(marker);
		if (mapMarker == null) {
			return;
		}

		Queue<RoutePoint> points = mapMarker.getRoutePoints();

		if (points.isEmpty()) {
			return;
		}

		RoutePoint nextPoint = points.peek();

		if (nextPoint == null || !nextPoint.isValid()) {
			return;
		}

		float bearing = routePoint.getBearingTo(nextPoint);

		// A bearing of -1 from getBearingTo is taken to mean none is stored, so the bearing is
		// computed from the two positions instead.
		if (bearing == -1) {
			bearing = new DistanceCalculator().getBearing(routePoint.getPosition(), nextPoint.getPosition());
		}

		marker.setIcon(BitmapDescriptorFactory.fromBitmap(DrawableLoader.toRotatedBitmap(
			CrewType.getImage(mapMarker.getIconType(CrewMarkers.getMarkerSize())), bearing
		)));

		// A non-zero remaining duration means an interrupted leg is resuming. For example, 2000 ms
		// remaining takes precedence over a full duration of 5000 ms.
		long durationMills = routePoint.getRemainingDuration() != 0 ? routePoint.getRemainingDuration() : routePoint.getDuration();
		ValueAnimator valueAnimator = ValueAnimator.ofObject(
			new DistanceCalculator.LatLngEvaluator(),
			routePoint.getPosition(), nextPoint.getPosition()
		);

		// With nothing to move, the target point is dropped and the next attempt waits out the
		// leg's duration, so the timing still matches the route.
		if (routePoint.hasSamePosition(nextPoint)) {
			points.poll();
			scheduleAnimation(marker, durationMills);
			return;
		}

		valueAnimator.setDuration(durationMills);
		valueAnimator.setInterpolator(interpolator);

		valueAnimator.addUpdateListener(createUpdateListener(marker, routePoint, mapMarker));
		valueAnimator.addListener(createMoveListener(marker, routePoint, nextPoint, durationMills, valueAnimator, mapMarker, points));

		animators.add(valueAnimator);
		// The animator is tracked in both collections: the shared animators list and the
		// per-marker map.
		runningAnimators.put(marker, valueAnimator);
		valueAnimator.start();
	}

	private void runMarkerAnimation(Marker marker) throws Exception {
		startMarkerAnimation(marker);
	}

	@Override
	protected void showMarkers(List<MapMarker> markers, boolean forceFit) {
		// A null list or forceFit wipes every marker; with a null list, nothing is drawn
		// afterwards.
		if (markers == null || forceFit) {
			clearMarkers();
		}

		if (map == null || markers == null) {
			return;
		}

		onCrewsLoaded(markers);
		// Sorting by time makes the delays computed below follow the route points' chronological
		// order.
		Collections.sort(markers, CrewMarkers.getTimeComparator());

		Calendar previousTime = null;

		for (MapMarker mapMarker : markers) {
			Marker marker = findMarkerFor(mapMarker);

			if (marker == null) {
				marker = map.addMarker(buildMarkerOptions(mapMarker));

				if (mapMarker.getCrewId() != null && mapMarker.getCrewId() < 0) {
					marker.setZIndex(Float.MIN_VALUE);
				}

				markerData.put(marker, mapMarker);
				marker.setAnchor(0.5f, 0.5f);

				// The first new marker starts at once and sets the reference time. Each later new
				// marker waits the gap between its first point time and the previous one, clamped
				// at zero. Example: with times 12:00:00, 12:00:03 and 12:00:05, the waits are 0,
				// 3000 and 2000 ms, each measured from now. If the first marker has no route
				// point, the reference stays null and the next new marker also starts at once.
				if (previousTime == null) {
					scheduleAnimation(marker, 0);
					RoutePoint routePoint = mapMarker.getRoutePoints().peek();

					if (routePoint != null) {
						previousTime = routePoint.getCalendar();
					}

					continue;
				}

				RoutePoint nextPoint = mapMarker.getRoutePoints().peek();

				if (nextPoint != null) {
					Calendar nextTime = nextPoint.getCalendar();
					scheduleAnimation(marker, Math.max(nextTime.getTimeInMillis() - previousTime.getTimeInMillis(), 0));
					previousTime = nextTime;
				}
			} else {
				// An existing marker takes over the new route queue. A new leg starts only when no
				// animator is running for it, so two legs never drive one marker.
				updateMarkerData(marker, mapMarker);
				ValueAnimator running = runningAnimators.get(marker);
				if (running == null || !running.isRunning()) {
					startMarkerAnimation(marker);
				}
			}
		}
	}

	@Override
	public void moveCameraTo(GeoPoint geoPoint) {
		userMovedMap = true;
		float zoom = MapSettings.getInstance().getDefaultZoom();

		// The camera moves only when the default zoom is above 13; otherwise only the flag above
		// changes.
		if (zoom > 13) {
			moveCameraAnimated(geoPoint, zoom);
		}
	}

	private void moveCameraAnimated(GeoPoint geoPoint, float zoom) {
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(geoPoint.toLatLng(), zoom);

		if (map == null) {
			return;
		}

		map.animateCamera(cameraUpdate, 2000, new GoogleMap.CancelableCallback() {
			@Override
			public void onFinish() {
				// In ripple mode, each finished 2000 ms animation re-targets the same point at
				// 0.025 lower zoom while the zoom stays above 13. Starting from 15, that is about
				// 80 steps, or roughly 160 seconds.
				if (zoom > 13 && isRippleAnimationMode()) {
					moveCameraAnimated(geoPoint, zoom - 0.025f);
				}
			}

			@Override
			public void onCancel() {
				userMovedMap = false;
			}
		});
	}

	@Override
	protected void moveCameraToBounds(GeoPoint geoPoint, List<GeoPoint> nearestCrews) {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		builder.include(geoPoint.toLatLng());

		for (GeoPoint nearestCrew: nearestCrews) {
			builder.include(nearestCrew.toLatLng());
		}

		LatLngBounds bounds = builder.build();
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		// The padding is 35% of the shorter screen side; a 1080x1920 screen gives 378 px.
		int padding = (int) (Math.min(width, height) * .35);

		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

		if (map != null) {
			// Posting defers the camera move to a later pass of this thread's looper.
			new Handler().post(() -> map.animateCamera(cameraUpdate));
		}
	}

	@Override
	public void moveCameraWithAnimation(GeoPoint geoPoint, boolean animated, boolean userMovedMap) {
		LatLng latLng;
		// mapLoaded gates the pin emission in updateMapMarkers. Passing false here suppresses
		// emissions until a touch sets the flag again in dispatchTouchEvent.
		this.mapLoaded = userMovedMap;

		if (map == null) {
			return;
		}

		// A zero latitude or longitude is treated as no position, and the camera stays put.
		if (geoPoint == null || geoPoint.getLongitude() == 0 || geoPoint.getLatitude() == 0) {
			return;
		}

		if (useCoordinatesCorrection) {
			double zoom = map.getCameraPosition().zoom;
			// false applies the shift in the direction opposite to the pin readings, so the camera
			// target is placed such that the pin lands on the point.
			geoPoint = offsetPointForPin(geoPoint, zoom, false);
			latLng = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
		} else {
			latLng = new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
		}

		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);

		if (animated) {
			map.animateCamera(cameraUpdate);
		} else {
			map.moveCamera(cameraUpdate);
		}
	}

	@Override
	public void prepareMap() {
		super.prepareMap();
	}

	@Override
	public void startTracking() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_google, this, true);

		// The map fragment is attached only for an androidx.appcompat.app.AppCompatActivity host. Otherwise
		// onMapLoaded never runs and map stays null.
		if (getContext() != null && getContext() instanceof androidx.appcompat.app.AppCompatActivity) {
			SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();

			((androidx.appcompat.app.AppCompatActivity) getContext()).getSupportFragmentManager().beginTransaction().replace(
				R.id.google_map_container, supportMapFragment
			).commit();

			supportMapFragment.getMapAsync(this::onMapLoaded);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Any touch marks the map as user-moved, so the next camera-idle event emits the pin
		// position.
		this.mapLoaded = true;
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onMapStarted() {
		if (MapSettings.getInstance().isZoomLimited() && map != null) {
			int minZoom = MapSettings.getInstance().getMinZoom();
			int maxZoom = MapSettings.getInstance().getMaxZoom();

			map.setMinZoomPreference(minZoom);
			map.setMaxZoomPreference(maxZoom);
		}

		// The zoom limits are applied before the default zoom, so a default outside the limits is
		// constrained by them.
		CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(MapSettings.getInstance().getDefaultZoom());

		if (map != null) {
			map.moveCamera(cameraUpdate);
		}
	}

	@Override
	protected void onMapStopped() {
		if (map == null) {
			return;
		}

		// onMapLoaded calls this, so the camera-idle and marker-click listeners are attached once
		// the map is stored.
		map.setOnCameraIdleListener(this::updateMapMarkers);
		map.setOnMarkerClickListener(this::onMarkerClick);
	}

	private void updateMapMarkers() {
		GeoPoint geoPoint = new GeoPoint(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);

		if (useCoordinatesCorrection) {
			// The corrected point describes where the pin sits. It is only published after a touch
			// or a user-flagged camera move.
			geoPoint = offsetPointForPin(geoPoint, map.getCameraPosition().zoom, true);

			if (!mapLoaded) {
				return;
			}
		} else if (!mapLoaded) {
			return;
		}

		pinPositionSubject.onNext(geoPoint);
	}

	private boolean onMarkerClick(Marker marker) {
		// Markers are matched by id. The first match with a crew id publishes that id. Returning
		// true consumes the click, so the map skips its default marker behaviour.
		for (Marker m : markerData.keySet()) {
			if (!m.getId().equals(marker.getId())) {
				continue;
			}

			MapMarker mapMarker = markerData.get(m);
			if (mapMarker == null) {
				continue;
			}

			Integer crewId = mapMarker.getCrewId();
			if (crewId != null) {
				crewCountSubject.onNext(crewId);
				break;
			}
		}

		return true;
	}

	@Override
	protected boolean isReadyToShow() {
		return map != null;
	}

	@Override
	public GeoPoint getPinPosition() {
		if (map == null) {
			return mapInitialPosition;
		}

		return offsetPointForPin(new GeoPoint(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude), map.getCameraPosition().zoom, true);
	}

	// Shifts the latitude by the distance between the camera target and the pin's on-screen point
	@Override
	protected GeoPoint offsetPointForPin(GeoPoint geoPoint, double zoom, boolean userMovedMap) {
		// Without a map there is no projection, so the point is returned unchanged.
		if (map == null) {
			return geoPoint;
		}

		// The screen point at the horizontal centre and the pin's top margin is projected to a
		// latitude. Its distance from the camera target latitude is the shift. Example: target
		// 55.750 and pin latitude 55.752 give 0.002; true adds it and false subtracts it.
		// Longitude is never changed.
		int y = getPinViewTopMarginPx();
		int x = getWidth() / 2;
		Point point = new Point(x, y);
		LatLng latLng = map.getProjection().fromScreenLocation(point);

		double xc = map.getCameraPosition().target.latitude;
		double xd = latLng.latitude;

		double coeff = Math.abs(xd - xc);

		GeoPoint result = new GeoPoint();

		result.setLongitude(geoPoint.getLongitude());
		result.setLatitude(geoPoint.getLatitude() - (userMovedMap ? -coeff : coeff));

		return result;
	}

	@Override
	public void clearMap() {
		if (map != null) {
			map.stopAnimation();
		}
		userMovedMap = false;
	}

	@Override
	public void cancelGeocoding() {
		clearMarkers();
		// Clearing the map makes later calls do nothing until onMapLoaded runs again after the
		// next startTracking.
		map = null;
		super.cancelGeocoding();
	}

	public void clearMarkers() {
		for (Marker marker : markerData.keySet()) {
			marker.remove();
		}

		markerData.clear();
	}

	/**
	 * Subclass hook, called after the map type is set and before gestures are disabled and initMap
	 * runs.
	 */
	protected void onMapReady(GoogleMap map) {

	}

	private void onMapLoaded(GoogleMap map) {
		if (map == null) {
			return;
		}

		this.map = map;

		// The satellite setting maps to the hybrid type, which shows satellite imagery with
		// labels.
		if (MapSettings.MapType.GOOGLE_SATELLITE.equals(MapSettings.getInstance().getMapType())) {
			this.map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		}

		onMapReady(map);

		this.map.getUiSettings().setRotateGesturesEnabled(false);
		this.map.getUiSettings().setTiltGesturesEnabled(false);

		// Order: overlay, view ready, listeners, zoom, then the initial camera placement without
		// animation. Passing false leaves mapLoaded false, so that placement emits no pin
		// position.
		initMap();
		onViewReady();

		onMapStopped();
		onMapStarted();

		moveCameraWithAnimation(this.mapInitialPosition, false, false);
		super.startTracking();
	}

	private void updateMarkerPosition(final Marker marker, final LatLng latLng) {
		if (marker == null || latLng == null) {
			return;
		}

		marker.setPosition(latLng);
	}

	private void updateMarkerData(
		final Marker marker,
		final MapMarker mapMarker
	) {
		MapMarker currentData = markerData.get(marker);

		// The new queue is copied into the existing data object, which keeps its current point.
		// Passing the same object changes nothing.
		if (currentData != null && currentData != mapMarker) {
			currentData.setRoutePoints(mapMarker.getRoutePoints());
		}
	}

	/**
	 * Matching is by crew id alone. A marker without a crew id never matches, so showMarkers adds
	 * it anew each time.
	 */
	private Marker findMarkerFor(MapMarker mapMarker) {
		if (mapMarker == null) {
			return null;
		}

		for (Marker marker : markerData.keySet()) {
			MapMarker markerData = this.markerData.get(marker);

			if (markerData == null || markerData.getCrewId() == null) {
				continue;
			}

			if (mapMarker.getCrewId() == null) {
				continue;
			}

			if (markerData.getCrewId().equals(mapMarker.getCrewId())) {
				return marker;
			}
		}

		return null;
	}

	private RoutePoint findNextPoint(Marker marker) {
		if (marker == null) {
			return null;
		}

		MapMarker mapMarker = markerData.get(marker);

		if (mapMarker == null) {
			return null;
		}

		// Missing or negative crew ids never animate. Without a current point, at least two queued
		// points are needed for a leg.
		if (mapMarker.getCrewId() == null || mapMarker.getCrewId() < 0) {
			return null;
		}

		Queue<RoutePoint> points = mapMarker.getRoutePoints();

		RoutePoint currentPoint = mapMarker.getCurrentPoint();
		if (currentPoint != null && currentPoint.isValid()) {
			return currentPoint;
		}

		if (points.size() <= 1) {
			return null;
		}

		// The polled point starts the leg; the following one stays queued as its end.
		return points.poll();
	}

	private void onCrewsLoaded(List<MapMarker> crewMarkers) {
		List<Marker> markersToRemove = new ArrayList<>();

		for (Marker marker : markerData.keySet()) {
			if (marker == null) {
				continue;
			}

			MapMarker mapMarker = markerData.get(marker);
			if (mapMarker == null) {
				continue;
			}

			if (mapMarker.getCrewId() == null) {
				continue;
			}

			// Positive ids are removed when they are missing from the new list. -101 is removed in
			// the three listed display modes and -100 in the ordered-crew-with-arrival mode. Other
			// negative ids are kept.
			if (
				(mapMarker.getCrewId() > 0 && !containsMarker(crewMarkers, mapMarker)) ||
				(mapMarker.getCrewId() < 0 && (
					(mapMarker.getCrewId() == -101 && (
						markersDisplayingType == MarkerType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS ||
						markersDisplayingType == MarkerType.DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS ||
						markersDisplayingType == MarkerType.ORDERED_CREW_AND_DEPARTURE_ADDRESS
					)) ||
					(mapMarker.getCrewId() == -100 &&
						markersDisplayingType == MarkerType.ORDERED_CREW_AND_ARRIVAL_ADDRESS)
				))
			) {
				markersToRemove.add(marker);
			}
		}

		// Removal happens after the scan so the key set is not modified while it is being
		// iterated.
		for (Marker marker : markersToRemove) {
			markerData.remove(marker);
			marker.remove();
		}
	}

	@Override
	protected void initMap() {
		if (map == null) {
			return;
		}

		// A stroke-free polygon filled with the semi-transparent colour is added each time the map
		// loads.
		PolygonOptions polygonOptions = new PolygonOptions()
			.add(new LatLng(0, 90),     new LatLng(180, 90),
				 new LatLng(180, -90),  new LatLng(0, -90), new LatLng(-180, -90),
				 new LatLng(-180, 0),   new LatLng(-180, 90), new LatLng(0, 90))
			.fillColor(ContextCompat.getColor(getContext(), R.color.map_semi_transparent_layer))
			.strokeWidth(0);

		map.addPolygon(polygonOptions);
	}
}
