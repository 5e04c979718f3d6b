/*
 * Runs the main map screen for ordering a ride. It hosts a map, a pin over it, a draggable switch
 * button, and either a compact pre-screen button panel or an expanded address menu, and it moves
 * between those two ViewMode states when the switch is dragged, the pin is tapped or the map is
 * touched. onCreate wires the views and subscribes to sync, config and auth streams, whose
 * emissions send the user to sign-in, orders, discounts, news or other screens. Location results
 * and callbacks from the menu, pin, map and dialogs decide which address (departure or arrival)
 * the map selects by moving. Crew markers use their own subscription, dropped on pause; every
 * other subscription goes into one CompositeDisposable cleared in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Single;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address.AddressProvider;
import ru.zenrenix.taxophone.provider.analytics.Analytics;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.taxi_company.TaxiCompanyProvider;
import ru.zenrenix.taxophone.provider.company.model.TaxiCompanyTimestamped;
import ru.zenrenix.taxophone.provider.config.ConfigRepository;
import ru.zenrenix.taxophone.provider.driver.model.DriverProfile;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.discounts.DiscountsManager;
import ru.zenrenix.taxophone.provider.address.model.AddressMapper;
import ru.zenrenix.taxophone.provider.history.OrdersHistoryManager;
import ru.zenrenix.taxophone.provider.location.LocationPreferences;
import ru.zenrenix.taxophone.provider.location.callback.LocationUpdateCallback;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.provider.session.SyncManager;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone.model.TimeZoneInfo;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.utils.GeoUtils;
import ru.zenrenix.taxophone.animation.ButtonAnimations;
import ru.zenrenix.taxophone.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.SimpleConnectivityActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.dialogs.BonusDialog;
import ru.zenrenix.taxophone.view.dialogs.CashlessDialog;
import ru.zenrenix.taxophone.view.dialogs.ExitDialog;
import ru.zenrenix.taxophone.view.dialogs.LogoutDialog;
import ru.zenrenix.taxophone.view.view.DraggableImageButton;
import ru.zenrenix.taxophone.view.view.MainActivityMenuView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.PreScreenButtonsView;
import ru.zenrenix.taxophone.view.view.map.controller.DepartureMapController;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.model.AddressType;
import ru.zenrenix.taxophone.view.view.model.AddressView2;
import ru.zenrenix.taxophone.view.view.model.GeoPoint;
import ru.zenrenix.taxophone.view.view.model.MarkerType;

/**
 * Implements the listener interfaces of its dialogs, switch button, menu, pre-screen buttons, map
 * and map touch layer, so their callbacks all land here and this activity coordinates those views.
 */
public class MainActivity extends SimpleConnectivityActivity implements ExitDialog.Listener, BonusDialog.Listener, CashlessDialog.Listener, DraggableImageButton.DraggableButtonListener, MainActivityMenuView.MainActivityMenuListener, PreScreenButtonsView.Listener, MapViewBase.MapListener, MapViewTouchableLayer.TouchListener {

    /**
     * Adds no intent flags, so the new screen joins the caller's task and back stack.
     */
    public static void startMainActivity(final Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    /**
     * MENU_VIEW is the expanded address menu; PRE_SCREEN_VIEW is the compact button panel with the
     * pin. viewMode stays null until restorePreScreenState or a menu restore method sets it, and
     * most checks compare against one value, so null behaves like neither mode.
     */
    public enum ViewMode {MENU_VIEW, PRE_SCREEN_VIEW}

    /**
     * Read only by the hideKeyboard calls made when the cashless and bonus dialogs close.
     */
    private ConstraintLayout rootLayout;

    /**
     * Built by DepartureMapController and may be null when no map could be created, which is why
     * many methods check it; onDestroy sets it to null after cancelling geocoding.
     */
    private MapViewBase mapView;
    /**
     * Its drag positions drive the menu margin and the pre-screen offset; its bound callbacks
     * switch viewMode.
     */
    private DraggableImageButton screenSwitchButton;
    /**
     * Layer over the map that reports touches to onTouch, which then forwards each event to the
     * map container.
     */
    private MapViewTouchableLayer touchableLayer;
    private PinView pinView;

    private MainActivityMenuView menuView;
    private PreScreenButtonsView preScreenButtons;
    /**
     * Both are created in createHandler. collapseTask restarts the menu margin animation 1250 ms
     * after a map touch ends in menu mode, and it is removed on every new touch and in onPause.
     */
    private Handler handler;
    private Runnable collapseTask;
    private ViewMode viewMode;
    private ImageButton currentLocationButton;
    private View ordersButton;
    private TextView ordersCountView;

    /**
     * Kept outside the composite so that loadCrewMarkers subscribes only while it is null; onPause
     * disposes it and sets it back to null so the next resume can subscribe again.
     */
    private io.reactivex.disposables.Disposable crewsSubscription;
    private io.reactivex.disposables.Disposable secondarySubscription;
    /**
     * Holds every subscription except crewsSubscription and is cleared only in onDestroy.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Set to false when a drag starts and to true by the first onPositionChanged of that drag, so
     * the one-time setup in moveMapForDrag runs once per drag.
     */
    private boolean markersShown;
    /**
     * Set in onPause, and in onResume when the draft has a first address; updateMapForLocation
     * uses it to reveal the pin address once and then clears it.
     */
    private boolean resumePending;
    /**
     * Set by navigateByState when discounts are waiting but orders have not been checked yet;
     * handleDataReady then opens the discounts screen instead.
     */
    private boolean discountsPending;
    /**
     * Becomes true at the end of the first handleDataReady that does not return early for a push;
     * until then navigateByState defers discounts through discountsPending.
     */
    private boolean discountsChecked;
    /**
     * A map touch in menu mode cancels the margin animation only if this is still false, then sets
     * it, so a burst of touches cancels once. collapseMenu, onTopBoundReached and
     * finishPinAnimation clear it; entering pre-screen mode sets it.
     */
    private boolean collapsePending = false;

    /**
     * Called when loading begins: stops the menu margin animation in menu mode, slides the overlay
     * controls out and hides the pin address. onLoadingFinished undoes each step.
     */
    @Override
    public void onLoadingStarted() {
        if (viewMode == ViewMode.MENU_VIEW)
            menuView.cancelMarginAnimation();

        hideOverlayControls();

        // setAddressShown is called only when the pin is not idle; the same guard recurs across
        // this class.
        if (!pinView.isIdle())
            pinView.setAddressShown(false);
    }

    /*
     * LOAD CALLBACKS
     * */

    @Override
    public void onLoadingFinished() {
        // Restarts the menu margin animation that onLoadingStarted cancelled, then brings the
        // overlay controls back.
        if (viewMode == ViewMode.MENU_VIEW)
            menuView.startMarginAnimation();

        showOverlayControls();

        // The pin address is animated in only in pre-screen mode with payment enabled and a first
        // address that has coordinates; refreshPin runs when that animation ends.
        if (OrderRepository.getInstance().isPaymentEnabled() && viewMode == ViewMode.PRE_SCREEN_VIEW) {
            final AddressDraft firstAddress = OrderRepository.getInstance().getFirstAddress();
            if (pinView.isIdle() && firstAddress != null && firstAddress.hasCoordinates()) {
                pinView.showAddressAnimated(this::refreshPin);
            }
        }
    }

    /*
     * VIEW INITIALIZATION METHODS
     * */

    private void initViews() {
        // Must run after setContentLayout, since every lookup here reads the activity's content
        // view. The map is created between the root lookup and the switch button lookup.
        rootLayout = findViewById(R.id.main_activity_view_group);
        initMapView();
        screenSwitchButton = findViewById(R.id.main_screen_switch_button);
        screenSwitchButton.setListener(this);
        // The switch button cannot be dragged above the same top value that ButtonAnimations uses
        // for the pre-screen panel.
        screenSwitchButton.setTopBoundY(ButtonAnimations.getPreScreenTop());
        touchableLayer = findViewById(R.id.main_activity_map_touchable_layer);
        pinView = findViewById(R.id.pre_screen_position_pin);
    }

    private void initMapView() {
        // A null map is never attached and leaves mapView null. onNewIntent calls this again after
        // removeMapFromParent whenever the map type is no longer current.
        mapView = new DepartureMapController().createMap(this, this);
        if (mapView != null) {
            addViewToContainer(R.id.main_activity_map_view_container, mapView);
        }
    }

    /**
     * Sets departure selection only when the menu exists but has no displaying type yet;
     * onNewIntent calls it before updateMapAddressType, which reads that type.
     */
    private void ensureDisplayingType() {
        if (menuView != null && menuView.getDisplayingType() == null) {
            menuView.setDisplayingType(AddressView2.SELECTING_DEPARTURE_ADDRESS);
        }
    }

    private void updateMapAddressType() {
        // Departure display maps to DEPARTURE; any other type, and a missing menu, maps to
        // ARRIVAL.
        if (menuView != null && menuView.getDisplayingType() == AddressView2.SELECTING_DEPARTURE_ADDRESS) {
            if (mapView != null) mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
        } else {
            if (mapView != null) mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
        }
        if (menuView != null) menuView.refreshViews();
    }

    private void subscribeCombinedData() {
        final MainActivity activity = this;
        // combineLatest emits only after each of the three subjects has emitted once, then again
        // whenever any one changes. onSettingsLoadedData packs each triple into a map, and
        // onSettingsLoaded unpacks it on the main thread; an error is logged and ends this
        // subscription.
        final io.reactivex.disposables.Disposable subscription = Flowable
                .combineLatest(
                        ConfigRepository.getInstance().getConfigSubject(),
                        TaxiCompanyProvider.getInstance().getTaxiCompanySubject(),
                        SyncManager.getInstance().getStateSubject(),
                        (
                                customization,
                                taxiCompany,
                                timeValid
                        ) -> MainActivity.onSettingsLoadedData(
                                customization,
                                taxiCompany,
                                timeValid
                        )
                )
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(map -> activity.onSettingsLoaded(map), e -> MainActivity.onLoadError(e));
        disposables.add(subscription);
    }

    private void subscribeNavigation() {
        final MainActivity activity = this;
        final OrderRepository order = OrderRepository.getInstance();
        // Every emission of the ready subject reruns navigateByState on the main thread; the
        // Boolean is passed along but navigateByState never reads it.
        final io.reactivex.disposables.Disposable subscription = SyncManager.getInstance()
                .getReadySubject()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(b -> activity.navigateByState(order, b), e -> MainActivity.logOrderError(e));
        disposables.add(subscription);
    }

    private void setupOrdersButton() {
        // Runs on every onStart through refreshScreenState, so the click listener and icon are set
        // again each time; updateOrdersButton relies on ordersButton and ordersCountView being set
        // here.
        ordersButton = findViewById(R.id.orders_button);
        final MainActivity activity = this;
        ordersButton.setOnClickListener(view -> activity.openOrders(view));
        ordersCountView = findViewById(R.id.orders_count);
        final ImageView imageView = findViewById(R.id.orders_img);
        imageView.setImageDrawable(DrawableLoader.load(R.drawable.ic_orders));
    }

    private void openOrders(final View view) {
        OrdersActivity.start(this);
    }

    private void setupLocationButton() {
        // The button is made visible and placed for the current viewMode by
        // updateSwitchButtonVisibility before its icon is set.
        currentLocationButton = findViewById(R.id.find_current_location_button);
        currentLocationButton.setVisibility(View.VISIBLE);
        final MainActivity activity = this;
        currentLocationButton.setOnClickListener(view -> activity.onLocationButtonClick(view));
        updateSwitchButtonVisibility();
        currentLocationButton.setImageDrawable(DrawableLoader.load(R.drawable.icon_pointer_active));
    }

    /**
     * A step in the onSuggestedOpened chain: the incoming Boolean is not read, and the chain
     * switches to the crews observable as a Maybe.
     */
    private static MaybeSource<List<Crew>> onConnectivityChanged(final Boolean isConnected) throws Exception {
        return CrewManager.getInstance().getCrewsObservable().toMaybe();
    }

    /**
     * Error handler for every step of the onSuggestedOpened chain: it re-enables the order button
     * and shows the create-order toast without logging the error.
     */
    private void logConnectivityError(final Throwable error) throws Exception {
        showCreateOrderError();
    }

    /**
     * contains yields true as soon as the status subject emits TRUE, or false if the subject
     * completes first; either value moves the chain on, because the next step does not read it.
     */
    private static MaybeSource<Boolean> loadProviderData(final Boolean isLoaded) throws Exception {
        return AuthProvider.getInstance().getStatusSubject().contains(Boolean.TRUE).toMaybe();
    }

    /**
     * Does not read the crew list; it only switches the chain to buildOrderObservable.
     */
    private MaybeSource<TimeZoneInfo> loadOrdersSource(final List b) throws Exception {
        return buildOrderObservable();
    }

    /**
     * The casts depend on the keys and types written by onSettingsLoadedData; a missing key gives
     * null. handleStartupData unboxes the Boolean, so that entry must not be null.
     */
    private void onSettingsLoaded(final HashMap map) throws Exception {
        handleStartupData(
                (DriverProfile) map.get("customization"),
                (TaxiCompanyTimestamped) map.get("taxiCompanyTimestamped"),
                (Boolean) map.get("serverTimeCheckSucceed")
        );
    }

    // Keys are read back in onSettingsLoaded
    private static HashMap onSettingsLoadedData(
            final DriverProfile _customization,
            final TaxiCompanyTimestamped taxiCompany,
            final Boolean timeValid
    ) throws Exception {
        // A raw map with three fixed keys that carries the combineLatest triple to the subscriber.
        final HashMap map = new HashMap<>();
        map.put("customization", _customization);
        map.put("taxiCompanyTimestamped", taxiCompany);
        map.put("serverTimeCheckSucceed", timeValid);
        return map;
    }

    /**
     * The list is used only as a signal: any non-null list, even an empty one, turns markers on
     * and unlocks the map, while null does nothing.
     */
    private void showCrewMarkers(final List<Crew> crews) {
        if (mapView != null && crews != null) {
            mapView.setShouldShowMarkers(true);
            mapView.setMarkersDisplayingType(MarkerType.MAIN_SCREEN_CREWS);
            touchableLayer.setMapUserInteractionEnabled(true);
            mapView.onViewReady();
            if (pinView != null) pinView.updateEta(true);
        }
    }

    private void handleStartupData(
            final DriverProfile _customization,
            final TaxiCompanyTimestamped taxiCompany,
            final Boolean timeValid
    ) {
        // With a valid server time, nothing happens unless both objects pass
        // AddressMapper.isValid; an Ok status only checks whether the app version is supported.
        // Any other status, or a failed time check forced to TemorarilyUnavailable, shows the
        // work-status dialog.
        final boolean importantCustomization = AddressMapper.isValid(_customization);
        final boolean importantTaxiCompany = AddressMapper.isValid(taxiCompany);
        DriverProfile.WorkStatus status;
        if (timeValid) {
            if (!importantCustomization || !importantTaxiCompany) return;
            status = _customization.getWorkStatus();
            if (status == DriverProfile.WorkStatus.Ok) {
                if (!SyncManager.isVersionSupported(this)) {
                    showAppUpdateDialog(this);
                }
                return;
            }
        } else {
            status = DriverProfile.WorkStatus.TemorarilyUnavailable;
        }
        // Takes the first entry that splitPhoneNumbers returns for the company's phones, or null
        // when the company is absent.
        final String phone = taxiCompany.getCompany() != null
                ? GeoUtils.splitPhoneNumbers(taxiCompany.getCompany().getPhones())[0] : null;
        showWorkStatusDialog(status, phone, this);
    }

    /**
     * The else-if chain is a priority order: registration or code flow, then privacy update, then
     * guides, then discounts, then news, then the cashless prompt, then a pending suggestion. At
     * most one target opens per emission. Every branch that leaves this screen first calls
     * disposePinSubscription. Unless sign-in opens, a referral link is checked before: its warning
     * shows, or its route goes into the order form.
     */
    private void navigateByState(final OrderRepository order, final Boolean importantTaxiCompany) throws Exception {
        // Updated before any navigation, so the orders badge matches the repository even when this
        // emission leaves the screen.
        updateOrdersButton();
        final AuthProvider provider = AuthProvider.getInstance();
        // Sign-in is needed while any registration or code step is still possible.
        final boolean toSignIn = provider.canRegister()
                || provider.canResendCode()
                || provider.canSendCode();
        if (!toSignIn && checkReferralLink()) saveReferralState();
        if (toSignIn) {
            mapView.disposePinSubscription();
            AuthActivity.start(this);
        } else if (provider.isAuthorized() && provider.isAttemptChanged()) {
            mapView.disposePinSubscription();
            PrivacyVersionUpdatedActivity.start(this);
        } else if (DiscountsManager.getInstance().isDiscountAvailable() && DiscountsManager.getInstance().isDiscountPending()) {
            mapView.disposePinSubscription();
            GuidesActivity.start(this);
        } else if (DiscountsManager.getInstance().hasDiscountsToShow()) {
            // Once orders have been checked, discounts open only when there are no orders at all;
            // with orders present, this emission does nothing.
            if (discountsChecked) {
                if (!order.hasSingleOrder() && !order.hasOrders()) {
                    mapView.disposePinSubscription();
                    DiscountsActivity.start(this);
                }
            } else {
                // Will be processed after orders are refreshed
                discountsPending = true;
            }
        } else if (PushProvider.getInstance().isNewsPending()) {
            mapView.disposePinSubscription();
            NewsActivity.startDetail(this);
        } else if (provider.isLockedOut() && provider.hasStoredCredentials()) {
            showCashlessDialog(this);
        } else if (provider.isLoading()) {
            // The loading flag is cleared before onSuggestedOpened, so a later emission does not
            // start the suggested flow a second time.
            provider.setLoading(false);
            onSuggestedOpened();
        }
    }

    /**
     * Logs errors from the state subscription made in subscribeUpdates.
     */
    private static void logCrewError(final Throwable error) throws Exception {
        ErrorLogger.getInstance().logError(error);
    }

    private void subscribeUpdates() {
        final MainActivity activity = this;
        // Has no subscribeOn, so it subscribes on the calling thread; each state emission runs
        // handleDataReady on the main thread.
        final io.reactivex.disposables.Disposable subscription = SyncManager.getInstance()
                .getStateSubject()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(b -> activity.handleDataReady(b), e -> MainActivity.logCrewError(e));
        disposables.add(subscription);
    }

    private void subscribeCrewUpdates() {
        // Returns when the user is not authorized or crews are not loaded yet, so no crew markers
        // are requested on this resume.
        if (!AuthProvider.getInstance().isAuthorized()) return;
        if (!CrewManager.getInstance().isLoaded()) return;
        final MainActivity activity = this;
        // ignoreElements turns the status subject into a Completable, so loadCrewMarkers runs only
        // when that subject completes; its ongoing emissions trigger nothing.
        final io.reactivex.disposables.Disposable subscription = AuthProvider.getInstance()
                .getStatusSubject()
                .ignoreElements()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(() -> activity.loadCrewMarkers(), ErrorLogger.getInstance()::logError);
        disposables.add(subscription);
    }

    private void loadCrewMarkers() {
        // The null check keeps at most one crew subscription alive until onPause disposes it.
        if (crewsSubscription == null) {
            final MainActivity activity = this;
            crewsSubscription = CrewManager.getInstance()
                    .getCrewListObservable()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(b -> activity.showCrewMarkers(b), ErrorLogger.getInstance()::logError);
        }
    }

    private void subscribeBackgroundSync() {
        // History loads and completes on io threads because the completion action, doNothing,
        // touches no views; only errors are acted on.
        final io.reactivex.disposables.Disposable subscription = OrdersHistoryManager.getInstance()
                .loadHistory()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(() ->
                        doNothing(), ErrorLogger.getInstance()::logError);
        disposables.add(subscription);
    }

    private void scheduleOrderRefresh() {
        // After 1000 ms, refreshOrdersList runs on the main thread. It is scheduled after a deep
        // link loads an order and after the cashless dialog closes.
        final io.reactivex.disposables.Disposable subscription = io.reactivex.Completable
                .timer(
                        1000L,
                        TimeUnit.MILLISECONDS
                )
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(() ->
                        refreshOrdersList(), ErrorLogger.getInstance()::logError
                );
        disposables.add(subscription);
    }

    private void subscribeOrderUpdates() {
        final MainActivity activity = this;
        // The time zone source gives a single value, so this Maybe emits once and completes.
        // onTimeZoneUpdated ignores the value and only asks the menu to refresh its requirements.
        final io.reactivex.disposables.Disposable subscription = TimeZoneManager
                .getInstance()
                .getTimeZoneObservable()
                .toMaybe()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(b -> activity.onTimeZoneUpdated(b), ErrorLogger.getInstance()::logError);
        disposables.add(subscription);
    }

    /**
     * The time zone argument is not read; any update refreshes the menu's requirement rows.
     */
    private void onTimeZoneUpdated(final TimeZoneInfo b) throws Exception {
        if (menuView != null) menuView.onRequirementsUpdated();
    }

    /**
     * Read-only order data waits for the time zone from TimeZoneManager; otherwise the default
     * time zone is used at once. Either way the onSuggestedOpened chain gets one value.
     */
    private Maybe<TimeZoneInfo> buildOrderObservable() {
        return (OrderRepository.getInstance().getOrderData().isReadOnly()
                ? TimeZoneManager.getInstance().getTimeZoneObservable()
                : Single.just(TimeZoneManager.getInstance().getDefaultTimeZone())).toMaybe();
    }

    /**
     * Emits into the order status subject, triggering whatever observes it; it is called on the
     * main thread after the refresh timer.
     */
    private static void refreshOrdersList() throws Exception {
        OrderRepository.getInstance().getStatusSubject().onNext("");
    }

    /**
     * Returns true when a push took over navigation. A logout push wins and is marked handled
     * before the dialog shows, so a repeat call skips it. An order push with an empty id returns
     * false and keeps its data; otherwise the id is parsed (for example "42" selects order 42),
     * the push data is cleared and the order screen opens.
     */
    private boolean handlePendingPush() {
        if (PushProvider.getInstance().hasLogoutPush() && !PushProvider.getInstance().isLogoutHandled()) {
            PushProvider.getInstance().setLogoutHandled(true);
            final MainActivity activity = this;
            // Confirming the logout dialog runs logoutToInitial.
            showLogoutDialog((LogoutDialog.Listener) () -> activity.logoutToInitial());
            return true;
        } else if (PushProvider.getInstance().hasOrderPush()) {
            String orderId = PushProvider.getInstance().getOrderPushId();
            if (TextUtils.isEmpty(orderId)) {
                return false;
            }
            OrderRepository.getInstance().selectOrderById(Long.valueOf(orderId).longValue());
            PushProvider.getInstance().setPushData(null);
            PushProvider.getInstance().setPushOrderId(null);
            openOrderScreen();
            return true;
        }
        return false;
    }

    /**
     * A push that navigates returns before discountsChecked is set, so deferred discounts wait for
     * a later emission. Otherwise one order opens directly, several open the list, and no orders
     * may open deferred discounts.
     */
    private void handleDataReady(final Boolean loaded) throws Exception {
        updateOrdersButton();
        if (handlePendingPush()) return;
        if (OrderRepository.getInstance().hasSingleOrder()) {
            // The first element is taken as the single order and cast to Order before it is
            // selected.
            final long id = ((Order) OrderRepository.getInstance().getOrders().get(0)).getId();
            OrderRepository.getInstance().selectOrderById(id);
            openOrderScreen();
        } else if (OrderRepository.getInstance().hasOrders()) {
            OrdersActivity.start(this);
        } else if (discountsPending && DiscountsManager.getInstance().hasDiscountsToShow()) {
            mapView.disposePinSubscription();
            DiscountsActivity.start(this);
        }
        discountsChecked = true;
    }

    /**
     * An unfinished order opens crew selection and keeps this screen; a completed one opens the
     * finish screen and closes this activity; any other state does nothing.
     */
    private void openOrderScreen() {
        if (OrderRepository.getInstance().isNotCompleted()) {
            SelectCrewActivity.launch(this);
        } else if (OrderRepository.getInstance().isCompleted()) {
            FinishOrderActivity.start(this);
            finish();
        }
    }

    /**
     * Runs on every onStart. After clearing pending state and hiding the pin address, it restores
     * the pre-screen layout or the menu, using payment availability and any view stored in
     * AddressProvider, then rebinds the orders and location buttons.
     */
    private void refreshScreenState() {
        clearPendingState();
        final AddressProvider provider = AddressProvider.getInstance();
        pinView.setAddressShownWithCallback(false, null);
        if (OrderRepository.getInstance().isPaymentEnabled()) {
            if (provider.getView() == null) {
                restorePreScreenState();
            } else {
                restoreMenuState();
            }
        } else {
            restoreMenuViewState();
        }
        setupOrdersButton();
        setupLocationButton();
        // The stored listener and view are cleared only after the restore methods read them (the
        // mode in restorePreScreenState, the view in restoreMenuState), so a stored state is
        // applied once.
        provider.setActivityListener(null);
        provider.setView(null);
    }

    /**
     * Detaches the old map so initMapView can attach a new one; a parent that is not a ViewGroup
     * is left alone.
     */
    private void removeMapFromParent() {
        if (mapView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mapView.getParent()).removeView(mapView);
        }
    }

    private void updateOrdersButton() {
        // Visible only when the route is open and orders exist; the count text is updated even
        // while the button is hidden.
        ordersButton.setVisibility(
                (OrderRepository.getInstance().isRouteOpen() && OrderRepository.getInstance().hasOrders())
                        ? View.VISIBLE
                        : View.GONE
        );
        ordersCountView.setText(String.valueOf(OrderRepository.getInstance().getOrderCount()));
    }

    /*
     * MAP METHODS
     * */

    private void onLocationUpdate(final Location location) {
        // Acts only during departure selection; any other display type clears the provider's data
        // source and returns. In call-center mode with a fixed first address, the camera targets
        // that address and isAddressChanged stays false. Otherwise a real location becomes the
        // target and is marked as requested. With neither, point stays null and both later steps
        // skip the camera.
        if (mapView != null && menuView != null) {
            if (menuView.getDisplayingType() != AddressView2.SELECTING_DEPARTURE_ADDRESS) {
                AddressProvider.getInstance().setDataSource(null);
                return;
            }

            GeoPoint position = null;
            boolean isAddressChanged = false;

            final AddressDraft fixedDeparture = OrderRepository.getInstance().getOrderData().getFirstAddress();
            if (fixedDeparture != null && isCallCenterMode()) {
                position = new GeoPoint(fixedDeparture);
            } else if (location != null) {
                position = new GeoPoint(location);
                LocationPreferences.getInstance().markLocationRequested();
                isAddressChanged = true;
            }

            final GeoPoint point = position;
            final boolean originalChanged = isAddressChanged;
            final MainActivity activity = this;
            // Two stages: after 500 ms, updateMapForLocation runs on the main thread; after
            // another 500 ms, moveMapToPoint animates the camera. The final move therefore lands
            // about 1000 ms after this call.
            final io.reactivex.disposables.Disposable subscription = io.reactivex.Completable
                    .timer(500L, TimeUnit.MILLISECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnComplete(() -> activity.updateMapForLocation(point, location, fixedDeparture))
                    .delay(500L, TimeUnit.MILLISECONDS)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(() -> activity.moveMapToPoint(point, originalChanged, location), ErrorLogger.getInstance()::logError);
            disposables.add(subscription);
        }
    }

    private void updateMapForLocation(final GeoPoint point, final Location location, final AddressDraft fixedDeparture) throws Exception {
        // A point without a location comes from the fixed departure address; the camera goes there
        // now, and moveMapToPoint moves it again 500 ms later.
        if (point != null && location == null) {
            mapView.moveCameraWithAnimation(point, false, false);
        }

        // Reveals the pin address once after a resume, only in pre-screen mode with payment
        // enabled, an idle pin and a fixed departure with coordinates; clearing resumePending
        // stops later updates from repeating it.
        if (resumePending
                && OrderRepository.getInstance().isPaymentEnabled()
                && viewMode == ViewMode.PRE_SCREEN_VIEW
                && pinView != null
                && pinView.isIdle()
                && fixedDeparture != null
                && fixedDeparture.hasCoordinates()
        ) {
            resumePending = false;
            final MainActivity activity = this;
            pinView.showAddressAnimated(() -> activity.refreshPinAfterMove());
        }
    }

    /**
     * The point also becomes the map's initial position; a real location additionally refreshes
     * the crews shown around it.
     */
    private void moveMapToPoint(final GeoPoint point, final boolean originalChanged, final Location currentLocation) throws Exception {
        if (point != null) {
            mapView.moveCameraWithAnimation(point, true, originalChanged);
            mapView.setMapInitialPosition(point);
            if (currentLocation != null) {
                mapView.setMarkersDisplayingType(MarkerType.MAIN_SCREEN_CREWS);
                mapView.updateCrewsForLocation(currentLocation);
            }
        }
    }

    /*
     * BUTTON ANIMATION METHODS
     * */

    private void onPinClick(final View v) {
        // Pin taps are ignored in menu mode.
        if (viewMode == ViewMode.PRE_SCREEN_VIEW) {
            startPreScreenPinSelection();
        }
    }

    /**
     * Switches to departure first, then animates the controls away; 250 ms after the animation
     * ends, the menu is told that address selection is done.
     */
    private void startPreScreenPinSelection() {
        selectDepartureMode();
        final MainActivity activity = this;
        animatePin(() -> activity.postMenuUpdateDelayed());
    }

    /**
     * Requests a single location fix, handled by createLocationRequest, and shows the pin address
     * at once when the pin is not idle.
     */
    private void onLocationButtonClick(final View v) {
        requestLocationOnce(createLocationRequest(), true);
        if (!pinView.isIdle()) pinView.setAddressShown(true);
    }

    /*
     * LOCATION/CREW METHODS
     * */

    private void refreshOnMessage(final String result) throws Exception {
        // The string from the deep-link load is not read; it only schedules the delayed order
        // refresh.
        scheduleOrderRefresh();
    }

    /**
     * Count changes are accepted and not acted on by this screen.
     */
    @Override
    public void onCrewCountChanged(final Integer count) {
    }

    /**
     * The time zone value is not read; reaching this point of the chain only opens the crew
     * selection dialog.
     */
    private void onTimeZoneSelected(final TimeZoneInfo timeZone) throws Exception {
        askCrewSelection();
    }

    /**
     * Shows the message and then leaves through finishWithExit.
     */
    public void onErrorMessage(final String message) {
        GeoUtils.showErrorMessage(this, message);
        finishWithExit();
    }

    /*
     * CALLBACK METHODS
     * */

    @Override
    public void onAddressChosen(final AddressDraft address) {
        applyRoute(address);
    }

    /**
     * Stores the chosen address as the draft's last stop, switches to arrival selection, then
     * animates; finishArrivalSelection refreshes the menu when the animation ends.
     */
    private void applyRoute(final AddressDraft address) {
        final OrderDraft orderDraft = OrderRepository.getInstance().getOrderData();
        orderDraft.setLastAddress(address);
        selectArrivalMode();
        final MainActivity activity = this;
        animatePin(() -> activity.finishArrivalSelection());
    }

    @Override
    public void onAddressTypeChanged(final AddressType selectedAddressType) {
        // Unlocks map interaction and the location button for the new address type. The switch
        // button follows payment availability, and a departure choice also refreshes the time zone
        // through subscribeOrderUpdates.
        mapView.setAddressTypeToSelectByMoving(selectedAddressType);
        mapView.moveToAddress(selectedAddressType);
        mapView.onViewReady();
        touchableLayer.setMapUserInteractionEnabled(true);
        currentLocationButton.setVisibility(View.VISIBLE);
        pinView.updateEta(!AuthProvider.getInstance().isAuthorized());
        if (OrderRepository.getInstance().isPaymentEnabled()) {
            screenSwitchButton.setVisibility(View.VISIBLE);
        } else {
            screenSwitchButton.setVisibility(View.GONE);
        }
        if (selectedAddressType == AddressType.DEPARTURE) subscribeOrderUpdates();
    }

    @Override
    public void onDisplayingTypeChanged(final AddressView2 displayingType) {
        // Address selection types unlock the drawer and any other type locks it. A changed draft
        // flag is consumed here once, and only then do crews start loading on the pin.
        switch (displayingType) {
            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_ARRIVAL_ADDRESS: {
                unlockDrawerMenu();
                final boolean changed = OrderRepository.getInstance().getOrderData().isChanged();
                if (pinView != null && changed) {
                    OrderRepository.getInstance().getOrderData().setChanged(false);
                    pinView.startCrewsProgress();
                }
                break;
            }

            default: {
                lockDrawerMenu();
                break;
            }
        }
    }

    /**
     * When call, location and address are all required, the flow returns to departure selection
     * instead. Otherwise the button stays disabled until openCrewSelection, showCreateOrderError or
     * an empty result enables it again.
     */
    @Override
    public void onSuggestedOpened() {
        if (OrderRepository.getInstance().isCallEnabled()
                && OrderRepository.getInstance().isLocationRequired()
                && OrderRepository.getInstance().isAddressRequired()
        ) {
            resetDepartureMode();
            return;
        }

        // Disabled before the asynchronous chain starts; each end of the chain (value, error or
        // empty completion) re-enables it.
        menuView.setButtonEnabled(false);
        final MainActivity activity = this;
        // Auth state loads on io, and checkAuthorized runs on the main thread because it may start
        // the auth screen. When it returns false, the Maybe completes empty and the completion
        // handler re-enables the button. Provider status, crews and time zone then resolve on io,
        // and onTimeZoneSelected runs on the main thread.
        final io.reactivex.disposables.Disposable subscription = AuthProvider.getInstance()
                .loadAuthState()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .filter(b -> activity.checkAuthorized(b))
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(
                        MainActivity::loadProviderData
                )
                .flatMap(
                        MainActivity::onConnectivityChanged
                )
                .flatMap(list -> activity.loadOrdersSource(list))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        timeZone -> activity.onTimeZoneSelected(timeZone),
                        e -> activity.logConnectivityError(e),
                        () -> activity.menuView.setButtonEnabled(true)
                )
        ;
        disposables.add(subscription);
    }

    @Override
    public void onSuggestedClosed() {
        // Closing the suggested panel opens the add-card screen.
        AddCardActivity.start(this);
    }

    @Override
    public void onArrivalOpened() {
        // Arrival selection with the map locked and the location button hidden; the pin shows
        // point 1.
        mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
        mapView.onViewReady();
        mapView.moveToAddress(AddressType.ARRIVAL);
        touchableLayer.setMapUserInteractionEnabled(false);
        currentLocationButton.setVisibility(View.GONE);
        pinView.setPoint(1);
    }

    @Override
    public void onCostShown() {
        // Same as onArrivalOpened except that the pin shows point 2, which is used only here.
        mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
        mapView.onViewReady();
        mapView.moveToAddress(AddressType.ARRIVAL);
        touchableLayer.setMapUserInteractionEnabled(false);
        currentLocationButton.setVisibility(View.GONE);
        pinView.setPoint(2);
    }

    @Override
    public void onDepartureOpened() {
        // Targets the arrival address with pin point 1 but leaves map interaction and the location
        // button as they are.
        mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
        mapView.onViewReady();
        mapView.moveToAddress(AddressType.ARRIVAL);
        pinView.setPoint(1);
    }

    @Override
    public void onTopBarShown() {
        // Makes arrival the moving target without moving the camera.
        mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
        mapView.onViewReady();
        pinView.setPoint(1);
    }

    @Override
    public void onCostHidden() {
        // Returns to the departure address with the map locked and the location button hidden; the
        // pin shows point 0.
        mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
        mapView.onViewReady();
        mapView.moveToAddress(AddressType.DEPARTURE);
        touchableLayer.setMapUserInteractionEnabled(false);
        currentLocationButton.setVisibility(View.GONE);
        pinView.setPoint(0);
    }

    @Override
    public void onRouteUpdated() {
        menuView.refreshViews();
    }

    @Override
    public void onCrewTypeShown() {
        // Returns to departure selection and clears the menu's current selection.
        resetDepartureMode();
    }

    @Override
    public void onCrewTypeChanged() {
        // Keeps arrival as the moving target without moving the camera, unlocks the map and
        // location button, and shows the switch only when payment is enabled.
        mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
        mapView.onViewReady();
        touchableLayer.setMapUserInteractionEnabled(true);
        currentLocationButton.setVisibility(View.VISIBLE);
        screenSwitchButton.setVisibility(OrderRepository.getInstance().isPaymentEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onTabsHidden() {
        // The moving target follows the menu's display type, with a missing menu counting as
        // arrival; the pin shows point 0 in both cases.
        if (menuView != null && menuView.getDisplayingType() == AddressView2.SELECTING_DEPARTURE_ADDRESS) {
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.moveToAddress(AddressType.DEPARTURE);
        } else {
            mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
            mapView.moveToAddress(AddressType.ARRIVAL);
        }
        mapView.onViewReady();
        touchableLayer.setMapUserInteractionEnabled(true);
        currentLocationButton.setVisibility(View.VISIBLE);
        pinView.setPoint(0);
    }

    @Override
    public void onPaymentOptionsShown() {
        // Opening payment options leads to the orders list.
        OrdersActivity.start(this);
    }

    /**
     * Shows the address rows whenever requirements change.
     */
    public void onRequirementsUpdated() {
        menuView.setAddressesVisible(true);
    }

    @Override
    public void onSuggestedRefreshed() {
        // Only in pre-screen mode with payment: an idle pin animates its address in, while a busy
        // pin is just refreshed.
        if (OrderRepository.getInstance().isPaymentEnabled()
                && viewMode == ViewMode.PRE_SCREEN_VIEW
        ) {
            if (pinView.isIdle()) {
                final MainActivity activity = this;
                pinView.showAddressAnimated(() -> activity.clearPinState());
            } else {
                pinView.onViewReady();
            }
        }
    }

    @Override
    public void onGeocodingFinished() {
        // Hides the address rows and updates the ETA. In pre-screen mode with payment, an idle pin
        // stops its geocode state and animates the address in, while a busy pin is reset 300 ms
        // later. A departure data source also refreshes the time zone.
        menuView.setAddressesVisible(false);

        pinView.updateEta(!AuthProvider.getInstance().isAuthorized());

        if (OrderRepository.getInstance().isPaymentEnabled() && viewMode == ViewMode.PRE_SCREEN_VIEW) {
            if (pinView.isIdle()) {
                pinView.setGeocodeInProgress(false);

                final MainActivity activity = this;
                pinView.showAddressAnimated(() -> activity.refreshPinAfterAnim());
            } else {
                // The 300 ms post uses its own Handler, so onPause's removal of collapseTask does
                // not touch it.
                final Handler handler = new Handler();
                final MainActivity activity = this;
                handler.postDelayed(
                        () -> activity.resetGeocodeState(),
                        300L
                );
            }
        }

        if (AddressProvider.getInstance().getDataSource() == AddressType.DEPARTURE) subscribeOrderUpdates();
    }

    @Override
    public void onConnectivityRestored() {
        // Refreshes the pin ETA after connectivity returns, when the pin exists.
        if (pinView != null) {
            pinView.updateEta(!AuthProvider.getInstance().isAuthorized());
        }
    }

    @Override
    public void onDragStarted() {
        // Resets markersShown so the next position callback repeats the drag setup. In pre-screen
        // mode the drag runs the pin animation that ends in menu mode; in menu mode it animates
        // the buttons up, ending in pre-screen mode.
        if (menuView != null && preScreenButtons != null) {
            markersShown = false;
            if (viewMode == ViewMode.PRE_SCREEN_VIEW) {
                final MainActivity activity = this;
                animatePin(() -> activity.showPinIfHidden());
            } else {
                showPreScreenLayout();
            }
        }
    }

    /**
     * Used as the end action when a pre-screen drag starts: a non-idle pin shows its address.
     */
    private void showPinIfHidden() {
        if (!pinView.isIdle()) {
            pinView.setAddressShown(true);
        }
    }

    /**
     * End action after reaching the bottom bound: the pin returns to point 0 with geocoding marked
     * finished.
     */
    private void resetPinState() {
        pinView.setPoint(0);
        pinView.setGeocodeInProgress(false);
        pinView.onViewReady();
    }

    /**
     * refreshPin, refreshPinAfterAnim, refreshPinAfterMove and clearPinState share this body and
     * differ only in which animation end calls them.
     */
    private void refreshPin() {
        pinView.onViewReady();
    }

    private void finishPinDrag() {
        // Runs 1250 ms after a touch release in pre-screen mode.
        if (pinView.isIdle()) {
            final MainActivity activity = this;
            pinView.showAddressAnimated(() -> activity.updatePinAndFade());
        } else {
            // The address under the pin already shows (geocoding came first); only the ETA waits.
            pinView.stopCrewsProgress();
        }
    }

    /**
     * End action of the address animation after a drag: refreshes the pin and ends the crews
     * progress started on touch down.
     */
    private void updatePinAndFade() {
        pinView.onViewReady();
        pinView.stopCrewsProgress();
    }

    /**
     * Delayed end of geocoding for a non-idle pin in onGeocodingFinished.
     */
    private void resetGeocodeState() {
        pinView.setGeocodeInProgress(false);
        pinView.onViewReady();
    }

    private void refreshPinAfterAnim() {
        pinView.onViewReady();
    }

    @Override
    public void onDestinationCleared() {
        // Animates the controls away without an end action, and only when the price is not
        // visible.
        if (!OrderRepository.getInstance().isPriceVisible())
            animatePin(null);
    }

    @Override
    public void onOrderStarted() {
        resumeArrivalSelection();
    }

    /**
     * Points the order index at the last stop, clamped at zero: three stops give index 2, and zero
     * stops give -1, which becomes 0. A null draft leaves the index alone. The menu asks for a new
     * address 250 ms after the animation ends.
     */
    private void resumeArrivalSelection() {
        final OrderDraft orderDraft = OrderRepository.getInstance().getOrderData();
        if (orderDraft != null) {
            final int destinationIndex = orderDraft.getStopCount() - 1;
            OrderRepository.getInstance().setOrderIndex(Math.max(0, destinationIndex));
        }
        selectArrivalMode();
        final MainActivity activity = this;
        animatePin(() -> activity.postMenuRefreshDelayed());
        Analytics.getInstance().logArrivalSelected();
    }

    /**
     * Each call creates its own Handler, so this post is not removed in onPause.
     */
    private void postMenuRefreshDelayed() {
        final MainActivity activity = this;
        new Handler().postDelayed(() -> activity.refreshMenuAfterDelay(), 250L);
    }

    /**
     * Asks the menu to add an address, then hides a non-idle pin's address.
     */
    private void refreshMenuAfterDelay() {
        menuView.onAddAddressRequested();
        if (!pinView.isIdle()) {
            pinView.setAddressShown(false);
        }
    }

    private void postMenuUpdateDelayed() {
        final MainActivity activity = this;
        new Handler().postDelayed(() -> activity.updateMenuAfterDelay(), 250L);
    }

    /**
     * Tells the menu that address selection is done, then hides a non-idle pin's address.
     */
    private void updateMenuAfterDelay() {
        menuView.onAddressSelectionDone();
        if (!pinView.isIdle()) {
            pinView.setAddressShown(false);
        }
    }

    @Override
    public void onAuthRequired() {
        // Drops the map's pin subscription before leaving for sign-in, as navigateByState does.
        mapView.disposePinSubscription();
        AuthActivity.start(this);
    }

    @Override
    public void onPositionChanged(final float offset) {
        // Every drag position moves the menu margin, the pre-screen offset and the location
        // button's Y together.
        moveMapForDrag(offset);
        moveSwitchButton(offset);
    }

    @Override
    public void onTopBoundReached() {
        // The drag ended at the top, so the screen enters menu mode: the pre-screen buttons go
        // transparent, the switch icon turns 180 degrees and both buttons lose their pre-screen
        // margins.
        collapsePending = false;
        viewMode = ViewMode.MENU_VIEW;
        preScreenButtons.setAlpha(0.0f);
        screenSwitchButton.setClickable(true);
        if (!pinView.isIdle()) pinView.setAddressShown(true);
        screenSwitchButton.rotateIcon(180.0f);
        ButtonAnimations.showPreScreenButtons(preScreenButtons);
        ButtonAnimations.resetBottomMargin(screenSwitchButton);
        ButtonAnimations.resetBottomMargin(currentLocationButton);
    }

    @Override
    public void onBottomBoundReached() {
        // The drag ended at the bottom, so the screen enters pre-screen mode: both buttons take
        // pre-screen positions, and the pin address animates in when a first address with
        // coordinates exists. Departure mode is selected last.
        collapsePending = true;
        viewMode = ViewMode.PRE_SCREEN_VIEW;
        preScreenButtons.setAlpha(1.0f);
        screenSwitchButton.setClickable(true);
        ButtonAnimations.resetSwitchButton(currentLocationButton);
        ButtonAnimations.resetSwitchButton(screenSwitchButton);

        final AddressDraft firstAddress = OrderRepository.getInstance().getFirstAddress();
        if (pinView.isIdle() && firstAddress != null && firstAddress.hasCoordinates()) {
            final MainActivity activity = this;
            pinView.showAddressAnimated(() -> activity.resetPinState());
        }
        screenSwitchButton.rotateIcon(0.0f);

        selectDepartureMode();
        ButtonAnimations.showPreScreenButtons(preScreenButtons);
    }

    /**
     * End action of showPreScreenLayout. It restores pre-screen mode and makes the switch
     * clickable and draggable again.
     */
    private void resetToPreScreen() {
        collapsePending = true;
        viewMode = ViewMode.PRE_SCREEN_VIEW;
        preScreenButtons.onViewReady();
        screenSwitchButton.rotateIcon(0.0f);
        final AddressDraft firstAddress = OrderRepository.getInstance().getFirstAddress();
        if (pinView.isIdle() && firstAddress != null && firstAddress.hasCoordinates()) {
            final MainActivity activity = this;
            pinView.showAddressAnimated(() -> activity.resetPinAfterAnim());
        }
        screenSwitchButton.setClickable(true);
        screenSwitchButton.setDraggable(true);
    }

    /**
     * Same steps as resetPinState; used at the end of the address animation started by
     * resetToPreScreen.
     */
    private void resetPinAfterAnim() {
        pinView.setPoint(0);
        pinView.setGeocodeInProgress(false);
        pinView.onViewReady();
    }

    private void refreshPinAfterMove() {
        pinView.onViewReady();
    }

    private void clearPinState() {
        pinView.onViewReady();
    }

    @Override
    public void onTouch(final MotionEvent event) {
        // On touch down the pin enters the geocoding state, and crew progress starts only when
        // crews are known. In menu mode the margin animation is cancelled once and any pending
        // collapse is removed; the controls slide away in both modes.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pinView.setGeocodeInProgress(true);
            final List<Crew> crews = CrewManager.getInstance().getCrews();
            if (crews != null && !crews.isEmpty()) {
                pinView.startCrewsProgress();
            }
            if (viewMode == ViewMode.MENU_VIEW) {
                if (!collapsePending) {
                    menuView.cancelMarginAnimation();
                }
                collapsePending = true;
                handler.removeCallbacks(collapseTask);
            }
            hideOverlayControls();
            if (!pinView.isIdle()) pinView.setAddressShown(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Removing before posting keeps a single pending collapse, which runs 1250 ms after
            // the last release.
            if (viewMode == ViewMode.MENU_VIEW) {
                handler.removeCallbacks(collapseTask);
                handler.postDelayed(collapseTask, 1250L);
            } else {
                final MainActivity activity = this;
                // Each release posts its own call. finishPinDrag shows the address only when the
                // pin is idle; either way it ends the wait for crews.
                new Handler().postDelayed(() -> activity.finishPinDrag(), 1250L);
            }
            // Other actions, such as moves, are only forwarded to the map container below.
            showOverlayControls();
        }
        ((ViewGroup) findViewById(R.id.main_activity_map_view_container)).dispatchTouchEvent(event);
    }

    /**
     * Runs from collapseTask; it restarts the margin animation and clears collapsePending, so the
     * next touch cancels again.
     */
    private void collapseMenu() {
        menuView.startMarginAnimation();
        collapsePending = false;
    }

    /**
     * Filter for the onSuggestedOpened chain. Not authorized, or a code that can be resent, opens
     * the required auth screen and returns false; for example, authorized with a resend pending
     * returns false, and only authorized with no resend returns true.
     */
    private boolean checkAuthorized(final Boolean loaded) throws Exception {
        final boolean authorized = AuthProvider.getInstance().isAuthorized();
        final boolean resend = AuthProvider.getInstance().canResendCode();
        if (!authorized || resend) {
            AuthActivity.startRequired(this);
        }
        return authorized && !resend;
    }

    /**
     * Completion action for the history load; nothing needs to happen on success.
     */
    private static void doNothing() throws Exception {
    }

    @Override
    public void onCashlessDialogDismissed() {
        hideKeyboard(rootLayout);
        menuView.collapseRequirements();
        menuView.setDisplayingType(AddressView2.SELECTING_REQUIREMENTS);
        menuView.refreshViews();
        scheduleOrderRefresh();
    }

    @Override
    public void onBonusDialogDismissed() {
        hideKeyboard(rootLayout);
        menuView.resetSelection();
    }

    @Override
    public void onDialogDismissed() {
        finishWithExit();
    }

    @Override
    public void onMenuClosed() {
        finishWithExit();
    }

    @Override
    public void onAlternativeAction() {
        confirmExit();
    }

    /**
     * Starts the exit screen with CLEAR_TOP, which removes any activities above an existing
     * instance of it, then sets result code 1 before finishing.
     */
    public void finishWithExit() {
        openExitScreen();
        setResult(1);
        finish();
    }

    private void openExitScreen() {
        final Intent intent = new Intent(this, ExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onRateAppClicked() {
        // Opens the market details URI for this package, then posts finishWithExit so that the
        // exit runs after the current message.
        startActivity(
                new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(String.format(
                                "market://details?id=%s",
                                getPackageName())
                        )
                )
        );
        new Handler().post(this::finishWithExit);
    }

    /**
     * The dialog's answer goes to openCrewSelection.
     */
    private void askCrewSelection() {
        final MainActivity activity = this;
        showSelectCrewDialog(ok -> activity.openCrewSelection(ok));
    }

    /**
     * The button is re-enabled whatever the answer. A yes answer selects departure, sets cash
     * payment and opens crew selection.
     */
    private void openCrewSelection(final boolean ok) {
        menuView.setButtonEnabled(true);
        if (ok) {
            selectDepartureAddress();
            OrderRepository.getInstance().setCashPayment(true);
            SelectCrewActivity.launch(this);
        }
    }

    /**
     * Re-enables the button so the user can try again after the error toast.
     */
    private void showCreateOrderError() {
        menuView.setButtonEnabled(true);
        Toast.makeText(this, R.string.available_crews_status_create_order_error_message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onNewIntent(final Intent _intent) {
        // Reuses the running instance: clears pending state, reapplies any location override and
        // rebuilds the map when its type changed. It then restores the display type and map target
        // before handling pushes and pending guides.
        super.onNewIntent(_intent);
        clearPendingState();
        if (AppSettings.getInstance().isLocationOverride()) setupCustomization();
        if (!mapView.isMapTypeCurrent()) {
            removeMapFromParent();
            initMapView();
        }
        ensureDisplayingType();
        updateMapAddressType();
        if (handlePendingPush()) return;
        final DiscountsManager provider = DiscountsManager.getInstance();
        if (provider.isDiscountAvailable() && provider.isDiscountPending()) {
            GuidesActivity.start(this);
        }
    }

    /**
     * Drops the crew subscription and nulls both fields, so a later resume can subscribe again.
     */
    private void disposeSubscriptions() {
        if (crewsSubscription != null) {
            crewsSubscription.dispose();
            crewsSubscription = null;
        }
        if (secondarySubscription != null) {
            secondarySubscription.dispose();
            secondarySubscription = null;
        }
    }

    /**
     * Both branches run onLocationUpdate with null, which moves the camera to a fixed departure in
     * call-center mode. Outside that mode, the addresses stay visible until the first location
     * result hides them.
     */
    private void updateLocationRequest() {
        if (isCallCenterMode()) {
            onLocationUpdate(null);
            menuView.setAddressesVisible(false);
        } else {
            onLocationUpdate(null);
            menuView.setAddressesVisible(true);
            startLocationUpdates(createRouteLocationRequest(), true);
        }
    }

    /**
     * A continuous request whose results hide the address rows. A location override replaces the
     * real fix and skips onLocationUpdate; otherwise the last location updates the current
     * location and goes through onLocationUpdate.
     */
    private LocationUpdateCallback createRouteLocationRequest() {
        return new LocationUpdateCallback(
                new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        super.onLocationResult(locationResult);
                        if (menuView != null) menuView.setAddressesVisible(false);
                        final Location location = locationResult.getLastLocation();
                        if (AppSettings.getInstance().isLocationOverride()) {
                            updateCurrentLocation(AppSettings.getInstance().getLocationOverride().getLocation());
                        } else {
                            updateCurrentLocation(location);
                            onLocationUpdate(location);
                        }
                    }
                }
        );
    }

    /**
     * One-shot request from the location button: it refreshes crews around the fix, clears the
     * arrival address, marks the location requested and moves the camera there with post-geocoding
     * animation turned off.
     */
    private LocationUpdateCallback createLocationRequest() {
        return new LocationUpdateCallback(
                new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        super.onLocationResult(locationResult);
                        if (mapView != null) {
                            mapView.setMarkersDisplayingType(MarkerType.MAIN_SCREEN_CREWS);
                            mapView.updateCrewsForLocation(locationResult.getLastLocation());
                        }
                        OrderRepository.getInstance().setArrivalAddress(null);
                        LocationPreferences.getInstance().markLocationRequested();
                        final Location location = locationResult.getLastLocation();
                        final GeoPoint point = new GeoPoint();
                        point.setLatitude(location.getLatitude());
                        point.setLongitude(location.getLongitude());
                        if (mapView != null) {
                            mapView.setNeedToAnimateAfterGeocoding(false);
                            mapView.moveCameraWithAnimation(point, true, true);
                        }
                    }
                }
        );
    }

    /**
     * Same result as selectDepartureMode, with the map updated before the menu, but it does
     * nothing when the map or menu is missing.
     */
    private void selectDepartureAddress() {
        if (mapView != null && menuView != null) {
            mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
            mapView.moveToAddress(AddressType.DEPARTURE);
            menuView.setDisplayingType(AddressView2.SELECTING_DEPARTURE_ADDRESS);
            pinView.setPoint(0);
        }
    }

    /**
     * Assumes menuView, mapView and pinView are all set; departure always pairs with pin point 0.
     */
    private void selectDepartureMode() {
        menuView.setDisplayingType(AddressView2.SELECTING_DEPARTURE_ADDRESS);
        mapView.setAddressTypeToSelectByMoving(AddressType.DEPARTURE);
        mapView.moveToAddress(AddressType.DEPARTURE);
        pinView.setPoint(0);
    }

    /**
     * Arrival always pairs with pin point 1.
     */
    private void selectArrivalMode() {
        menuView.setDisplayingType(AddressView2.SELECTING_ARRIVAL_ADDRESS);
        mapView.setAddressTypeToSelectByMoving(AddressType.ARRIVAL);
        mapView.moveToAddress(AddressType.ARRIVAL);
        pinView.setPoint(1);
    }

    /**
     * A stored data source is honoured only in call-center mode, and only then is the map
     * refreshed here; a null source or normal mode falls back to departure.
     */
    private void restoreSelectionMode() {
        final AddressType storedType = AddressProvider.getInstance().getDataSource();
        if (storedType != null && isCallCenterMode()) {
            switch (storedType) {
                case DEPARTURE:
                    selectDepartureMode();
                    break;
                case ARRIVAL:
                    selectArrivalMode();
                    break;
                default:
                    break;
            }

            mapView.onViewReady();
        } else {
            selectDepartureMode();
        }
    }

    /**
     * Returns to departure and clears the menu's selection.
     */
    private void resetDepartureMode() {
        selectDepartureAddress();
        menuView.resetSelection();
    }

    /**
     * Puts the panel back at zero bottom margin and makes it fully opaque and visible, touching
     * alpha and visibility only when they differ.
     */
    private void resetPreScreenLayout() {
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) preScreenButtons.getLayoutParams();
        params.bottomMargin = 0;
        preScreenButtons.setLayoutParams(params);
        if (preScreenButtons.getAlpha() != 1.0f) {
            preScreenButtons.setAlpha(1.0f);
        }
        if (preScreenButtons.getVisibility() != View.VISIBLE) {
            preScreenButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Built in code rather than inflated; the restore methods attach it to its container while it
     * is not yet laid out.
     */
    private void createPreScreenButtons() {
        preScreenButtons = new PreScreenButtonsView(this);
        preScreenButtons.setListener(this);
    }

    /**
     * Created in onCreate before restoreSelectionMode, which sets its display type.
     */
    private void createMenuView() {
        menuView = new MainActivityMenuView(this);
        menuView.setListener(this);
    }

    @Override
    protected void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data
    ) {
        // Only RESULT_OK is acted on: request 421 collapses the menu's payment options, and
        // request 422 passes its intent to handleDeepLink.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 421) {
                if (menuView != null) {
                    menuView.collapsePaymentOptions();
                }
            } else if (requestCode == 422) {
                handleDeepLink(data);
            }
        }
    }

    /**
     * A mode stored in AddressProvider wins, an existing mode is kept, and otherwise pre-screen
     * mode is used. Price visibility picks the panel's display type. An unlaid-out view is taken
     * as not yet attached and is added to its container before visibility is set.
     */
    private void restorePreScreenState() {
        if (AddressProvider.getInstance().getActivityListener() != null) {
            viewMode = AddressProvider.getInstance().getActivityListener();
        }
        if (viewMode == null) viewMode = ViewMode.PRE_SCREEN_VIEW;
        preScreenButtons.setDisplayType(
                OrderRepository.getInstance().isPriceVisible()
                        ? PreScreenButtonsView.DisplayType.CAN_USE_DESTINATION
                        : PreScreenButtonsView.DisplayType.NOT_USE_DESTINATION
        );
        if (preScreenButtons != null) {
            if (!ViewCompat.isLaidOut(preScreenButtons)) {
                addViewToContainer(R.id.main_activity_pre_screen_view_container, preScreenButtons);
            }
            if (viewMode == ViewMode.MENU_VIEW) {
                preScreenButtons.setVisibility(View.GONE);
            } else {
                resetPreScreenLayout();
            }
            if (preScreenButtons != null) preScreenButtons.onViewReady();
        }
        if (menuView != null) {
            if (!ViewCompat.isLaidOut(menuView)) {
                addViewToContainer(R.id.main_activity_view_container, menuView);
            }
            if (viewMode == ViewMode.PRE_SCREEN_VIEW) {
                menuView.setVisibility(View.GONE);
            }
            // Departure selection is set on each pre-screen restore, whatever the menu showed
            // before.
            menuView.setDisplayingType(AddressView2.SELECTING_DEPARTURE_ADDRESS);
        }
        if (viewMode == ViewMode.PRE_SCREEN_VIEW) {
            ButtonAnimations.resetSwitchButton(screenSwitchButton);
        }
        if (mapView != null) mapView.moveToAddress(AddressType.DEPARTURE);
        if (pinView != null) pinView.setPoint(0);
    }

    /**
     * Used when payment is disabled: menu mode always, with the switch and pre-screen panel hidden
     * and the menu kept on its current type, or on departure when it has none.
     */
    private void restoreMenuViewState() {
        viewMode = ViewMode.MENU_VIEW;
        ButtonAnimations.hideButtons(screenSwitchButton, preScreenButtons);
        ButtonAnimations.resetBottomMargin(screenSwitchButton);
        if (menuView != null) {
            if (!ViewCompat.isLaidOut(menuView)) {
                addViewToContainer(R.id.main_activity_view_container, menuView);
            }
            final AddressView2 displayingType = menuView.getDisplayingType();
            final AddressView2 displayType = displayingType == null ? AddressView2.SELECTING_DEPARTURE_ADDRESS : displayingType;
            menuView.setDisplayingType(displayType);
            menuView.setVisibility(View.VISIBLE);
            ButtonAnimations.setMenuBottomMargin(menuView);
        }
        if (pinView != null) pinView.setPoint(0);
    }

    /**
     * Restores the view stored in AddressProvider. The camera moves only when the matching address
     * has coordinates: departure with a located first address moves to it with pin point 0, and
     * arrival with a located last address moves there with pin point 1.
     */
    private void restoreMenuState() {
        viewMode = ViewMode.MENU_VIEW;
        ButtonAnimations.setMenuBottomMargin(menuView);
        ButtonAnimations.resetBottomMargin(screenSwitchButton);
        final AddressProvider addressProvider = AddressProvider.getInstance();
        final AddressView2 displayType = addressProvider.getView();
        menuView.setVisibility(View.VISIBLE);
        menuView.setDisplayingType(displayType);
        menuView.refreshViews();
        if (mapView != null) {
            final OrderDraft orderDraft = OrderRepository.getInstance().getOrderData();
            if (orderDraft != null) {
                if (displayType == AddressView2.SELECTING_DEPARTURE_ADDRESS) {
                    if (orderDraft.getFirstAddress() != null && orderDraft.getFirstAddress().hasCoordinates()) {
                        mapView.moveToAddress(AddressType.DEPARTURE);
                        if (pinView != null) pinView.setPoint(0);
                    }
                } else if (displayType == AddressView2.SELECTING_ARRIVAL_ADDRESS) {
                    if (orderDraft.getLastAddress() != null && orderDraft.getLastAddress().hasCoordinates()) {
                        mapView.moveToAddress(AddressType.ARRIVAL);
                        if (pinView != null) pinView.setPoint(1);
                    }
                }
            }
        }
    }

    /**
     * Animates the buttons up and ends in resetToPreScreen; departure mode is selected right away
     * rather than waiting for the animation.
     */
    private void showPreScreenLayout() {
        final MainActivity activity = this;
        ViewAnimations.switchButtonsUp(
                preScreenButtons,
                menuView,
                screenSwitchButton,
                currentLocationButton,
                () -> activity.resetToPreScreen()
        );
        selectDepartureMode();
    }

    private void updateSwitchButtonVisibility() {
        // Positions the location button rather than the switch: pre-screen placement with payment
        // in pre-screen mode, and the plain bottom margin otherwise.
        final boolean payable = OrderRepository.getInstance().isPaymentEnabled();
        if (payable && viewMode == ViewMode.PRE_SCREEN_VIEW) {
            ButtonAnimations.resetSwitchButton(currentLocationButton);
        } else {
            ButtonAnimations.resetBottomMargin(currentLocationButton);
        }
    }

    /**
     * Animates the controls down; finishPinAnimation then enters menu mode and runs the listener.
     */
    private void hideControlsThen(final PinView.AnimationEndListener listener) {
        final MainActivity activity = this;
        ViewAnimations.switchButtonsDown(
                preScreenButtons,
                menuView,
                screenSwitchButton,
                currentLocationButton,
                () -> activity.finishPinAnimation(listener)
        );
    }

    /*
     *  LIFECYCLE METHODS
     */

    @Override
    protected void onCreate(final Bundle savedInstance) {
        // The mode and layout must be set before the views are looked up. Pin and touch layer
        // setup need initViews, the handler must exist before the first touch, and the menu must
        // exist before restoreSelectionMode.
        super.onCreate(savedInstance);

        setMode(MenuActivity.MenuMode.MAIN_ACTIVITY);
        setContentLayout(R.layout.activity_main);

        if (AppSettings.getInstance().isLocationOverride()) setupCustomization();

        initViews();
        setupPinView();
        setupTouchableLayer();
        createMenuView();
        createHandler();
        subscribeUpdates();
        subscribeNavigation();
        subscribeCombinedData();
        createPreScreenButtons();
        restoreSelectionMode();
        subscribeBackgroundSync();
    }

    /**
     * End action of applyRoute: refreshes the menu and hides a non-idle pin's address.
     */
    private void finishArrivalSelection() {
        menuView.refreshViews();
        if (!pinView.isIdle()) {
            pinView.setAddressShown(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Subscriptions are cleared before the menu and map are released, so no stream callback
        // reaches them afterwards; clear keeps the container usable.
        ErrorLogger.getInstance().log(MainActivity.class, "onDestroy");
        disposables.clear();
        menuView.releaseResources();
        mapView.cancelGeocoding();
        mapView = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops map animations and any pending collapse, restarts the menu margin animation,
        // pauses menu updates, drops the crew subscription and stops crew polling. resumePending
        // then lets the next location update reveal the pin address.
        super.onPause();
        if (mapView != null) mapView.clearAnimations();
        handler.removeCallbacks(collapseTask);
        if (menuView != null) {
            menuView.startMarginAnimation();
            menuView.pauseUpdates();
        }
        disposeSubscriptions();
        CrewManager.getInstance().stopUpdates();
        resumePending = true;
        if (preScreenButtons != null) {
            preScreenButtons.pause();
        }
    }

    @Override
    protected void onResume() {
        // Crew polling and the crew subscription restart only when a map exists; resumePending is
        // also set when the draft has a first address. The location request starts after
        // redirectToInitial.
        super.onResume();
        if (OrderRepository.getInstance().isPaymentEnabled() && preScreenButtons != null) {
            preScreenButtons.onViewReady();
            screenSwitchButton.rotateIcon(0.0f);
        }
        if (menuView != null) {
            if (collapsePending && viewMode == ViewMode.MENU_VIEW && menuView.getVisibility() != View.VISIBLE) {
                menuView.startMarginAnimation();
            }
            menuView.refreshViews();
        }
        if (mapView != null) {
            mapView.onViewReady();
            CrewManager.getInstance().startUpdates();
            subscribeCrewUpdates();
        }
        if (pinView != null) pinView.updateEta(!AuthProvider.getInstance().isAuthorized());
        if (OrderRepository.getInstance().getOrderData().getFirstAddress() != null) resumePending = true;
        redirectToInitial();
        updateLocationRequest();
        updateOrdersButton();
    }

    @Override
    protected void onStart() {
        // refreshScreenState restores the layout before the map starts; the location button is
        // repositioned only once it has been looked up.
        super.onStart();
        refreshScreenState();
        if (mapView != null) {
            mapView.start();
            mapView.onViewReady();
        }
        if (currentLocationButton != null) updateSwitchButtonVisibility();
    }

    @Override
    protected void onStop() {
        // Drops the map's pin subscription and lets the map prepare itself while the screen is not
        // visible.
        super.onStop();
        mapView.disposePinSubscription();
        mapView.prepareMap();
    }

    @Override
    public void onBackPressed() {
        // The menu consumes back presses first; the activity handles them only when the menu is
        // missing or declines.
        if (menuView == null || !menuView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /*
     * DEEP LINK METHODS
     * */

    private void handleDeepLink(Intent intent) {
        // Intents without data are ignored; a loaded order leads to the delayed orders refresh.
        if (intent == null) return;
        final Uri uri = intent.getData();
        if (uri == null) return;
        final MainActivity activity = this;
        final io.reactivex.disposables.Disposable subscription = OrderRepository.getInstance()
                .loadOrderFromUri(uri)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(s -> activity.refreshOnMessage(s), ErrorLogger.getInstance()::logError);
        disposables.add(subscription);
    }

    /*
     * UI HELPER METHODS
     * */

    private void createHandler() {
        // Created on the main thread, so the Handler uses the main looper and the collapse runs on
        // the UI thread.
        handler = new Handler();
        final MainActivity activity = this;
        collapseTask = () -> activity.collapseMenu();
    }

    private void setupTouchableLayer() {
        touchableLayer.setListener(this);
        touchableLayer.setMapUserInteractionEnabled(true);
    }

    private void setupPinView() {
        pinView.setPoint(0);
        final MainActivity activity = this;
        pinView.setOnClickListener(view -> activity.onPinClick(view));
    }

    /**
     * Runs after a non-idle pin has shown its address, then hides the controls.
     */
    private void runPinAction(final PinView.AnimationEndListener listener) {
        hideControlsThen(listener);
    }

    /**
     * Enters menu mode and runs the listener before the switch becomes clickable and draggable
     * again.
     */
    private void finishPinAnimation(final PinView.AnimationEndListener listener) {
        viewMode = ViewMode.MENU_VIEW;
        collapsePending = false;
        screenSwitchButton.rotateIcon(180.0f);
        if (listener != null) listener.onAnimationEnd();
        screenSwitchButton.setClickable(true);
        screenSwitchButton.setDraggable(true);
    }

    /**
     * The switch is locked for the whole animation. A non-idle pin shows its address first and
     * then hides the controls; an idle pin hides them at once. Both paths end in
     * finishPinAnimation.
     */
    private void animatePin(final PinView.AnimationEndListener listener) {
        screenSwitchButton.setClickable(false);
        screenSwitchButton.setDraggable(false);
        if (!pinView.isIdle()) {
            final MainActivity activity = this;
            pinView.setAddressShownWithCallback(
                    true,
                    () ->
                            activity.runPinAction(listener)
            );
        } else {
            hideControlsThen(listener);
        }
    }

    private void moveSwitchButton(final float offset) {
        // Offsets by the height difference of the two buttons; for example, offset 800 with a 60
        // px location button and a 48 px switch puts the location button at 788.
        final float y = offset - (currentLocationButton.getHeight() - screenSwitchButton.getHeight());
        currentLocationButton.setY(y);
    }

    private void moveMapForDrag(final float offset) {
        // The first position callback of a drag resets both bottom margins, selects departure and
        // shows the pre-screen panel.
        if (!markersShown) {
            markersShown = true;
            ButtonAnimations.clearBottomMargin(preScreenButtons);
            selectDepartureMode();
            ButtonAnimations.clearBottomMargin(menuView);
            ButtonAnimations.showPreScreenButtons(preScreenButtons);
        }

        if (menuView.getVisibility() != View.VISIBLE) {
            menuView.setVisibility(View.VISIBLE);
        }

        if (preScreenButtons.getVisibility() != View.VISIBLE) {
            preScreenButtons.setVisibility(View.VISIBLE);
        }

        // The menu margin follows the switch's offset ratio, and the panel follows its progress,
        // for this offset.
        if ((viewMode == ViewMode.PRE_SCREEN_VIEW) ? markersShown : markersShown) {
            menuView.setBottomMargin(screenSwitchButton.computeOffsetRatio(offset));
            preScreenButtons.setOffset(screenSwitchButton.computeProgress(offset));
        }
    }

    /**
     * Error handler for the navigation subscription.
     */
    private static void logOrderError(final Throwable error) throws Exception {
        ErrorLogger.getInstance().logError(error);
    }

    /**
     * Error handler for the combined settings subscription.
     */
    private static void onLoadError(final Throwable error) throws Exception {
        ErrorLogger.getInstance().logError(error);
    }

    /**
     * Passes null for the pre-screen panel outside pre-screen mode and for the switch when payment
     * is disabled.
     */
    private void hideOverlayControls() {
        ViewAnimations.translateIn(
                menuButton,
                ordersButton,
                currentLocationButton,
                viewMode == ViewMode.PRE_SCREEN_VIEW ? preScreenButtons : null,
                OrderRepository.getInstance().isPaymentEnabled() ? screenSwitchButton : null
        );
    }

    /**
     * Uses the same view choice as hideOverlayControls, reversing its slide.
     */
    private void showOverlayControls() {
        ViewAnimations.translateOut(
                menuButton,
                ordersButton,
                currentLocationButton,
                viewMode == ViewMode.PRE_SCREEN_VIEW ? preScreenButtons : null,
                OrderRepository.getInstance().isPaymentEnabled() ? screenSwitchButton : null
        );
    }

    /**
     * A forced logout decides whether the city resets. Sync shuts down before the initial screen
     * starts, and this activity finishes last.
     */
    private void logoutToInitial() {
        CityRepository.getInstance().setResetOnLogout(PushProvider.getInstance().isLogoutForced());
        SyncManager.getInstance().onAppShutdown();
        InitialActivity.start(this);
        finish();
    }
}
