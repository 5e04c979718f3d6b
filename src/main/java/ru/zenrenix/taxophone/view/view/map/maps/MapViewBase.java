/*
 * Abstract Android map view that decides which markers to draw and where to point the camera,
 * using the current order, order draft and crew data held in singleton repositories. It also
 * reverse-geocodes the pin position through a debounced Rx pipeline and writes the found address
 * into the order. Subclasses supply the drawing and camera primitives, and this class supplies the
 * policy. updateContent runs the marker step and then the camera step once the map reports it is
 * ready. startTracking must build the geocoding observable before subscribePinPosition or start
 * can subscribe to it, and every subscription except the crews-count one is collected in one
 * composite that cancelGeocoding clears.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import io.reactivex.functions.Function;
import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Observable;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address3.AddressSearchRepository;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.GeoLocation;
import ru.zenrenix.taxophone.provider.address.source.AddressFilter;
import ru.zenrenix.taxophone.provider.address.source.SearchSettings;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.crewtype.model.CrewType;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.location.LocationPreferences;
import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order.model.address.BaseAddress;
import ru.zenrenix.taxophone.provider.order.model.address.CoordinatesAddress;
import ru.zenrenix.taxophone.provider.order.model.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.animation.RippleAnimator;
import ru.zenrenix.taxophone.animation.ViewAnimations;
import ru.zenrenix.taxophone.utils.location.LocationUtils;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.CustomMapMarkerView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.map.controller.CrewMarkers;
import ru.zenrenix.taxophone.view.view.model.AddressType;
import ru.zenrenix.taxophone.view.view.model.CrewListTab;
import ru.zenrenix.taxophone.view.view.model.GeoPoint;
import ru.zenrenix.taxophone.view.view.models.InitiatingState;
import ru.zenrenix.taxophone.view.view.model.MapMarker;
import ru.zenrenix.taxophone.view.view.model.MarkerType;

/**
 * Concrete maps implement the abstract camera and marker methods below, while all marker-type and
 * order-state decisions stay in this class.
 */
public abstract class MapViewBase extends BaseView {
	protected static final TimeInterpolator interpolator = new LinearInterpolator();

	protected boolean useCoordinatesCorrection;

	/**
	 * Used only on the first positioning pass when the map provider is not YANDEX, so
	 * setMapInitialPosition must be called before the first layout to take effect.
	 */
	protected GeoPoint mapInitialPosition = new GeoPoint();

	protected MapSettings.MapProvider mapType;
	protected boolean mapLoaded;
	/**
	 * Moves from FIRST_INITIATING to AFTER_FIRST_INITIATING at most once, through
	 * updateMapPosition or onLayout, and nothing here sets it back.
	 */
	private InitiatingState initiatingState = InitiatingState.FIRST_INITIATING;
	/**
	 * In ripple mode, a true value stops updateMapPosition from snapping the camera back to the
	 * departure address.
	 */
	public boolean userMovedMap = false;
	/**
	 * When true, the ORDERED_CREW_AND_ARRIVAL_ADDRESS positioning branch still computes a position
	 * but does not move the camera.
	 */
	private boolean userInteracted;
	/**
	 * One-shot switch: when it is false, the next geocoded address skips updateMapPosition and
	 * resets this flag to true.
	 */
	private boolean needToAnimateAfterGeocoding = true;
	protected MarkerType markersDisplayingType;
	/**
	 * Must be set before the first geocoded address arrives and before main-screen positioning,
	 * because applyRoute and updateMapPosition call equals on it directly.
	 */
	private AddressType addressTypeToSelectByMoving;
	/**
	 * Non-null only while the ripple animator runs, which lets startCrewsTimer and stopCrewsTimer
	 * be called repeatedly without effect.
	 */
	private RippleAnimator crewsTimer;
	private boolean shouldShowMarkers;
	/**
	 * Set once the camera has been fitted to the departure point and route crews, so later passes
	 * in available-crews mode return early; nothing in this class clears it.
	 */
	private boolean crewsRequested;
	private boolean shouldUseGeocoding;
	private MapListener listener;
	/**
	 * Built by subscribePinMoves and subscribed by subscribePinPosition, so it stays null until
	 * startTracking runs with geocoding enabled.
	 */
	private Observable<AddressDraft> addressObservable;
	private io.reactivex.disposables.Disposable pinDisposable;
	private io.reactivex.disposables.Disposable crewsCountDisposable;
	private io.reactivex.disposables.Disposable crewsListDisposable;
	/**
	 * A null value means the NEAREST tab; getAvailableCrews fills it in, and each ordered or
	 * main-screen display resets it to null.
	 */
	private CrewListTab selectedListTab;

	/**
	 * Subclasses push map-centre positions here, and each push enters the geocoding pipeline built
	 * in subscribePinMoves.
	 */
	protected PublishSubject<GeoPoint> pinPositionSubject = PublishSubject.create();

	/**
	 * Counts pushed here reach the listener only while the marker type is
	 * DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS, because of the filter in subscribeCrewCount.
	 */
	protected PublishSubject<Integer> crewCountSubject = PublishSubject.create();

	/**
	 * Holds the pin, crew-count and crews-list subscriptions so that cancelGeocoding can end them
	 * together.
	 */
	private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

	protected io.reactivex.disposables.CompositeDisposable animationDisposables = new io.reactivex.disposables.CompositeDisposable();

	/**
	 * A copy-on-write list lets clearAnimations iterate and cancel animators while another
	 * animator is being added, without a ConcurrentModificationException.
	 */
	protected List<ValueAnimator> animators = new CopyOnWriteArrayList<>();

	/**
	 * Passed as the bring-to-front flag on the first draw of an ordered-crew display and cleared
	 * afterwards; the available-crews and ripple displays set it back to true.
	 */
	private boolean needToUpdateCrews = true;

	public MapViewBase(Context context) {
		super(context);
	}

	public MapViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * isPositionChanged and fastAnimation are passed straight through from the callers here; only
	 * the user-location move asks for a fast animation.
	 */
	public abstract void moveCameraWithAnimation(GeoPoint position, boolean isPositionChanged, boolean fastAnimation);

	public abstract void moveCameraTo(GeoPoint position);

	/**
	 * Declared for subclasses and not called in this class.
	 */
	protected abstract GeoPoint offsetPointForPin(GeoPoint position, double offsetPx, boolean relativeToMapCenter);

	/**
	 * Frames the given points, with position passed as the intended centre.
	 */
	protected abstract void moveCameraToBounds(GeoPoint position, List<GeoPoint> points);

	/**
	 * Every marker refresh in this class goes through this method; the second argument comes from
	 * redraw or first-draw flags.
	 */
	protected abstract void showMarkers(List<MapMarker> markerList, boolean isBringToFront);

	protected abstract void initMap();

	protected abstract void onMapStarted();

	protected abstract void onMapStopped();

	protected abstract boolean isReadyToShow();

	/**
	 * Read once when subscribePinMoves builds the pipeline, to supply the fallback centre used if
	 * the outer stream fails.
	 */
	protected abstract GeoPoint getPinPosition();

	public abstract void clearMap();

	/**
	 * Subscribes at most once until disposeGeocoding clears the field. It picks the per-order
	 * crews stream when there is a current order and the general crews stream otherwise, loads on
	 * the io scheduler and observes on the main thread.
	 */
	private void subscribeCrewsList() {
		if (crewsListDisposable == null) {
			Flowable<? extends List<?>> crewsSingle;
			Order order = OrderRepository.getInstance().getCurrentOrder();

			if (order != null) {
				crewsSingle = CrewManager.getInstance().getOrderCrewsSingle();
			}
			else {
				crewsSingle = CrewManager.getInstance().getCrewsSingle();
			}

			// Either getter may return null, and in that case nothing is subscribed and the field
			// stays null, so the next call tries again.
			if (crewsSingle != null) {
				crewsListDisposable = crewsSingle
						.subscribeOn(io.reactivex.schedulers.Schedulers.io())
						.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
						.subscribe(MapViewBase::onCrewsLoaded, MapViewBase::logError);

				// Adding to the composite means cancelGeocoding also disposes this subscription,
				// alongside disposeGeocoding.
				disposables.add(crewsListDisposable);
			}
		}
	}

	private static void onCrewsLoaded(final List crewList) throws Exception {

	}

	private static void logError(Throwable throwable) throws Exception {
		ErrorLogger.getInstance().logError(throwable);
	}

	/**
	 * Despite its name, this ends only the crews-list subscription. Nulling the field lets
	 * subscribeCrewsList subscribe again later.
	 */
	private void disposeGeocoding() {
		io.reactivex.disposables.Disposable crewsListDisposable = this.crewsListDisposable;
		if (crewsListDisposable != null) {
			crewsListDisposable.dispose();
			this.crewsListDisposable = null;
		}
	}

	/**
	 * Ends the crew-updates subscription made by subscribeCrewsCount. That subscription is not in
	 * the composite, so this method and not cancelGeocoding is what stops it.
	 */
	private void disposeCrewsSubscription() {
		io.reactivex.disposables.Disposable crewsCountDisposable = this.crewsCountDisposable;
		if (crewsCountDisposable != null) {
			crewsCountDisposable.dispose();
			this.crewsCountDisposable = null;
		}
	}

	/**
	 * When markers are enabled, markersDisplayingType must be non-null because equals is called on
	 * it, and an unknown type draws nothing. When markers are disabled, the view falls back to
	 * main-screen crews plus the user location.
	 */
	private void updateMapMarkers() {
		if (shouldShowMarkers) {
			if (markersDisplayingType.equals(MarkerType.MAIN_SCREEN_CREWS)) {
				showNearestCrews();
			}
			else if (markersDisplayingType.equals(MarkerType.DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS)) {
				showCrewsWithRipple();
			}
			else if (markersDisplayingType.equals(MarkerType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)) {
				showAvailableCrews();
			}
			else if (markersDisplayingType.equals(MarkerType.ORDERED_CREW_AND_DEPARTURE_ADDRESS)) {
				showOrderedCrewAndDeparture();
			}
			else if (markersDisplayingType.equals(MarkerType.ORDERED_CREW_AND_ARRIVAL_ADDRESS)) {
				showOrderedCrewAndArrival();
			}
		}
		else {
			selectedListTab = null;

			// Resetting the type here also makes the positioning step that follows in
			// updateContent take the main-screen branch.
			setMarkersDisplayingType(MarkerType.MAIN_SCREEN_CREWS);

			updateCrewsForLocation(LocationPreferences.getInstance().getLocation());
		}
	}

	/**
	 * Create map marker
	 *
	 * @return {@link MapMarker} Map marker
	 */
	public MapMarker createMarker(Location location) {
		return new MapMarker(location);
	}

	/**
	 * Each dimension is rounded on its own before the two are added, so 24.6 px and 80.4 px give
	 * 25 + 80 = 105.
	 */
	protected int getPinViewTopMarginPx() {
		Resources res = getResources();
		int screenTopMarginPx = Math.round(res.getDimension(R.dimen.pre_screen_position_pin_top_margin));
		return screenTopMarginPx + Math.round(res.getDimension(R.dimen.pre_screen_approximate_height));
	}

	protected Bitmap getCurrentMarkerBitmap() {
		CrewType crewType = OrderProvider.getInstance().getCurrentCrewType();
		// Without a current crew type, the bitmap for type id 1 is used.
		int typeId = crewType != null ? crewType.getTypeId() : 1;

		return CrewType.getBitmap(typeId);
	}

	/**
	 * Builds a new view for every call: it sets the marker's layout and drawable first, then
	 * inflates the root view and fills its content.
	 */
	protected CustomMapMarkerView createMarkerView(MapMarker mapMarker) {
		CustomMapMarkerView markerView = new CustomMapMarkerView(getContext());
		markerView.setRootViewLayoutResource(mapMarker.getLayoutResource());
		markerView.setImageViewDrawable(mapMarker.getImageDrawable());
		markerView.inflateRootView();
		markerView.updateContent();

		return markerView;
	}

	/**
	 * Matching is by equals on getData(), not by marker identity. A null list or marker returns
	 * false, entries with null data never match, and the loop checks the whole list even after a
	 * hit.
	 */
	protected boolean containsMarker(List<MapMarker> mapMarkers, MapMarker mapMarker) {
		boolean isContainsMarker = false;

		if (mapMarkers != null && mapMarker != null) {
			for (MapMarker marker : mapMarkers) {
				if (marker != null && marker.getData() != null && marker.getData().equals(mapMarker.getData())) {
					isContainsMarker = true;
				}
			}
		}

		return isContainsMarker;
	}

	/**
	 * Puts the searched coordinates into the found address when it lies too far from them
	 */
	private AddressDraft correctCoordinates(GeoLocation geoLocation, AddressDraft output) throws Exception {
		double distance = AddressFilter.distance(geoLocation.getLatitude(), geoLocation.getLongitude(), output.getLatitude(), output.getLongitude());
		boolean isInRange;

		if (distance >= SearchSettings.getMinSearchingMeters()) {
			output.setLatitude(geoLocation.getLatitude());
			output.setLongitude(geoLocation.getLongitude());
			isInRange = false;
		}
		else {
			isInRange = true;
		}

		ErrorLogger.getInstance().logEvent(getClass(), "Расстояние между найденным адресом и координатами поиска" + distance + " м. Подвинуть центр карты: " + (isInRange ? "да" : "нет"));
		// updateMapPosition reads this flag in the main-screen branch and recentres on the marker
		// address only while it is true, then clears it.
		OrderRepository.getInstance().setHasPendingChanges(isInRange);
		return output;
	}

	/**
	 * Captures the centre so that a failed search still yields a coordinates-only address at that
	 * point instead of an error.
	 */
	private Function<Throwable, AddressDraft> errorHandler(final GeoPoint mapCenter) {
		return throwable -> fallbackOnError(mapCenter, throwable);
	}

	private static AddressDraft fallbackOnError(GeoPoint mapCenter, Throwable throwable) throws Exception {
		ErrorLogger.getInstance().logError(throwable);
		return new CoordinatesAddress(mapCenter);
	}

	/**
	 * Fill address by default location
	 *
	 * @param address base address
	 */
	private void fillLocation(BaseAddress address) {
		if (address != null) {
			MapSettings mapSettings = MapSettings.getInstance();
			double latitude = mapSettings.getMapLatitude();
			double longitude = mapSettings.getMapLongitude();

			address.setLatitude(latitude);
			address.setLongitude(longitude);
		}
	}

	/**
	 * Update map position according last changes in app
	 */
	private void updateMapPosition() {
		// Only the first-initialisation branch and the ORDERED_CREW_AND_DEPARTURE_ADDRESS branch
		// leave position set and fall through to the final camera move; every other branch moves
		// the camera itself or returns.
		GeoPoint position = null;

		// With the YANDEX provider the state stays FIRST_INITIATING and neither branch runs, so
		// nothing moves until onLayout switches the state after its own call.
		if (initiatingState.equals(InitiatingState.FIRST_INITIATING) && (MapSettings.getInstance().getMapProvider() != MapSettings.MapProvider.YANDEX)) {
			initiatingState = InitiatingState.AFTER_FIRST_INITIATING;
			position = mapInitialPosition;
		}
		else if (initiatingState.equals(InitiatingState.AFTER_FIRST_INITIATING)) {
			OrderDraft orderData = OrderRepository.getInstance().getOrderData();
			Order order = OrderRepository.getInstance().getCurrentOrder();
			OrderAddress departureAddress = null;
			Crew crew = null;

			if (order != null) {
				departureAddress = order.getFirstAddress();
			}

			if (order != null) {
				crew = order.getCrew();
			}

			// Available-crews mode: with no crew assigned, the camera is fitted once around the
			// departure point and the route crews; with a crew assigned, it follows that crew on
			// every pass.
			if (markersDisplayingType != null && markersDisplayingType.equals(MarkerType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS)) {
				Crew orderCrew = OrderRepository.getInstance().getOrderCrew();

				if (orderCrew == null) {
					if (crewsRequested) {
						return;
					}

					List<GeoPoint> points = new ArrayList<>();
					AddressDraft departureAddressDraft = OrderRepository.getInstance().getFirstAddress();
					GeoPoint departurePoint = null;

					if (departureAddressDraft != null && departureAddressDraft.hasCoordinates()) {
						departurePoint = new GeoPoint(departureAddressDraft);
					}

					List<Crew> crews = CrewManager.getInstance().getCrewsForRoute();
					if (crews != null) {
						for (Crew crew1 : crews) {
							GeoPoint geoPoint = new GeoPoint(crew1);
							points.add(geoPoint);
						}
					}

					// A missing departure point or an empty crew list leaves crewsRequested false,
					// so a later pass retries the fit.
					if (departurePoint != null && !points.isEmpty()) {
						moveCameraToBounds(departurePoint, points);
						crewsRequested = true;
					}

					return;
				}
				else {
					position = new GeoPoint(orderCrew);
					moveCameraWithAnimation(position, true, false);
					return;
				}
			}
			else if (markersDisplayingType != null && markersDisplayingType.equals(MarkerType.ORDERED_CREW_AND_ARRIVAL_ADDRESS)) {
				OrderAddress arrivalAddress = null;

				if (order != null) {
					arrivalAddress = order.getLastAddress();
				}

				// When both ends have coordinates, the camera centres on their interpolated
				// midpoint and frames both points, with the lower-latitude point listed first. For
				// example, a crew at 55.70 and an arrival at 55.80 give the order crew, then
				// arrival.
				if (crew != null && crew.hasCoordinates() && arrivalAddress != null && arrivalAddress.hasCoordinates()) {
					Location middleLocation = LocationUtils.interpolate(
							crew.getLatitude(), crew.getLongitude(),
							arrivalAddress.getLatitude(), arrivalAddress.getLongitude());

					position = new GeoPoint(middleLocation);

					List<GeoPoint> points = new ArrayList<>();
					GeoPoint firstPoint;
					GeoPoint secondPoint;

					if (arrivalAddress.getLatitude() > crew.getLatitude()) {
						firstPoint = new GeoPoint(crew);
						secondPoint = new GeoPoint(arrivalAddress);
					}
					else {
						firstPoint = new GeoPoint(arrivalAddress);
						secondPoint = new GeoPoint(crew);
					}

					points.add(firstPoint);
					points.add(secondPoint);

					if (!userInteracted) {
						moveCameraToBounds(position, points);
					}

					return;
				}
				else if ((crew != null && crew.hasCoordinates()) || (arrivalAddress != null && arrivalAddress.hasCoordinates())) {
					if (arrivalAddress != null && arrivalAddress.hasCoordinates() && (crew == null || !crew.hasCoordinates())) {
						position = new GeoPoint(arrivalAddress);
						if (!userInteracted) {
							moveCameraWithAnimation(position, true, false);
						}
						return;
					}
					else if (crew != null && crew.hasCoordinates() && (arrivalAddress == null || !arrivalAddress.hasCoordinates())) {
						position = new GeoPoint(crew);
						if (!userInteracted) {
							moveCameraWithAnimation(position, true, false);
						}
						return;
					}
				}
				else {
					// With neither end known, the camera goes to the MapSettings default location.
					OrderAddress address = new OrderAddress();
					fillLocation(address);

					position = new GeoPoint(address);
					if (!userInteracted) {
						moveCameraWithAnimation(position, true, false);
					}
					return;
				}
			}
			else if (markersDisplayingType != null && markersDisplayingType.equals(MarkerType.ORDERED_CREW_AND_DEPARTURE_ADDRESS)) {
				if (order != null) {
					departureAddress = order.getFirstAddress();
				}

				// Priority is the crew position, then the order's departure address, then the
				// default map coordinates, and the result falls through to the final camera move.
				if (crew != null && crew.hasCoordinates()) {
					position = new GeoPoint(crew);
				}
				else if (departureAddress != null && departureAddress.hasCoordinates()) {
					position = new GeoPoint(departureAddress);
				}
				else {
					MapSettings mapSettings = MapSettings.getInstance();
					Location middleLocation = new Location("");
					middleLocation.setLongitude(mapSettings.getMapLongitude());
					middleLocation.setLatitude(mapSettings.getMapLatitude());

					position = new GeoPoint(middleLocation);
				}
			}
			else if (markersDisplayingType != null && markersDisplayingType.equals(MarkerType.DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS)) {
				// Ripple mode jumps without animation to the order's first address, unless the
				// user has moved the map.
				if (departureAddress != null && departureAddress.hasCoordinates()) {
					if (!userMovedMap) {
						position = new GeoPoint(departureAddress);
						moveCameraTo(position);
					}
				}

				return;
			}
			else if (markersDisplayingType == null || markersDisplayingType.equals(MarkerType.MAIN_SCREEN_CREWS)) {
				// Main-screen priority is a pending departure draft, then an arrival draft when
				// arrival addresses are enabled, then the address being edited, and finally the
				// device location when no departure exists yet.
				AddressDraft departureAddressDraft = OrderRepository.getInstance().getDepartureAddress();
				AddressDraft markerAddressDraft = null;

				// A null orderData would fail here on the ARRIVAL path, so this branch assumes the
				// repository holds a draft.
				if (addressTypeToSelectByMoving.equals(AddressType.ARRIVAL)) {
					int currentOrderServiceItemIndex = OrderRepository.getInstance().getOrderIndex();
					markerAddressDraft = orderData.getNextAddress(currentOrderServiceItemIndex);
				}
				else if (addressTypeToSelectByMoving.equals(AddressType.DEPARTURE)) {
					markerAddressDraft = OrderRepository.getInstance().getFirstAddress();
				}

				AddressDraft arrivalAddress = null;
				if (AppSettings.getInstance().isArrivalAddressEnabled()) {
					arrivalAddress = OrderRepository.getInstance().getArrivalAddress();
				}

				if (departureAddressDraft != null && departureAddressDraft.hasCoordinates()) {
					position = new GeoPoint(departureAddressDraft);
					moveCameraWithAnimation(position, true, false);
					// Clearing the draft after moving makes this jump one-shot, so the next pass
					// does not snap back to it.
					OrderRepository.getInstance().setDepartureAddress((AddressDraft) null);
				}

				else if (arrivalAddress != null && arrivalAddress.hasCoordinates()) {
					position = new GeoPoint(arrivalAddress);
					moveCameraWithAnimation(position, true, false);
					// The arrival draft is cleared after the move for the same one-shot reason.
					OrderRepository.getInstance().setArrivalAddress((AddressDraft) null);
				}
				else if (markerAddressDraft != null && markerAddressDraft.hasCoordinates()) {
					// The camera moves only when correctCoordinates found the result close to the
					// searched point, and the flag is cleared after use.
					if (OrderRepository.getInstance().hasPendingChanges()) {
						position = new GeoPoint(markerAddressDraft);
						moveCameraWithAnimation(position, true, false);
						OrderRepository.getInstance().setHasPendingChanges(false);
					}
				}
				else if (LocationPreferences.getInstance().getLocation() != null && (orderData != null && orderData.getFirstAddress() == null) && (order == null || departureAddress == null)) {
					Location location = LocationPreferences.getInstance().getLocation();
					position = new GeoPoint(location);

					// The only fast animation in this class, used for the initial jump to the
					// device location.
					moveCameraWithAnimation(position, true, true);
				}
				return;
			}
			else {
				return;
			}
		}
		else {
			return;
		}

		moveCameraWithAnimation(position, true, false);
	}

	/**
	 * Does nothing until CrewManager reports the list ready. The redraw flag is passed as
	 * bring-to-front and is cleared only after it has been used, so a pending redraw survives a
	 * null crew list.
	 */
	private void showNearestCrews() {
		if (!CrewManager.getInstance().isCrewListReady()) {
			return;
		}
		selectedListTab = null;

		clearAnimations();

		List<Crew> crews = CrewManager.getInstance().getCrews();

		if (crews != null) {
			boolean closePopup = OrderProvider.getInstance().isRedrawNeeded();

			List<MapMarker> markerList = CrewMarkers.createMarkersWithRotation(crews);

			Location myLocation = LocationPreferences.getInstance().getLocation();
			if (myLocation != null) {
				MapMarker meMarker = createMarker(myLocation);
				if (meMarker != null) markerList.add(meMarker);
			}

			showMarkers(markerList, closePopup);

			if (closePopup) {
				OrderProvider.getInstance().setRedrawNeeded(false);
			}
		}
	}

	/**
	 * Draws the departure marker, preferring the order's first address over the draft, and the
	 * crews of the selected tab with the order crew highlighted. It then stops the ripple timer
	 * and both crew subscriptions, because this mode does not use them.
	 */
	private void showAvailableCrews() {
		needToUpdateCrews = true;

		OrderRepository orderRepository = OrderRepository.getInstance();
		Order currentOrder = orderRepository.getCurrentOrder();
		Crew orderCrew = null;
		OrderAddress departureAddress = null;
		MapMarker departureMarker = null;

		if (currentOrder != null) {
			departureAddress = currentOrder.getFirstAddress();
		}

		List<Crew> crews = getAvailableCrews();
		List<MapMarker> markers = new ArrayList<>();

		// Showing a null list with bring-to-front set comes before the real markers are built.
		showMarkers(null, true);

		if (departureAddress == null) {
			AddressDraft departure = orderRepository.getFirstAddress();

			if (departure != null) {
				departureMarker = new MapMarker(departure, true);
			}
		}
		else {
			departureMarker = new MapMarker(departureAddress, true);
		}

		if (departureMarker != null) {
			markers.add(departureMarker);
		}

		if (crews != null) {
			// The order crew is highlighted only when the order has no status or the driver
			// refused, and auto search is off; otherwise the highlight argument is the local
			// orderCrew, which is null.
			boolean isPositionPublic = orderRepository.getOrderStatus() == null || orderRepository.getOrderStatus().equals("driver_refused");
			markers.addAll(CrewMarkers.createMarkersWithSelection(crews, (isPositionPublic && !CrewManager.getInstance().isAutoSearchActive()) ? orderRepository.getOrderCrew() : orderCrew));
		}

		showMarkers(markers, true);
		stopCrewsTimer();
		disposeCrewsSubscription();
		disposeGeocoding();
	}

	/**
	 * Shows one crew marker, preferring the order's crew over the repository's order crew, and one
	 * arrival marker, preferring the order's last address, then the draft's last address, then the
	 * default location. The default is used only when the order's crew lacks coordinates.
	 * getOrderData() must not be null here.
	 */
	private void showOrderedCrewAndArrival() {
		selectedListTab = null;

		clearAnimations();

		List<MapMarker> markers = new ArrayList<>();
		OrderRepository orderRepository = OrderRepository.getInstance();
		Order currentOrder = orderRepository.getCurrentOrder();
		Crew orderCrew = orderRepository.getOrderCrew();
		AddressDraft arrivalAddressDraft = orderRepository.getOrderData().getLastAddress();

		Crew addressCrew = null;
		OrderAddress arrivalAddress = null;

		if (currentOrder != null) {
			addressCrew = currentOrder.getCrew();
		}

		if (currentOrder != null) {
			arrivalAddress = currentOrder.getLastAddress();
		}

		MapMarker marker = null;

		if (addressCrew != null && addressCrew.hasCoordinates()) {
			marker = CrewMarkers.createMarker(addressCrew);
			markers.add(marker);
		}
		else if (orderCrew != null && orderCrew.hasCoordinates()) {
			marker = CrewMarkers.createMarker(orderCrew);
			markers.add(marker);
		}

		if (arrivalAddress != null && arrivalAddress.hasCoordinates()) {
			marker = new MapMarker(arrivalAddress, false);
			markers.add(marker);
		}
		else if (arrivalAddressDraft != null && arrivalAddressDraft.hasCoordinates()) {
			marker = new MapMarker(arrivalAddressDraft, false);
			markers.add(marker);
		}
		else if (addressCrew == null || !addressCrew.hasCoordinates()) {
			AddressDraft defaultAddress = new AddressDraft();
			fillLocation(defaultAddress);

			marker = new MapMarker(defaultAddress, false);

			markers.add(marker);
		}

		if (!markers.isEmpty()) {
			// needToUpdateCrews is true only on the first draw after the display mode is entered,
			// so later refreshes redraw without bringing markers to the front.
			showMarkers(markers, needToUpdateCrews);
			needToUpdateCrews = false;
		}

		stopCrewsTimer();
		disposeCrewsSubscription();
		disposeGeocoding();
	}

	/**
	 * Mirrors the arrival display for the departure point, preferring the order's first address
	 * and falling back to the draft's first address. When neither exists, only the crew marker, if
	 * any, is drawn.
	 */
	private void showOrderedCrewAndDeparture() {
		selectedListTab = null;

		clearAnimations();

		List<MapMarker> markers = new ArrayList<>();
		OrderRepository orderRepository = OrderRepository.getInstance();
		Order currentOrder = orderRepository.getCurrentOrder();
		Crew orderCrew = orderRepository.getOrderCrew();
		OrderDraft orderData = orderRepository.getOrderData();

		Crew addressCrew = null;
		OrderAddress departureAddress = null;

		if (currentOrder != null) {
			addressCrew = currentOrder.getCrew();
		}

		if (currentOrder != null) {
			departureAddress = currentOrder.getFirstAddress();
		}

		MapMarker marker = null;

		if (addressCrew != null && addressCrew.hasCoordinates()) {
			marker = CrewMarkers.createMarker(addressCrew);
			markers.add(marker);
		}
		else if (orderCrew != null && orderCrew.hasCoordinates()) {
			marker = CrewMarkers.createMarker(orderCrew);
			markers.add(marker);
		}

		if (departureAddress != null) {
			if (!departureAddress.hasCoordinates()) {
				// fillLocation writes the map default coordinates into the object returned by
				// getFirstAddress().
				fillLocation(departureAddress);
			}

			marker = new MapMarker(departureAddress, true);
			markers.add(marker);
		}
		else if (orderData != null && orderData.getFirstAddress() != null) {
			AddressDraft departureDraft = orderData.getFirstAddress();

			marker = new MapMarker(departureDraft, true);
			markers.add(marker);
		}

		if (!markers.isEmpty()) {
			showMarkers(markers, needToUpdateCrews);
			needToUpdateCrews = false;
		}

		stopCrewsTimer();
		disposeCrewsSubscription();
		disposeGeocoding();
	}

	/**
	 * Subscribes only if the observable exists and there is no live subscription, which prevents
	 * duplicate geocoding deliveries; after disposal it resubscribes to the same observable.
	 */
	public void subscribePinPosition() {
		if (addressObservable != null && (pinDisposable == null || pinDisposable.isDisposed())) {
			pinDisposable = addressObservable.subscribe(this::applyRoute, MapViewBase::logGeocodingError);

			disposables.add(pinDisposable);
		}
	}

	/**
	 * Clears any arrival draft first. It then stores the geocoded address as the next stop at the
	 * current index for ARRIVAL, or as the departure for both DEPARTURE variants, while NONE
	 * leaves the order unchanged, and finally notifies the listener and repositions unless
	 * suppressed once.
	 */
	private void applyRoute(AddressDraft addressDraft) throws Exception {
		OrderRepository.getInstance().setArrivalAddress((AddressDraft) null);

		if (addressTypeToSelectByMoving.equals(AddressType.ARRIVAL)) {
			int currentOrderServiceItemIndex = OrderRepository.getInstance().getOrderIndex();
			OrderRepository.getInstance().getOrderData().insertAddress(addressDraft, currentOrderServiceItemIndex);
		}
		else if (addressTypeToSelectByMoving.equals(AddressType.DEPARTURE) || addressTypeToSelectByMoving.equals(AddressType.DEPARTURE_ENTRANCE_IN_FOCUS)) {
			OrderRepository.getInstance().setOrderForCrew(addressDraft);
		}

		if (listener != null) {
			listener.onLoadingFinished();
			listener.onRouteUpdated();
		}

		if (needToAnimateAfterGeocoding) {
			updateMapPosition();
		}
		else {
			needToAnimateAfterGeocoding = true;
		}
	}

	private static void logGeocodingError(Throwable throwable) throws Exception {
		ErrorLogger.getInstance().logError(throwable);
	}

	private void notifyCrewCount(Integer total) throws Exception {
		if (listener != null) {
			listener.onCrewCountChanged(total);
		}
	}

	/**
	 * The count itself is ignored; the filter depends only on the marker type current when each
	 * value is emitted.
	 */
	private boolean isCrewDepartureAddress(Integer total) throws Exception {
		return markersDisplayingType.equals(MarkerType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
	}

	private static void logCrewsError(Throwable throwable) throws Exception {
		ErrorLogger.getInstance().logError(throwable);
	}

	/**
	 * Every call adds a separate subscription to the composite; startTracking calls this each time
	 * it runs.
	 */
	protected void subscribeCrewCount() {
		io.reactivex.disposables.Disposable crewsSubscription = crewCountSubject
				.filter(this::isCrewDepartureAddress)
				.subscribe(this::notifyCrewCount, MapViewBase::logCrewsError);

		disposables.add(crewsSubscription);
	}

	/**
	 * Draws the departure marker, falling back to default coordinates or the draft's first
	 * address, together with the crews. In crew-selection mode inside SelectCrewActivity it uses
	 * the selection list and subscribes to crew updates; otherwise it uses route crews and the
	 * crews-list stream. It then starts the ripple timer once.
	 */
	private void showCrewsWithRipple() {
		selectedListTab = null;

		needToUpdateCrews = true;

		OrderRepository orderRepository = OrderRepository.getInstance();
		Order departureOrder = orderRepository.getCurrentOrder();
		OrderDraft orderData = orderRepository.getOrderData();

		OrderAddress departureAddress = null;
		MapMarker departureMarker = null;

		if (departureOrder != null) {
			departureAddress = departureOrder.getFirstAddress();
		}

		List<MapMarker> markers = new ArrayList<>();

		if (departureAddress != null) {
			if (!departureAddress.hasCoordinates()) {
				fillLocation(departureAddress);
			}

			departureMarker = new MapMarker(departureAddress, true);
			markers.add(departureMarker);
		}
		else if (orderData != null && orderData.getFirstAddress() != null) {
			AddressDraft departureAddressDraft = orderData.getFirstAddress();

			departureMarker = new MapMarker(departureAddressDraft, true);
			markers.add(departureMarker);
		}

		List<Crew> crews;
		if (CrewManager.getInstance().isCrewSelectionMode() && getContext() instanceof SelectCrewActivity) {
			crews = CrewManager.getInstance().getSelectCrewList();
			subscribeCrewsCount();
		}
		else {
			crews = CrewManager.getInstance().getCrewsForRoute();
			subscribeCrewsList();
		}

		List<MapMarker> crewMarkers = new ArrayList<>();
		if (crews != null) {
			crewMarkers = CrewMarkers.createMarkers(crews);
		}

		List<MapMarker> allMarkers = new ArrayList<>();
		allMarkers.addAll(markers);
		allMarkers.addAll(crewMarkers);

		if (!allMarkers.isEmpty()) {
			showMarkers(allMarkers, true);
		}

		startCrewsTimer();
	}

	/**
	 * Subscribes once while the field is non-null; disposeCrewsSubscription is the only way to end
	 * this subscription and allow a new one.
	 */
	private void subscribeCrewsCount() {
		if (crewsCountDisposable == null) {
			crewsCountDisposable = CrewManager.getInstance().observeCrews()
					.subscribeOn(io.reactivex.schedulers.Schedulers.io())
					.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
					.subscribe(MapViewBase::ignoreCrews, MapViewBase::logAddressError);
		}
	}

	private static void ignoreCrews(List crews) throws Exception {
	}

	private static void logAddressError(Throwable error) throws Exception {
		ErrorLogger.getInstance().logError(error);
	}

	/**
	 * A null tab is stored as NEAREST, so later calls keep it. Any tab other than the three
	 * checked returns null, and callers treat that as drawing no crews.
	 */
	private List<Crew> getAvailableCrews() {
		if (selectedListTab == null) {
			selectedListTab = CrewListTab.NEAREST;
		}

		List<Crew> crews = null;
		CrewManager crewManager = CrewManager.getInstance();

		if (selectedListTab.equals(CrewListTab.NEAREST)) {
			crews = crewManager.getNearestCrews();
		}
		else if (selectedListTab.equals(CrewListTab.MOST_RATED)) {
			crews = crewManager.getMostRatedCrews();
		}
		else if (selectedListTab.equals(CrewListTab.FAVOURITE)) {
			crews = crewManager.getFavouriteCrews();
		}

		return crews;
	}

	private void startCrewsTimer() {
		if (crewsTimer == null) {
			crewsTimer = ViewAnimations.createRippleAnimator(this);
			crewsTimer.start();
		}
	}

	private void stopCrewsTimer() {
		RippleAnimator crewsTimer = this.crewsTimer;
		if (crewsTimer != null) {
			crewsTimer.stop();
			this.crewsTimer = null;
		}
	}

	/**
	 * Writes the coordinates onto the current order's crew object in place, not onto any address;
	 * with no order or no crew, nothing happens.
	 */
	protected void setPinCoordinates(double latitude, double longitude) {
		Order departure = OrderRepository.getInstance().getCurrentOrder();
		if (departure != null) {
			Crew crew = departure.getCrew();

			if (crew != null) {
				crew.setLatitude(latitude);
				crew.setLongitude(longitude);
			}
		}
	}

	/**
	 * Builds rotated crew markers plus a marker for the given location. If both are absent, the
	 * existing markers and animations are left untouched instead of being cleared.
	 */
	public void updateCrewsForLocation(Location location) {
		List<MapMarker> markerList;
		List<Crew> crews = CrewManager.getInstance().getCrews();
		if (crews != null && !crews.isEmpty()) {
			markerList = CrewMarkers.createMarkersWithRotation(crews);
		}
		else {
			markerList = new ArrayList<>();
		}

		if (location != null) {
			markerList.add(createMarker(location));
		}

		if (!markerList.isEmpty()) {
			clearAnimations();
			showMarkers(markerList, false);
		}
	}

	/**
	 * NONE is treated like departure. If the chosen draft has no coordinates, the order's first
	 * address is used, and if that is also missing the camera stays where it is.
	 */
	public void moveToAddress(AddressType addressType) {
		AddressDraft markerAddressDraft = null;

		Order order = OrderRepository.getInstance().getCurrentOrder();

		switch (addressType) {
			case ARRIVAL:
				int currentOrderServiceItemIndex = OrderRepository.getInstance().getOrderIndex();
				markerAddressDraft = OrderRepository.getInstance().getOrderData().getNextAddress(currentOrderServiceItemIndex);
				break;

			case DEPARTURE:
			case DEPARTURE_ENTRANCE_IN_FOCUS:
			case NONE:
				markerAddressDraft = OrderRepository.getInstance().getFirstAddress();
				break;

			default:
				break;
		}

		GeoPoint addressPoint;
		if (markerAddressDraft != null && markerAddressDraft.hasCoordinates()) {
			addressPoint = new GeoPoint(markerAddressDraft);

			moveCameraWithAnimation(addressPoint, true, false);
		}
		else if (order != null && order.getFirstAddress() != null && order.getFirstAddress().hasCoordinates()) {
			addressPoint = new GeoPoint(order.getFirstAddress());

			moveCameraWithAnimation(addressPoint, true, false);
		}
	}

	/**
	 * Geocoding must be enabled through setShouldUseGeocoding beforehand; otherwise only the
	 * crew-count forwarding starts.
	 */
	public void startTracking() {
		if (shouldUseGeocoding) {
			subscribePinMoves();
			subscribePinPosition();
		}

		subscribeCrewCount();
	}

	/**
	 * Each raw pin position first fires onGeocodingFinished, then a 1000 ms debounce keeps only
	 * the last position after a quiet second. For example, positions at 0, 400 and 900 ms produce
	 * one search, at about 1900 ms, for the 900 ms point. flatMapSingle lets overlapping searches
	 * all deliver, in completion order, and an error reaching the outer onErrorReturn ends the
	 * stream after its fallback address.
	 */
	private void subscribePinMoves() {
		addressObservable = pinPositionSubject
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.doOnNext(this::notifyGeocodingFinished)
				.debounce(1000L, TimeUnit.MILLISECONDS)
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.doOnNext(this::notifyLoadingStarted)
				.flatMapSingle(this::loadCorrectedAddress)
				.onErrorReturn(errorHandler(getPinPosition()));
	}

	private void notifyGeocodingFinished(GeoPoint pair) throws Exception {
		ErrorLogger.getInstance().logEvent(getClass(), "geogcoding");

		if (listener != null) {
			listener.onGeocodingFinished();
		}
	}

	private void notifyLoadingStarted(GeoPoint pair) throws Exception {
		if (listener != null) {
			listener.onLoadingStarted();
		}
	}

	/**
	 * Searches by the centre's geolocation, turns the result into a draft, then corrects its
	 * coordinates. The inner onErrorReturn turns a failed search into a coordinates-only address,
	 * so per-search errors do not end the outer stream.
	 */
	private SingleSource loadCorrectedAddress(final GeoPoint mapCenter) throws Exception {
		final GeoLocation geoLocation = new GeoLocation(mapCenter);
		MapViewBase base = this;

		return AddressSearchRepository.getInstance().searchAddressesByQuery(geoLocation)
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.map(crews -> crewsToPosition(mapCenter, crews))
				.map(position -> base.correctCoordinates(geoLocation, position))
				.onErrorReturn(errorHandler(mapCenter));
	}

	/**
	 * Takes the first search result as a draft tagged "map". A null or empty list, or a null first
	 * entry, yields a coordinates-only address at the centre instead.
	 */
	private static AddressDraft crewsToPosition(GeoPoint mapCenter, ArrayList<Address> crews) throws Exception {
		AddressDraft addressDraft;
		if (crews == null || crews.isEmpty() || crews.get(0) == null) {
			addressDraft = new CoordinatesAddress(mapCenter);
		}
		else {
			addressDraft = new AddressDraft(crews.get(0), "map");
		}
		return addressDraft;
	}

	/**
	 * clear() disposes every subscription in the composite but leaves it usable for new additions;
	 * subscribePinPosition can subscribe again afterwards because it checks isDisposed.
	 */
	public void cancelGeocoding() {
		io.reactivex.disposables.CompositeDisposable disposables = this.disposables;
		if (disposables != null) {
			disposables.clear();
		}
	}

	/**
	 * Markers run first because updateMapMarkers may reset the marker type to MAIN_SCREEN_CREWS,
	 * and updateMapPosition chooses its branch from that type.
	 */
	@Override
	public void updateContent() {
		if (checkReady()) {
			updateMapMarkers();
			updateMapPosition();
		}
	}

	@Override
	protected boolean checkReady() {
		return isReadyToShow();
	}

	public MapSettings.MapProvider getMapType() {
		return mapType;
	}

	public void prepareMap() {

	}

	/**
	 * Resumes the pin geocoding that disposePinSubscription stopped.
	 */
	public void start() {
		subscribePinPosition();
	}

	/**
	 * The field is kept and not removed from the composite, so start() can see it is disposed and
	 * subscribe again.
	 */
	public void disposePinSubscription() {
		io.reactivex.disposables.Disposable pinDisposable = this.pinDisposable;
		if (pinDisposable != null && !pinDisposable.isDisposed()) {
			this.pinDisposable.dispose();
		}
	}

	/**
	 * Cancels only animators that are still running, then empties the list and the animation
	 * composite so that new animations start from a clean set.
	 */
	public void clearAnimations() {
		List<ValueAnimator> animators = this.animators;
		if (animators != null && !animators.isEmpty()) {
			for (ValueAnimator animator : this.animators) {
				if (animator != null && animator.isRunning()) {
					animator.cancel();
				}
			}

			this.animators.clear();
		}

		if (animationDisposables.size() > 0) {
			animationDisposables.clear();
		}
	}

	/**
	 * True when the globally selected provider matches the one set on this view through
	 * setMapType.
	 */
	public boolean isMapTypeCurrent() {
		return MapSettings.getInstance().getMapProvider() == getMapType();
	}

	/**
	 * Stops the ripple timer and both crew streams when the view leaves the window; the pin and
	 * crew-count subscriptions remain until cancelGeocoding.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopCrewsTimer();
		disposeCrewsSubscription();
		disposeGeocoding();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs only on the first layout. The state is set after the call because the YANDEX case
		// leaves it unchanged inside updateMapPosition.
		if (initiatingState.equals(InitiatingState.FIRST_INITIATING)) {
			updateMapPosition();
			initiatingState = InitiatingState.AFTER_FIRST_INITIATING;
		}
	}

	protected boolean isRippleAnimationMode() {
		return markersDisplayingType != null && markersDisplayingType.equals(MarkerType.DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS);
	}

	public void setAddressTypeToSelectByMoving(AddressType addressTypeToSelectByMoving) {
		this.addressTypeToSelectByMoving = addressTypeToSelectByMoving;
	}

	public void setListener(MapListener listener) {
		this.listener = listener;
	}

	public void setMapInitialPosition(GeoPoint mapInitialPosition) {
		this.mapInitialPosition = mapInitialPosition;
	}

	public void setMapType(MapSettings.MapProvider mapType) {
		this.mapType = mapType;
	}

	public void setMarkersDisplayingType(MarkerType markersDisplayingType) {
		this.markersDisplayingType = markersDisplayingType;
	}

	public void setNeedToAnimateAfterGeocoding(boolean needToAnimateAfterGeocoding) {
		this.needToAnimateAfterGeocoding = needToAnimateAfterGeocoding;
	}

	public void setNeedToUpdateCrews(boolean needToUpdateCrews) {
		this.needToUpdateCrews = needToUpdateCrews;
	}

	public void setSelectedListTab(CrewListTab selectedListTab) {
		this.selectedListTab = selectedListTab;
	}

	public void setShouldShowMarkers(boolean shouldShowMarkers) {
		this.shouldShowMarkers = shouldShowMarkers;
	}

	public void setShouldUseCoordinatesCorrection(boolean shouldUseCoordinatesCorrection) {
		this.useCoordinatesCorrection = shouldUseCoordinatesCorrection;
	}

	public void setShouldUseGeocoding(boolean shouldUseGeocoding) {
		this.shouldUseGeocoding = shouldUseGeocoding;
	}

	public void setUserInteracted(boolean userInteracted) {
		this.userInteracted = userInteracted;
	}

	/**
	 * onGeocodingFinished and onLoadingStarted are invoked after observeOn(mainThread), while
	 * onCrewCountChanged runs on whichever thread pushes into crewCountSubject.
	 */
	public interface MapListener {
		void onCrewCountChanged(Integer total);

		void onRouteUpdated();

		void onGeocodingFinished();

		void onLoadingStarted();

		void onLoadingFinished();
	}
}
