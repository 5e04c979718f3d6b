/*
 * Shows crew markers and a centre pin on a Yandex MapKit map, behind the MapViewBase contract.
 * startTracking initialises MapKit, inflates the map view and builds two named object layers: a
 * dimming overlay and a marker layer. start must come after it, and cancelGeocoding tears it all
 * down. showMarkers matches incoming markers to existing placemarks by id, then adds, removes or
 * re-queues them. Each crew placemark then walks its route queue one segment at a time, using
 * ValueAnimators chained through animateMarker and scheduleMarkerUpdate. Finished camera moves are
 * published as pin positions, shifted by offsetPointForPin so they match the pin drawn near the
 * top of the view.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.BoundingBoxHelper;
import com.yandex.mapkit.geometry.LinearRing;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polygon;
import com.yandex.mapkit.geometry.PolylineBuilder;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateSource;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolygonMapObject;
import com.yandex.mapkit.map.SublayerFeatureType;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew.model.RoutePoint;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.utils.DistanceCalculator;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.view.CustomMapMarkerView;
import ru.zenrenix.taxophone.view.view.map.controller.CrewMarkers;
import ru.zenrenix.taxophone.view.view.model.GeoPoint;
import ru.zenrenix.taxophone.view.view.model.MapMarker;
import ru.zenrenix.taxophone.view.view.model.MarkerType;

public class YandexMapView extends MapViewBase {

    private MapView mapView;
    private MapObjectCollection markerLayer;
    private MapObjectCollection overlayLayer;
    private CameraListener cameraListener;
    /**
     * Maps each tap listener to its marker, so the listener stays referenced and can be found
     * again by marker id when its placemark is removed; created in onMapStopped, so it is null
     * until startTracking runs.
     */
    private HashMap<MapObjectTapListener, MapMarker> tapListeners;
    /**
     * Centre of the last moveCameraToZoom call; clearMap returns the camera here.
     */
    private Point lastTarget;
    /**
     * Placemark to marker table, keyed by the map object; the id stored in each marker is what
     * showMarkers and onCrewsLoaded match on.
     */
    private HashMap<PlacemarkMapObject, MapMarker> markers = new HashMap<>(CrewManager.getInstance().getMaxCrewsCount());
    /**
     * The animator currently moving each placemark; showMarkers uses it to avoid starting a second
     * animation on a placemark that is still moving.
     */
    private HashMap<PlacemarkMapObject, ValueAnimator> runningAnimators = new HashMap<>();

    public YandexMapView(Context context) {
        super(context);
    }

    public YandexMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YandexMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private ImageProvider toImageProvider(CustomMapMarkerView view) {
        return ImageProvider.fromBitmap(DrawableLoader.getBitmapFromView(view));
    }

    /**
     * Picks the start point of the next segment. An interrupted segment resumes from the marker's
     * current point. Otherwise the head of the queue is polled, but only if at least one more
     * point stays behind as the target. Example: with a queue of [A, B] and no current point, it
     * returns A and leaves B as the target; with [B] alone it returns null, so the marker stays
     * still.
     */
    private RoutePoint pollNextItem(PlacemarkMapObject pmo) {
        if (pmo == null || !pmo.isValid()) {
            return null;
        }

        MapMarker marker = markers.get(pmo);
        if (marker == null) {
            return null;
        }

        // Markers with a null or negative id are never animated.
        if (marker.getId() == null || marker.getId() < 0) {
            return null;
        }

        Queue<RoutePoint> items = marker.getRoutePoints();

        RoutePoint endItem = marker.getCurrentPoint();
        if (endItem != null && endItem.isValid()) {
            return endItem;
        }

        if (items.size() <= 1) {
            return null;
        }

        return items.poll();
    }

    /**
     * When a finished move ends above zoom 13 in ripple mode, it starts another 2-second move that
     * is 0.025 lower, so the map keeps zooming out slowly until zoom reaches 13 or the mode ends.
     * Example: from 15 that is 80 chained moves. A move that is cut short clears userMovedMap
     * instead.
     */
    private void onMoveFinished(float zoom, GeoPoint tempGeoPoint, boolean finished) {

        if (finished) {
            if (zoom > 13 && isRippleAnimationMode()) {
                moveCameraToZoom(tempGeoPoint, zoom - 0.025f);
            }
        } else {
            userMovedMap = false;
        }
    }

    /**
     * Acts only on the final position of a camera update, which it converts to a GeoPoint and
     * publishes as the pin position.
     */
    private void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateSource cameraUpdateSource, boolean b) {
        if (!b) return;
        GeoPoint tempGeoPoint = new GeoPoint();
        tempGeoPoint.setLatitude(cameraPosition.getTarget().getLatitude());
        tempGeoPoint.setLongitude(cameraPosition.getTarget().getLongitude());
        // The offset is computed before the mapLoaded check; either way, nothing is published
        // until the map counts as loaded (see dispatchTouchEvent and moveCameraWithAnimation).
        if (useCoordinatesCorrection) {
            tempGeoPoint = offsetPointForPin(tempGeoPoint, cameraPosition.getZoom(), true);
            if (!mapLoaded) return;
        } else if (!mapLoaded) return;
        pinPositionSubject.onNext(tempGeoPoint);
    }

    private Animator.AnimatorListener createAnimatorListener(PlacemarkMapObject pmo,
                                                             RoutePoint from,
                                                             RoutePoint to,
                                                             long time, ValueAnimator va,
                                                             MapMarker marker,
                                                             Queue<RoutePoint> items) {
        return new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // The start time and a zero remaining duration are what onAnimationEnd uses to
                // tell whether the segment ran its full length.
                from.setStartTime(System.currentTimeMillis());
                from.setRemainingDuration(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // An animator that ends early, for example when it is cancelled, stops short of
                // its set duration. The remainder is stored on from, and from is kept as the
                // current point, so pollNextItem and animateMarker resume the same segment with
                // only that time left. Example: 3000 ms set and 1200 ms run leaves 1800 ms.
                long realTimeElapsed = System.currentTimeMillis() - from.getStartTime();
                runningAnimators.remove(pmo);

                if (realTimeElapsed < time) {
                    from.setRemainingDuration(Math.max(time - realTimeElapsed, 0));
                    marker.setCurrentPoint(from);
                } else {
                    // On normal completion the target is still at the head of the queue, because
                    // animateMarker only peeked it, so the next animateMarker call polls it as the
                    // new start point.
                    if (!items.isEmpty()) {
                        marker.setCurrentPoint(null);
                        animateMarker(pmo);
                    } else {
                        marker.setCurrentPoint(to);
                    }
                }

                animators.remove(va);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
    }

    private ValueAnimator.AnimatorUpdateListener createUpdateListener(PlacemarkMapObject pmo,
                                                                      RoutePoint from,
                                                                      MapMarker marker) {
        return valueAnimator -> applyAnimatedValue(from, marker, pmo, valueAnimator);
    }

    /**
     * Ignores null points and placemarks that are no longer valid, since animations can still
     * deliver frames after their placemark has left the layer.
     */
    private void setMarkerPosition(PlacemarkMapObject pmo, Point point) {
        if (pmo == null || !pmo.isValid()) {
            return;
        }

        if (point != null) {
            pmo.setGeometry(point);
        }
    }

    /**
     * Keeps the existing MapMarker instance and its current point, and only swaps in the new route
     * queue when it is a different queue object.
     */
    private void updateMarker(PlacemarkMapObject object, MapMarker newMarker) {
        MapMarker oldMarker = markers.get(object);
        if (oldMarker == null) {
            return;
        }

        if (oldMarker.getRoutePoints() != newMarker.getRoutePoints()) {
            oldMarker.setRoutePoints(newMarker.getRoutePoints());
        }
    }

    @Override
    protected void showMarkers(List<MapMarker> markers, boolean clear) {
        // При необходимости удаляем все маркеры с карты
        if (markers == null || clear) {
            // Clearing also drops every tap listener and placemark entry, so the loop below
            // re-creates all markers as new.
            subscribePinMoves();
        }
        if (mapView == null) {
            return;
        }
        if (markers == null) {
            return;
        }

        // Removes stale placemarks before matching, so a special marker that onCrewsLoaded removes
        // is added again below as a new placemark.
        onCrewsLoaded(markers);

        // Sorts the caller's list in place, so new markers are handled in route-time order for the
        // staggered start below.
        Collections.sort(markers, CrewMarkers.getTimeComparator());

        Calendar previousCalendar = null;

        for (MapMarker marker : markers) {

            LatLng point = marker.getPosition();
            Point position = new Point(point.latitude, point.longitude);

            // Matched by id, not by object identity, so a fresh MapMarker for a known crew updates
            // its existing placemark.
            PlacemarkMapObject object = findMarkerObject(marker);

            // если объект нигде не найден, то добавляем новый
            if (object == null) {
                CustomMapMarkerView markerView = createMarkerView(marker);
                object = markerLayer.addPlacemark(position, toImageProvider(markerView));

                if (marker.getId() != null && marker.getId() < 0) {
                    object.setZIndex(Float.MIN_VALUE);
                }

                MapObjectTapListener listener = createTapListener(marker);
                tapListeners.put(listener, marker);

                putMarker(object, marker);

                object.addTapListener(listener);

                // The first new marker starts at once, and its head route time becomes the
                // reference. Each later new marker waits for the gap between its head time and the
                // previous one's, counted from now and never below 0. Example: heads at 10:00:00,
                // 10:00:04 and 10:00:06 give delays of 0, 4000 and 2000 ms. If a marker's queue is
                // empty, no reference is set and no delayed start is scheduled for it.
                if (previousCalendar == null) {
                    scheduleMarkerUpdate(object, 0);

                    RoutePoint lastPoint = marker.getRoutePoints().peek();
                    if (lastPoint != null) {
                        previousCalendar = lastPoint.getCalendar();
                    }

                    continue;
                }

                RoutePoint lastPoint = marker.getRoutePoints().peek();
                if (lastPoint != null) {
                    Calendar nextCalendarMarker = lastPoint.getCalendar();
                    scheduleMarkerUpdate(object, Math.max(nextCalendarMarker.getTimeInMillis() - previousCalendar.getTimeInMillis(), 0));
                    previousCalendar = nextCalendarMarker;
                }

            } else {
                // обновляем очередь координат автомобиля и продолжаем анимацию
                updateMarker(object, marker);
                // A placemark whose animator has finished, or never started, is restarted so it
                // walks the newly supplied queue.
                ValueAnimator running = runningAnimators.get(object);
                if (running == null || !running.isRunning()) {
                    animateMarker(object);
                }
            }
        }
    }

    @Override
    public void moveCameraTo(GeoPoint center) {
        userMovedMap = true;
        float zoom = MapSettings.getInstance().getZoom();

        // The camera only moves when the stored zoom is above 13.
        if (zoom > 13) {
            moveCameraToZoom(center, zoom);
        }
    }

    @Override
    protected void moveCameraToBounds(GeoPoint center, List<GeoPoint> markers) {
        PolylineBuilder builder = new PolylineBuilder();
        for (GeoPoint geoPoint : markers) {
            builder.append(new Point(geoPoint.getLatitude(), geoPoint.getLongitude()));
        }
        // The box is built from the listed points only; the center argument is not used.
        BoundingBox boundingBox = BoundingBoxHelper.getBounds(builder.build());

        final CameraPosition pos = mapView.getMap().cameraPosition(boundingBox);
        // Zooming out 0.8 beyond the fitted zoom leaves a margin, so markers at the edge of the
        // box are not clipped.
        final CameraPosition pos1 = new CameraPosition(
                pos.getTarget(), pos.getZoom() - 0.8f,
                pos.getAzimuth(), pos.getTilt());

        mapView.getMap().move(pos1, new Animation(Animation.Type.SMOOTH, 1), null);
    }

    private void moveCameraToZoom(final GeoPoint center, float contractedZoom) {
        // Stored even if the map view is null, so clearMap can still go back to it later.
        lastTarget = new Point(center.getLatitude(), center.getLongitude());

        CameraPosition position = new CameraPosition(lastTarget, contractedZoom, 0, 0);

        if (mapView != null) {
            // Runs a linear 2-second move with azimuth and tilt reset to 0; the completion
            // callback drives the ripple zoom-out in onMoveFinished.
            mapView.getMap().move(position, new Animation(Animation.Type.LINEAR, 2), (finished) -> onMoveFinished(contractedZoom, center, finished));
        }
    }

    @Override
    public void moveCameraWithAnimation(GeoPoint center, boolean animation, boolean loaded) {
        // Set before the checks below, so a call with an invalid center still changes whether
        // camera updates are published.
        this.mapLoaded = loaded;

        if (mapView == null || center == null || !center.isValid()) return;

        Point startPos;

        // Moves the camera target by the pin offset in the reverse direction, so the pin, not the
        // view centre, lands on the given point. The current zoom is kept.
        if (useCoordinatesCorrection) {
            GeoPoint tempGeoPoint = offsetPointForPin(center, mapView.getMap().getCameraPosition().getZoom(), false);
            startPos = new Point(tempGeoPoint.getLatitude(), tempGeoPoint.getLongitude());
        } else {
            startPos = new Point(center.getLatitude(), center.getLongitude());
        }

        CameraPosition position = new CameraPosition(startPos, mapView.getMap().getCameraPosition().getZoom(), 0, 0);

        if (animation) {
            mapView.getMap().move(position, new Animation(Animation.Type.SMOOTH, 1), null);
        } else {
            mapView.getMap().move(position);
        }
    }

    @Override
    protected void initMap() {
        // Builds a rectangle covering every latitude and longitude and fills it with a
        // semi-transparent colour on the ground-level glass layer. It needs overlayLayer, so it
        // runs after onMapStopped.
        final List<Point> outerRing = new ArrayList<>();
        outerRing.add(new Point(-90, 180));
        outerRing.add(new Point(90, 180));
        outerRing.add(new Point(90, -180));
        outerRing.add(new Point(-90, -180));

        final LinearRing rect = new LinearRing(outerRing);
        final ArrayList<LinearRing> innerRings = new ArrayList<>();
        final Polygon polygon = new Polygon(rect, innerRings);

        final PolygonMapObject polygonMapObject = overlayLayer.addPolygon(polygon);
        polygonMapObject.setStrokeWidth(0);
        polygonMapObject.setFillColor(ContextCompat.getColor(this.getContext(), R.color.yandex_map_semi_transparent_layer));
    }

    @Override
    public void startTracking() {
        // MapKit has to get its key and be initialised before the layout that contains the MapView
        // is inflated.
        MapKitFactory.setApiKey(getContext().getString(R.string.yandex_map_key));
        MapKitFactory.initialize(getContext());
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_yandex, this, true);
        mapView = findViewById(R.id.yandex_map_view);
        mapView.getMap().setRotateGesturesEnabled(false);
        mapView.getMap().setTiltGesturesEnabled(false);

        // onMapStopped creates the listeners and layers that initMap and later marker calls use,
        // so it must run first.
        onMapStopped();
        initMap();
        onMapStarted();

        super.startTracking();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch marks the map as loaded, after which finished camera moves are published as
        // pin positions.
        mapLoaded = true;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMapStarted() {
        if (mapInitialPosition != null) {
            // Moves without animation to the initial position at the stored zoom, with azimuth and
            // tilt set to 0.
            CameraPosition cameraPositionInitial = new CameraPosition(mapInitialPosition.toYandexPoint(), MapSettings.getInstance().getZoom(), 0, 0);
            mapView.getMap().move(cameraPositionInitial);
        }
    }

    @Override
    protected void onMapStopped() {
        // Creates the tap listener table and camera listener, and appends the glass ground
        // sublayer before the placemark sublayer. The two layers are then created by those names.
        // Keeping cameraListener in a field lets cancelGeocoding remove the same instance.
        tapListeners = new HashMap<>();
        cameraListener = (map, cameraPosition, cameraUpdateSource, b) -> onCameraPositionChanged(map, cameraPosition, cameraUpdateSource, b);
        mapView.getMap().addCameraListener(cameraListener);
        mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("glassLayer", SublayerFeatureType.GROUND);
        mapView.getMapWindow().getMap().getSublayerManager().appendSublayer("markersLayer", SublayerFeatureType.PLACEMARKS);
        markerLayer = mapView.getMapWindow().getMap().addMapObjectLayer("markersLayer");
        overlayLayer = mapView.getMapWindow().getMap().addMapObjectLayer("glassLayer");
    }

    @Override
    protected boolean isReadyToShow() {
        return true;
    }

    @Override
    protected GeoPoint getPinPosition() {
        // The camera target shifted forward by the pin offset, meaning the map point under the
        // pin.
        return offsetPointForPin(new GeoPoint(mapView.getMap().getCameraPosition().getTarget().getLatitude(), mapView.getMap().getCameraPosition().getTarget().getLongitude()),
                mapView.getMap().getCameraPosition().getZoom(), true);
    }

    @Override
    public void clearMap() {
        if (lastTarget != null) {
            // Goes back to the last zoom target at zoom 13, without animation and without the
            // ripple callback.
            CameraPosition position = new CameraPosition(lastTarget, 13, 0, 0);
            mapView.getMap().move(position);
        }

        userMovedMap = false;
    }

    @Override
    public void cancelGeocoding() {
        // Removes the listener, stops the map view and MapKit, then removes all markers. After
        // this mapView is null, so showMarkers returns early and start would fail until
        // startTracking runs again.
        mapView.getMap().removeCameraListener(cameraListener);
        mapView.onStop();
        MapKitFactory.getInstance().onStop();
        subscribePinMoves();
        mapView = null;
        overlayLayer.clear();
    }

    /**
     * Removes every placemark from the marker layer and empties both lookup tables. It needs
     * tapListeners, so onMapStopped must have run.
     */
    public void subscribePinMoves() {

        for (PlacemarkMapObject pmo : markers.keySet()) {
            markerLayer.remove(pmo);
        }

        markerLayer.clear();

        tapListeners.clear();
        markers.clear();
    }

    @Override
    public void start() {
        // Must follow startTracking, because it uses mapView.
        MapKitFactory.getInstance().onStart();
        mapView.onStart();
        super.start();
    }

    /**
     * Wraps animateMarker in a method that declares Exception, to match the RxJava Action that
     * subscribe expects.
     */
    private void runDelayedAnimation(PlacemarkMapObject mo) throws Exception {
        animateMarker(mo);
    }

    private void scheduleMarkerUpdate(PlacemarkMapObject pmo, long time) {
        // Waits on an io thread, then runs the animation on the main thread where map objects and
        // animators are touched. Errors go to ErrorLogger. The Disposable is kept in
        // animationDisposables, so pending starts can be disposed.
        Disposable disposable = Completable.timer(time, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> runDelayedAnimation(pmo), ErrorLogger.getInstance()::logError);
        animationDisposables.add(disposable);
    }

    private void applyAnimatedValue(RoutePoint from,
                                    MapMarker marker,
                                    PlacemarkMapObject pmo,
                                    ValueAnimator valueAnimator) {
        // Each frame writes the position into from, so from always holds the marker's live
        // position. An interrupted segment therefore resumes from where the placemark stopped, and
        // the pin coordinates follow the marker as well.
        if (valueAnimator.getAnimatedValue() instanceof LatLng) {
            LatLng newCoordinates = (LatLng) valueAnimator.getAnimatedValue();
            if (newCoordinates != null) {
                if (from != null) {
                    from.setLatLng(newCoordinates);
                }

                if (marker != null) {
                    marker.setCurrentPoint(from);
                }
                setPinCoordinates(newCoordinates.latitude, newCoordinates.longitude);

                setMarkerPosition(pmo, new Point(newCoordinates.latitude, newCoordinates.longitude));
            }
        }
    }

    @Override
    protected GeoPoint offsetPointForPin(GeoPoint center, double zoom, boolean forward) {
        // Finds the world point under the pin, at the horizontal centre and the pin's top margin.
        // It then shifts only latitude by that point's distance from the camera target: forward
        // adds it and backward subtracts it. Example: with a 0.002° gap, 55.750 becomes 55.752
        // forward and 55.748 backward. If the screen point maps to no world point, the input comes
        // back unchanged.
        int pinViewMargin = getPinViewTopMarginPx();
        int centerScreenPointX = getWidth() / 2;
        int centerScreenPointY = pinViewMargin;

        ScreenPoint screenPoint = new ScreenPoint(centerScreenPointX, centerScreenPointY);
        Point mapCenterWorldPos = mapView.getMapWindow().screenToWorld(screenPoint);

        if (mapCenterWorldPos == null) {
            return center;
        }

        Point mapCenterPos = mapView.getMap().getCameraPosition().getTarget();

        double diff = Math.abs(mapCenterWorldPos.getLatitude() - mapCenterPos.getLatitude());

        GeoPoint result = new GeoPoint();
        result.setLongitude(center.getLongitude());
        result.setLatitude(center.getLatitude() - ((forward) ? -diff : diff));

        return result;
    }

    private void animateMarker(PlacemarkMapObject pmo) {
        RoutePoint from = pollNextItem(pmo);

        if (from == null) {
            return;
        }

        MapMarker marker = markers.get(pmo);
        if (marker == null) {
            return;
        }

        Queue<RoutePoint> items = marker.getRoutePoints();
        if (items.isEmpty()) return;

        // Only peeked, so the target stays in the queue until the next pollNextItem call takes it
        // as a start point.
        RoutePoint to = items.peek();
        if (to == null || !to.isValid()) return;

        float bearing = from.getBearingTo(to);

        // A bearing of -1 means the route point had none, so it is computed from the two
        // coordinates.
        if (bearing == -1) {
            bearing = new DistanceCalculator().calculateBearing(from.getLatLng(), to.getLatLng());
        }

        Bitmap marker2 = DrawableLoader.getRotatedBitmap(CrewType.getIcon(marker.getIconType(CrewMarkers.getMarkerSize())), bearing);
        // A new random id each time keeps each rotated bitmap under its own image id.
        pmo.setIcon(ImageProvider.fromBitmap(marker2, false, UUID.randomUUID().toString()));

        // оставшееся время анимации, если она была прервана, иначе полное
        final long time = from.getRemainingDuration() != 0 ? from.getRemainingDuration() : from.getDuration();
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new DistanceCalculator.LatLngEvaluator(), from.getLatLng(), to.getLatLng());

        // Identical points are not animated: the duplicate is dropped, and the next step is
        // scheduled after the segment's time, so the marker waits in place for that long.
        if (from.isSameLocation(to)) {
            items.poll();
            scheduleMarkerUpdate(pmo, time);
            return;
        }

        valueAnimator.setDuration(time);
        valueAnimator.setInterpolator(interpolator);
        valueAnimator.addUpdateListener(createUpdateListener(pmo, from, marker));
        valueAnimator.addListener(createAnimatorListener(pmo, from, to, time, valueAnimator, marker, items));

        // Kept in both the base class animator list and runningAnimators; the end listener removes
        // it from each.
        animators.add(valueAnimator);
        runningAnimators.put(pmo, valueAnimator);

        valueAnimator.start();
    }

    /**
     * Publishes the tapped marker's id and returns true, which reports the tap as handled.
     */
    private boolean onMarkerTapped(MapMarker marker, MapObject mapObject, Point point) {
        crewCountSubject.onNext(marker.getId());
        return true;
    }

    private MapObjectTapListener createTapListener(MapMarker marker) {
        return (mapObject, point) -> onMarkerTapped(marker, mapObject, point);
    }

    /**
     * Linear search by id; listeners or markers without an id never match.
     */
    private MapObjectTapListener findTapListener(MapMarker marker) {

        if (marker == null) {
            return null;
        }

        for (MapObjectTapListener key : tapListeners.keySet()) {

            if (key == null) {
                continue;
            }

            MapMarker _marker = tapListeners.get(key);

            if (_marker == null || _marker.getId() == null) {
                continue;
            }

            if (_marker.getId().equals(marker.getId())) {
                return key;
            }
        }

        return null;
    }

    private void putMarker(PlacemarkMapObject object, MapMarker marker) {
        if (object == null) {
            return;
        }

        // Re-creates the table if it is null, so a placemark is never dropped for want of a map.
        if (markers == null) {
            markers = new HashMap<>();
        }

        markers.put(object, marker);
    }

    /**
     * Linear search by id, so showMarkers does one scan per incoming marker; markers with a null
     * id on either side never match.
     */
    private PlacemarkMapObject findMarkerObject(MapMarker mapMarker) {

        if (mapMarker == null) {
            return null;
        }

        for (PlacemarkMapObject object : markers.keySet()) {

            MapMarker tempMarker = markers.get(object);

            if (tempMarker == null || tempMarker.getId() == null) {
                continue;
            }

            if (mapMarker.getId() == null) {
                continue;
            }

            if (tempMarker.getId().equals(mapMarker.getId())) {
                return object;
            }
        }

        return null;
    }

    /**
     * Collects placemarks first and removes them after the loop, so the table is not changed while
     * it is being iterated. A crew with a positive id is removed when the new list no longer
     * contains it. Id -101 is removed in the three departure display modes, and id -100 in the
     * arrival mode, whether or not they are in the list. Id 0 is never removed here.
     */
    private void onCrewsLoaded(List<MapMarker> crewMarkers) {

        List<PlacemarkMapObject> toRemove = new ArrayList<>();

        for (PlacemarkMapObject pmo : markers.keySet()) {

            if (pmo == null) {
                continue;
            }

            MapMarker marker = markers.get(pmo);

            if (marker == null) {
                continue;
            }

            if (marker.getId() == null) {
                continue;
            }

            MapObjectTapListener listener;

            if (marker.getId() > 0 && !containsMarker(crewMarkers, marker)) {
                toRemove.add(pmo);
                listener = findTapListener(marker);

                // The placemark is already queued for removal, so a missing listener only skips
                // the table cleanup.
                if (listener == null) {
                    continue;
                }

                tapListeners.remove(listener);
            } else if (marker.getId() < 0 && (marker.getId() == -101 && (markersDisplayingType == MarkerType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS ||
                    markersDisplayingType == MarkerType.DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS ||
                    markersDisplayingType == MarkerType.ORDERED_CREW_AND_DEPARTURE_ADDRESS)) ||
                    (marker.getId() == -100 && markersDisplayingType == MarkerType.ORDERED_CREW_AND_ARRIVAL_ADDRESS)) {
                toRemove.add(pmo);
                listener = findTapListener(marker);

                if (listener == null) {
                    continue;
                }

                tapListeners.remove(listener);
            }
        }

        for (PlacemarkMapObject pmo : toRemove) {
            // Only valid placemarks are taken out of the table and the layer.
            if (pmo != null && pmo.isValid()) {
                markers.remove(pmo);
                markerLayer.remove(pmo);
            }
        }
    }
}
