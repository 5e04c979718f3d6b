/*
 * A map view built on osmdroid that draws vehicle and address markers, animates vehicles along
 * their queued route points, and publishes the map centre, shifted to the pin's on-screen
 * position, as the user scrolls. startTracking must run first: it inflates the layout and sets
 * mapView, which nearly every other method reads. showMarkers is the main entry for data: it
 * removes markers missing from the new list, creates or updates the rest, and chains route
 * animations through animateMarker, scheduleMove and the animator listeners. markerByOverlay and
 * runningAnimators tie each osmdroid Marker to its MapMarker and to its current animator.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.Marker;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew.model.RoutePoint;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.utils.DistanceCalculator;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.utils.geo.PixelOffsetCalculator;
import ru.zenrenix.taxophone.view.view.map.controller.CrewMarkers;
import ru.zenrenix.taxophone.view.view.model.GeoPoint;
import ru.zenrenix.taxophone.view.view.model.MapMarker;
import ru.zenrenix.taxophone.view.view.model.MarkerType;

public class OsmMapView extends MapViewBase {

    /**
     * Maps each osmdroid marker to the MapMarker it was created from; animations read route queues
     * and the current route point from this stored object, not from later lists.
     */
    private HashMap<Marker, MapMarker> markerByOverlay = new HashMap<>(CrewManager.getInstance().getMaxCrewsCount());
    /**
     * Holds the animator currently moving each marker, so showMarkers does not start a second
     * animation on a marker that is still moving.
     */
    private HashMap<Marker, ValueAnimator> runningAnimators = new HashMap<>();
    /**
     * Zoom level shared between moveCameraTo and the zoom-out loop in errorHandler, which lowers
     * it on each step.
     */
    private double zoomLevel;
    /**
     * The latest zoom-out loop; an older loop sees it has been replaced and stops.
     */
    private Runnable zoomOutRunnable;

    protected MapView mapView;
    protected org.osmdroid.events.MapListener mapListener;

    public OsmMapView(Context context) {
        super(context);
        // Each constructor sets the osmdroid user agent before any tile is requested.
        updateMapPosition();
    }

    public OsmMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateMapPosition();
    }

    public OsmMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateMapPosition();
    }


    /**
     * Builds comma-separated id strings for the MARKERS log.
     */
    private static class MarkerIdLog {

        /**
         * Drops the last character, which callers always fill with a trailing comma; an empty
         * builder gives "".
         */
        private static String stripTrailingComma(String str) {

            if (TextUtils.isEmpty(str)) return "";
            return str.substring(0, str.length() - 1);
        }

        /**
         * Set as a side effect of idsOfOverlays, so it must be read only after that call, as
         * showMarkers does.
         */
        private static int idCount;
        /**
         * Lists every marker overlay, writing "NO ID" for markers without an id and counting only
         * those that have one in idCount.
         */
        private static String idsOfOverlays(MapView mapView) {

            // Обнуление счетчика
            idCount = 0;

            if (mapView == null) return "";

            StringBuilder strings = new StringBuilder();
            for (org.osmdroid.views.overlay.Overlay overlay : Collections.unmodifiableList(mapView.getOverlays())) {

                // Учитываются только маркеры
                if (overlay instanceof Marker) {

                    Marker marker = (Marker) overlay;

                    String string;
                    if (TextUtils.isEmpty(marker.getId())) {

                        string = "NO ID";
                    } else {

                        idCount++;
                        string = marker.getId();
                    }

                    strings.append(string).append(",");
                }
            }

            return stripTrailingComma(strings.toString());
        }
    }

    /**
     * Converts the pixel gap between the view's vertical centre and the pin's top margin into a
     * latitude shift. GroundResolution gives metres per pixel at this latitude and zoom; for
     * example, a 1000 px tall view with a 200 px margin gives a 300 px gap, which at about 4.78
     * m/px (zoom 15, equator) is about 1433. The product is truncated to int before
     * PixelOffsetCalculator turns it into degrees.
     */
    @Override
    protected GeoPoint offsetPointForPin(GeoPoint center, double zoomLevel, boolean fromCenter) {

        // Разница между центром карты и подложкой транспорта от верхнего края в метрах
        double distances = TileSystem.GroundResolution(center.getLatitude(), zoomLevel)
                * (getHeight() / 2 - getPinViewTopMarginPx());

        // Приведение к градусам
        double offsetLatitudeDegrees = PixelOffsetCalculator.pixelsToLatitudeDelta(
                (int) distances,
                center.getLatitude()
        );

        // Применение сдвига
        GeoPoint offsetCenter = new GeoPoint();
        offsetCenter.setLongitude(center.getLongitude());
        // fromCenter true moves from the map centre to the pin by adding the shift; false
        // subtracts it to find the centre that puts a given point under the pin.
        offsetCenter.setLatitude(fromCenter ? center.getLatitude() + offsetLatitudeDegrees : center.getLatitude() - offsetLatitudeDegrees);

        return offsetCenter;
    }

    /**
     * Clears markers when the list is null or a full refresh is asked for, then removes stale
     * markers, sorts the rest by time and either creates or updates each one. New vehicles start
     * one after another, delayed by the gaps between their first route timestamps, so their
     * movements replay in recorded order.
     */
    @Override
    protected void showMarkers(List<MapMarker> crews, boolean updateAll) {
        ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS", "--------------");

        // Затирание ранее выставленных меток
        if (crews == null || updateAll) updateMapMarkers();

        // Карта ещё не создана
        if (mapView == null) return;

        // Метки транспорта не пришли
        if (crews == null) return;

        // Id lists used only for the log lines at the end.
        StringBuilder addMarkerIds = new StringBuilder();
        StringBuilder updateMarkerIds = new StringBuilder();

        // Удаление старых маркеров
        onCrewsLoaded(crews);

        // Хранение временных меток наложения машин
        Calendar prevTimestamp = null;

        // Сортировка маркеров
        Collections.sort(crews, CrewMarkers.getTimeComparator());

        // Counts for the log lines; every marker that is handled is counted as either added or
        // updated.
        int addMarkers = 0;
        int updateMarkers = 0;

        for (MapMarker mapMarker : crews) {

            // Попытка поиска
            Marker marker = findMarkerOverlay(mapMarker);

            // Маркера нет на карте
            if (marker == null) {

                // Новый маркер
                marker = createMarkerOverlay(mapMarker);

                // Only a null MapMarker yields no overlay; it is skipped.
                if (marker == null) continue;

                // Создание маркера
                mapView.getOverlays().add(marker);
                // The marker must be registered here before scheduleMove, because animateMarker
                // looks up its MapMarker in this map.
                markerByOverlay.put(marker, mapMarker);
                // The first new marker that has a route point fixes the reference time; if it has
                // none, the next new marker is treated as first as well.
                if (prevTimestamp == null) {

                    // Мгновенно
                    scheduleMove(marker, 0);
                    RoutePoint routePoint = mapMarker.getRoutePoints().peek();
                    if (routePoint != null) prevTimestamp = routePoint.getTimestamp();
                } else {

                    // Время начала анимации
                    RoutePoint routePoint = mapMarker.getRoutePoints().peek();
                    if (routePoint != null) {

                        Calendar calendar = routePoint.getTimestamp();

                        // Запуск с задержкой
                        scheduleMove(marker, Math.max(calendar.getTimeInMillis() - prevTimestamp.getTimeInMillis(), 0));

                        // Chains the reference, so each delay is measured from the marker
                        // scheduled just before it.
                        prevTimestamp = calendar;
                    }
                }

                addMarkerIds.append(marker.getId()).append(",");

                addMarkers++;
            } else {

                // Сохранение очереди
                copyMarkerQueue(marker, mapMarker);

                // Анимация
                ValueAnimator running = runningAnimators.get(marker);
                // A marker whose animator is still running picks up the new queue when that
                // animator ends, because the end listener calls animateMarker while points remain.
                if (running == null || !running.isRunning()) {
                    animateMarker(marker);
                }

                updateMarkerIds.append(marker.getId()).append(",");

                updateMarkers++;
            }
        }

        ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS",
                String.format(Locale.US, "Markers added (%1$d): %2$s", addMarkers, OsmMapView.MarkerIdLog.stripTrailingComma(addMarkerIds.toString())));
        ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS",
                String.format(Locale.US, "Markers updated (%1$d): %2$s", updateMarkers, OsmMapView.MarkerIdLog.stripTrailingComma(updateMarkerIds.toString())));

        ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS",
                String.format(Locale.US, "Overlay list size %1$d elements", mapView.getOverlays().size()));
        // Must run before idCount is read on the next line, since this call resets and fills it.
        String idsOfOverlays = OsmMapView.MarkerIdLog.idsOfOverlays(mapView);
        ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS",
                String.format(Locale.US, "Markers in overlay list (%1$d): %2$s", OsmMapView.MarkerIdLog.idCount, idsOfOverlays));

    }

    /**
     * Uses the standard OpenStreetMap tile source and then tunes the tile cache; mapView must
     * already be set.
     */
    protected void setupTileSource(MapView mapView) {
        mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
        subscribePinMoves();
    }

    /**
     * Only acts when the map is zoomed in past level 13, and then starts a stepwise zoom-out
     * around the point; userMovedMap stays true until that loop ends.
     */
    @Override
    public void moveCameraTo(GeoPoint point) {

            this.userMovedMap = true;
            zoomLevel = mapView.getZoomLevelDouble();
            if (zoomLevel > 13) {
                errorHandler(point);
            }
    }

    /**
     * Centres on the given point, not on the centre of the box, then zooms so the box's latitude
     * and longitude spans fit.
     */
    @Override
    protected void moveCameraToBounds(GeoPoint center, List<GeoPoint> points) {
        List<org.osmdroid.util.GeoPoint> mPoints = new ArrayList<>();

        for (GeoPoint point : points) {
            mPoints.add(point.toOsmPoint());
        }

        // Область, охватывающая все точки
        org.osmdroid.util.BoundingBox zoomBoxReal = org.osmdroid.util.BoundingBox.fromGeoPoints(mPoints);

        // Текущий центр
        mapView.getController().setCenter(center.toOsmPoint());

        // Зум
        mapView.getController().zoomToSpan(zoomBoxReal.getLatitudeSpan(), zoomBoxReal.getLongitudeSpan());
    }

    /**
     * The animate flag is stored in mapLoaded, so scroll events caused by this move publish the
     * pin position only when animate is true.
     */
    @Override
    public void moveCameraWithAnimation(GeoPoint point, boolean zoomOut, boolean animate) {
        mapLoaded = animate;

        // A point with latitude or longitude exactly 0 is treated as unset and ignored.
        if(point == null || point.getLongitude() == 0 || point.getLatitude() == 0) return;

        // Коррекция координат по положению транспорта в приложении
        org.osmdroid.util.GeoPoint newPoint;
        // With correction on, the camera target is shifted so the given point ends up under the
        // pin, not at the view's centre.
        if (useCoordinatesCorrection) {
            GeoPoint offsetPoint = offsetPointForPin(point, mapView.getZoomLevelDouble(), false);
            newPoint = new org.osmdroid.util.GeoPoint(offsetPoint.getLatitude(), offsetPoint.getLongitude());
        } else {
            newPoint = new org.osmdroid.util.GeoPoint(point.getLatitude(), point.getLongitude());
        }

        // Центрирование камеры на новые точки
        mapView.getController().animateTo(newPoint);
    }

    /**
     * Linear search for a vehicle id; null entries and entries without an id never match, and a
     * null list matches nothing.
     */
    protected boolean containsMarkerId(List<MapMarker> crews, int vehicleId) {

        if (crews == null) return false;

        for (MapMarker cr : crews) {

            if (cr == null) continue;
            if (cr.getId() == null) continue;
            // The int is boxed, so equals compares values.
            if (cr.getId().equals(vehicleId)) return true;
        }

        return false;
    }

    /**
     * Covers the map with four semi-transparent, strokeless rectangles whose corners come from
     * fillLocation. They are added before any marker, so every marker added later follows them in
     * the overlay list.
     */
    @Override
    protected void initMap() {

        // Новые overlay
        // Полигон, который ограничивает поле работы карты
        List<org.osmdroid.util.GeoPoint> mPoints;

        mPoints = fillLocation(new org.osmdroid.util.BoundingBox(85D, 0D, 0D, 180D));
        mapView.getOverlays().add(createOverlayMap(mapView, mPoints, 0F));

        mPoints = fillLocation(new org.osmdroid.util.BoundingBox(0D, 0D, -85D, 180D));
        mapView.getOverlays().add(createOverlayMap(mapView, mPoints, 0F));

        mPoints = fillLocation(new org.osmdroid.util.BoundingBox(85D, -180D, 0D, 0D));
        mapView.getOverlays().add(createOverlayMap(mapView, mPoints, 0F));

        mPoints = fillLocation(new org.osmdroid.util.BoundingBox(0D, -180D, -85D, 0D));
        mapView.getOverlays().add(createOverlayMap(mapView, mPoints, 0F));
    }

    /**
     * Order matters: the layout must be inflated and mapView found before the tile setup,
     * overlays, zoom limits and scroll listener, which all use mapView.
     */
    @Override
    public void startTracking() {

        // Подготовка представления контрола
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_osm, this, true);
        mapView = findViewById(R.id.osm_map_view);
        mapView.setMultiTouchControls(true);
        // Hides osmdroid's zoom buttons; zooming is left to multi-touch gestures.
        mapView.getZoomController().setVisibility(org.osmdroid.views.CustomZoomButtonsController.Visibility.NEVER);

        setupTileSource(mapView);

        // Создание дополнительных overlay
        initMap();

        // Ограничение зума и подписка на изменение положения центра карты
        onMapStarted();
        onMapStopped();

        super.startTracking();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch marks the map as loaded, so scrolls the user makes from then on publish the
        // pin position.
        mapLoaded = true;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Applies zoom limits from MapSettings when limiting is on, otherwise a 4–21 range, then sets
     * the default zoom from settings.
     */
    @Override
    protected void onMapStarted() {

        // Ограничение зума
        if (MapSettings.getInstance().isZoomLimited()) {
            int zoomLimitMin = MapSettings.getInstance().getMinZoom();
            int zoomLimitMax = MapSettings.getInstance().getMaxZoom();

            mapView.setMinZoomLevel((double) zoomLimitMin);
            mapView.setMaxZoomLevel((double) zoomLimitMax);
        } else {
            mapView.setMinZoomLevel(4D);
            mapView.setMaxZoomLevel(21D);
        }
        mapView.getController().setZoom(MapSettings.getInstance().getDefaultZoom());
    }

    /**
     * Registers the scroll listener that feeds pinPositionSubject; cancelGeocoding removes it
     * through the same field.
     */
    @Override
    protected void onMapStopped() {

        mapListener = new org.osmdroid.events.MapListener() {
            @Override
            public boolean onScroll(org.osmdroid.events.ScrollEvent mapScrollEvent) {

                // Copies the centre into the app's GeoPoint so the pin offset can be applied to
                // it.
                GeoPoint center = new GeoPoint();
                center.setLatitude(mapView.getMapCenter().getLatitude());
                center.setLongitude(mapView.getMapCenter().getLongitude());

                // Применение сдвига, связанного с подложкой транспорта, – если включено
                if (useCoordinatesCorrection) center = offsetPointForPin(center, mapView.getZoomLevelDouble(), true);

                // Прошла загрузка
                if (mapLoaded) {

                    // Вбрасывание координат центра карты в подписку
                    pinPositionSubject.onNext(center);
                }

                // Returning false leaves the event for other listeners.
                return false;
            }

            @Override
            public boolean onZoom(org.osmdroid.events.ZoomEvent mapZoomEvent) {
                return false;
            }
        };

        mapView.addMapListener(mapListener);
    }

    @Override
    protected boolean isReadyToShow() {
        return true;
    }

    /**
     * Unlike the scroll listener, this applies the pin offset whether or not correction is on.
     */
    @Override
    protected GeoPoint getPinPosition() {

        org.osmdroid.api.IGeoPoint mapCenter = mapView.getMapCenter();
        GeoPoint center = new GeoPoint(mapCenter.getLatitude(), mapCenter.getLongitude());
        center = offsetPointForPin(center, mapView.getZoomLevelDouble(), true);

        return center;
    }

    /**
     * Stops any camera animation and clears the user-moved flag; markers stay in place.
     */
    @Override
    public void clearMap() {
        mapView.getController().stopAnimation(false);
        userMovedMap = false;
    }

    /**
     * Removes the markers, stops pin-position updates and drops cached tiles.
     */
    @Override
    public void cancelGeocoding() {

        // Стирание маркеров с карты
        updateMapMarkers();

        // Обрыв подписки на изменение положения камеры
        mapView.removeMapListener(mapListener);

        mapView.getTileProvider().clearTileCache();
    }

    /**
     * Runs once from setupTileSource: it turns off density scaling, clears the cache's
     * protected-tile computers and its contents, disables automatic capacity growth and flags the
     * cache as under memory pressure.
     */
    protected void subscribePinMoves() {

        // Отключение масштабирования тайлов по плотности экрана
        mapView.setTilesScaledToDpi(false);

        // Настройка провайдера тайлов и его кэша
        mapView.getTileProvider().getTileCache().getProtectedTileComputers().clear();

        mapView.getTileProvider().clearTileCache();

        mapView.getTileProvider().getTileCache().setAutoEnsureCapacity(false);

        mapView.getTileProvider().getTileCache().setStressedMemory(true);
    }

    /**
     * Sets the global osmdroid configuration, so it affects every map view in the process.
     */
    private void updateMapPosition() {

        // Идентификатор приложения для конфигурации osmdroid
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("YOUR_APP_ID");
    }

    // Удаление маркеров с карты
    public void updateMapMarkers() {
        // An empty list removes every marker with a positive id, and the address markers that the
        // current display type allows; markers with id 0 or with an empty or non-numeric id stay.
        onCrewsLoaded(new ArrayList<>());

        ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS", "All markers removed");
    }

    // Удаление маркеров, которых нет в переданном списке
    private void onCrewsLoaded(List<MapMarker> crews) {
        List<Marker> removeMarkers = new ArrayList<>();
        StringBuilder removeMarkerIds = new StringBuilder();

        // Ручная проверка каждого элемента на соответствие
        if (crews != null) {
            for (org.osmdroid.views.overlay.Overlay overlay : Collections.unmodifiableList(mapView.getOverlays())) {

                // Маркеры
                if (overlay instanceof Marker) {

                    Marker marker = (Marker) overlay;


                    if (TextUtils.isEmpty(marker.getId())) continue;

                    try {
                        int vehicleId = Integer.parseInt(marker.getId());

                        // Транспорт, которого больше нет в списке
                        if ((vehicleId > 0 && !containsMarkerId(crews, vehicleId)) ||

                                (vehicleId < 0 && (

                                        // Адрес отправления
                                        (vehicleId == -101 && (

                                                markersDisplayingType == MarkerType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS ||
                                                        markersDisplayingType == MarkerType.DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS ||
                                                        markersDisplayingType == MarkerType.ORDERED_CREW_AND_DEPARTURE_ADDRESS

                                        )) ||

                                                // Точка прибытия
                                                (vehicleId == -100 && markersDisplayingType == MarkerType.ORDERED_CREW_AND_ARRIVAL_ADDRESS)

                                ))) {

                            removeMarkers.add(marker);
                        }

                    } catch (NumberFormatException e) {
                        // Нечисловой идентификатор пропускается
                    }


                }

            }
        }

        for (Marker marker : removeMarkers) {
            mapView.getOverlays().remove(marker);
            // Also dropped from the lookup map, so a pending scheduled animation for this marker
            // finds no MapMarker and does nothing.
            markerByOverlay.remove(marker);
            removeMarkerIds.append(marker.getId()).append(",");
        }

        ErrorLogger.getInstance().log(OsmMapView.class, "MARKERS",
                String.format(Locale.US, "Markers removed (%1$d): %2$s", removeMarkers.size(), OsmMapView.MarkerIdLog.stripTrailingComma(removeMarkerIds.toString())));
    }

    /**
     * Runs animateMarker on the main thread after the delay; the timer waits on the io scheduler.
     * The disposable is kept in animationDisposables so it can be disposed, and errors go to the
     * error log.
     */
    private void scheduleMove(Marker marker, long delay) {
        io.reactivex.disposables.Disposable disposable = io.reactivex.Completable
                .timer(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        () -> runScheduledAnimation(marker),
                        ErrorLogger.getInstance()::logError
                );
        animationDisposables.add(disposable);
    }

    /**
     * Declared with throws Exception to match the signature of the RxJava action that calls it.
     */
    private void runScheduledAnimation(Marker marker) throws Exception {
        animateMarker(marker);
    }

    private void moveMarker(Marker marker, LatLng newPos) {
        if (marker == null || newPos == null) return;
        setMarkerPosition(marker, new org.osmdroid.util.GeoPoint(newPos.latitude, newPos.longitude));
    }

    /**
     * Invalidates the map so the moved marker is redrawn.
     */
    private void setMarkerPosition(Marker marker, org.osmdroid.util.GeoPoint newPosition) {
        if (marker == null || newPosition == null) return;
        marker.setPosition(newPosition);
        mapView.invalidate();
    }

    /**
     * The stored MapMarker keeps driving the animation, so only its route queue is replaced by the
     * incoming one; if both are the same object, nothing changes.
     */
    private void copyMarkerQueue(Marker marker, MapMarker mapMarker) {
        MapMarker localMarker = markerByOverlay.get(marker);
        if (localMarker != null && localMarker != mapMarker) {
            localMarker.setRoutePoints(mapMarker.getRoutePoints());
        }
    }

    /**
     * Ties one animation leg from 'from' to 'to' to the marker's route state. On a full run it
     * starts the next leg; if the animation ends early, it keeps 'from', with its remaining time,
     * as the current point so the next animateMarker resumes it.
     */
    private Animator.AnimatorListener createMoveListener(final Marker marker,
                                                         final RoutePoint from,
                                                         final RoutePoint to,
                                                         final long duration,
                                                         final ValueAnimator animator,
                                                         final MapMarker localMarker,
                                                         final Queue<RoutePoint> routePoints) {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The start time is needed in onAnimationEnd to tell a full run from an early end.
                from.setStartTime(System.currentTimeMillis());
                from.setRemainingTime(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                long duration1 = System.currentTimeMillis() - from.getStartTime();
                // Removed before animateMarker below, so the next leg's animator, which
                // animateMarker stores under the same key, is not removed straight after being
                // added.
                runningAnimators.remove(marker);
                if (duration1 < duration) {
                    // For example, a 3000 ms leg that ends after 1200 ms stores 1800 ms as
                    // remaining time.
                    from.setRemainingTime(Math.max(duration - duration1, 0));
                    localMarker.setCurrentRoutePoint(from);
                } else if (!routePoints.isEmpty()) {
                    localMarker.setCurrentRoutePoint(null);
                    animateMarker(marker);
                } else {
                    // With the queue empty, the last target becomes the current point, ready for
                    // when new points arrive.
                    localMarker.setCurrentRoutePoint(to);
                }

                // Drops the finished animator from the shared animators list it was added to.
                animators.remove(animator);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
    }

    private ValueAnimator.AnimatorUpdateListener createUpdateListener(final Marker marker,
                                                                      final RoutePoint from,
                                                                      final MapMarker localMarker) {
        return animation -> onAnimatedPosition(from, localMarker, marker, animation);
    }

    /**
     * Moves 'from' along with the animation, so a resumed leg starts from the last drawn position
     * instead of jumping back to the leg's start.
     */
    private void onAnimatedPosition(RoutePoint from, MapMarker localMarker, Marker marker, ValueAnimator animation) {
        if (!(animation.getAnimatedValue() instanceof LatLng)) return;

        LatLng latLng = (LatLng) animation.getAnimatedValue();
        if (latLng == null) return;

        if (from != null) {
            from.setLatLng(latLng);
        }
        if (localMarker != null) {
            localMarker.setCurrentRoutePoint(from);
        }
        // Every animated marker also updates the pin coordinates on each frame.
        setPinCoordinates(latLng.latitude, latLng.longitude);
        setMarkerPosition(marker, new org.osmdroid.util.GeoPoint(latLng.latitude, latLng.longitude));
    }

    /**
     * Passes the tapped vehicle id to crewCountSubject.
     */
    private boolean onMarkerTapped(int id, Marker marker, MapView mapView) {
        crewCountSubject.onNext(id);
        // Returning false does not consume the tap.
        return false;
    }

    /**
     * Builds a flat, centre-anchored marker with no info window, whose icon is rendered from
     * createMarkerView. A MapMarker without an id produces a marker without an id, which
     * findMarkerOverlay and onCrewsLoaded skip.
     */
    private Marker createMarkerOverlay(MapMarker mapMarker) {
        if (mapMarker == null) return null;

        Marker marker = new Marker(mapView);
        marker.setInfoWindow((org.osmdroid.views.overlay.infowindow.MarkerInfoWindow) null);
        marker.setFlat(true);
        if (mapMarker.getId() != null) {
            marker.setId(mapMarker.getId().toString());

            final int id = mapMarker.getId();
            // Only vehicle markers, which have positive ids, react to taps.
            if (id > 0) {
                marker.setOnMarkerClickListener((tappedMarker, tappedMapView) -> onMarkerTapped(id, tappedMarker, tappedMapView));
            }
        }

        Bitmap bitmap = DrawableLoader.toBitmap(createMarkerView(mapMarker));
        marker.setIcon(new BitmapDrawable(getResources(), bitmap));
        marker.setAnchor(0.5F, 0.5F);
        return marker;
    }


    /**
     * Starts one leg of a vehicle's movement. applyRoute supplies the start point and the queue
     * head is the target, which stays queued until the next leg polls it. For example, with queue
     * [A, B, C]: A is polled and the leg runs A→B; at the end B is polled and B→C runs; then one
     * point is left, so applyRoute snaps the marker to its position and the chain stops.
     */
    private void animateMarker(Marker marker) {
        RoutePoint from = applyRoute(marker);
        if (from == null) return;

        MapMarker localMarker = markerByOverlay.get(marker);
        if (localMarker == null) return;

        Queue<RoutePoint> routePoints = localMarker.getRoutePoints();
        if (routePoints.isEmpty()) return;

        RoutePoint to = routePoints.peek();
        // A target that is not animatable leaves the marker where it is.
        if (to == null || !to.isAnimatable()) return;

        float bearingTo = from.getBearingTo(to);
        // A value of -1 means 'from' has no bearing to 'to', so it is computed from the two
        // coordinates.
        if (bearingTo == -1f) {
            DistanceCalculator calculator = new DistanceCalculator();
            bearingTo = calculator.calculateBearing(from.getLatLng(), to.getLatLng());
        }

        final float angle = bearingTo;
        // The icon is reloaded from the crew type's resource and rotated to face the direction of
        // travel.
        Bitmap rotated = DrawableLoader.loadRotatedBitmap(
                CrewType.getIconResource(localMarker.getCrewType(CrewMarkers.getMarkerSize())), angle);
        marker.setIcon(new BitmapDrawable(getResources(), rotated));

        // A leg without its own duration uses the default duration.
        long duration = from.getDuration() != 0 ? from.getDuration() : from.getDefaultDuration();

        ValueAnimator valueAnimator = ValueAnimator.ofObject(new DistanceCalculator.LatLngEvaluator(), from.getLatLng(), to.getLatLng());

        // If the vehicle stands still, nothing is animated: the marker is placed, the target is
        // consumed and the next leg is tried once the leg's duration has passed.
        if (from.isSameLocation(to)) {
            moveMarker(marker, localMarker.getPosition());
            routePoints.poll();
            scheduleMove(marker, duration);
            return;
        }

        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(interpolator);
        valueAnimator.addUpdateListener(createUpdateListener(marker, from, localMarker));
        valueAnimator.addListener(createMoveListener(marker, from, to, duration, valueAnimator, localMarker, routePoints));
        animators.add(valueAnimator);
        // Recorded so showMarkers and the end listener can tell that this marker is already
        // moving.
        runningAnimators.put(marker, valueAnimator);
        valueAnimator.start();
    }

    /**
     * Scans all overlays for a marker whose id parses to the MapMarker's id; markers with empty or
     * non-numeric ids never match.
     */
    private Marker findMarkerOverlay(MapMarker mapMarker) {
        if (mapMarker == null) return null;

        // Просмотр уже установленных ранее транспортных средств
        for (org.osmdroid.views.overlay.Overlay overlay : Collections.unmodifiableList(mapView.getOverlays())) {
            if (overlay instanceof Marker) {
                Marker marker = (Marker) overlay;

                if (TextUtils.isEmpty(marker.getId())) continue;

                try {
                    int vehicleId = Integer.parseInt(marker.getId());
                    // Найден!
                    if (mapMarker.getId() != null && mapMarker.getId().equals(vehicleId)) {
                        return marker;
                    }
                } catch (NumberFormatException e) {
                    // Нечисловой идентификатор пропускается
                }
            }
        }

        // Новый транспорт
        return null;
    }

    /**
     * Picks the start point for the next leg, or returns null and places the marker directly.
     * Address markers, which have negative ids, are always snapped to their position first;
     * vehicles are snapped when fewer than two route points remain.
     */
    private RoutePoint applyRoute(Marker marker) {
        if (marker == null) return null;

        MapMarker localMarker = markerByOverlay.get(marker);
        if (localMarker == null) return null;

        if (localMarker.getId() == null) return null;

        if (localMarker.getId() < 0) {
            moveMarker(marker, localMarker.getPosition());
        }

        Queue<RoutePoint> routePoints = localMarker.getRoutePoints();
        if (routePoints.size() <= 1) {
            if (localMarker.getId() > 0) {
                moveMarker(marker, localMarker.getPosition());
            }
            return null;
        }

        RoutePoint currentRoutePoint = localMarker.getCurrentRoutePoint();
        // A leg that ended early, and whose current point is still animatable, is resumed from
        // where it stopped instead of consuming a new point.
        if (currentRoutePoint != null && currentRoutePoint.isAnimatable()) {
            return currentRoutePoint;
        }

        return routePoints.poll();
    }

    /**
     * Turns a bounding box into its corner points, converted to osmdroid GeoPoint, for use as a
     * polygon outline.
     */
    private List<org.osmdroid.util.GeoPoint> fillLocation(org.osmdroid.util.BoundingBox boundingBox) {
        // Углы прямоугольника
        List<org.osmdroid.api.IGeoPoint> gps = org.osmdroid.views.overlay.Polygon.pointsAsRect(boundingBox);
        List<org.osmdroid.util.GeoPoint> location = new ArrayList<>();

        for (org.osmdroid.api.IGeoPoint gp : gps) {
            location.add(new org.osmdroid.util.GeoPoint(gp.getLatitude(), gp.getLongitude()));
        }

        return location;
    }

    /**
     * Fill and stroke both use the semi-transparent map layer colour; stockWidth sets the outline
     * width, which initMap passes as 0.
     */
    private org.osmdroid.views.overlay.Polygon createOverlayMap(MapView mapView, List<org.osmdroid.util.GeoPoint> polygonPoints, float stockWidth) {
        org.osmdroid.views.overlay.Polygon polygon = new org.osmdroid.views.overlay.Polygon(mapView);
        polygon.setPoints(polygonPoints);
        polygon.setStrokeWidth(stockWidth);
        polygon.setStrokeColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.map_semi_transparent_layer));
        polygon.setFillColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.map_semi_transparent_layer));
        polygon.setInfoWindow((InfoWindow) null);

        return polygon;
    }

    /**
     * Every 2 s, reapplies the stored zoom around the point and then lowers it by 0.025 while it
     * stays above 13 and ripple animation mode is on. For example, from 13.05 it runs at about
     * 13.05, 13.025 and 13.0, then ends and clears userMovedMap.
     */
    private void errorHandler(GeoPoint point) {
        // Постепенное отдаление камеры от точки
        final Handler handler = new Handler();
        handler.post(zoomOutRunnable = new Runnable() {
            @Override
            public void run() {
                // A loop that has been replaced by a newer call to errorHandler exits here on its
                // next run.
                if (zoomOutRunnable != this) return;
                org.osmdroid.util.GeoPoint location = new org.osmdroid.util.GeoPoint(point.getLatitude(), point.getLongitude());


                mapView.getController().setZoom(zoomLevel);

                mapView.getController().animateTo(location);

                if (zoomLevel > (13) && isRippleAnimationMode()) {
                    zoomLevel = zoomLevel - 0.025f;
                    handler.postDelayed(this, 2000);
                } else {
                    // Clears anything still queued on this handler before the loop ends.
                    handler.removeCallbacksAndMessages(null);
                    userMovedMap = false;
                }
            }
        });
    }
}
