/*
 * Runs the taxi order screen from crew choice to trip end: onCreate derives a launch type from the
 * order repository, builds a map, a draggable crew list in the main container and a bottom
 * container that holds either the buttons view or the status view, and the child views then drive
 * everything through listener callbacks. The crew feed in crewsSubscription refreshes map and list
 * until an order is bound to a crew or ends, and each such callback disposes it and sets it to
 * null. While an acceleration or cancel-reasons panel covers the bottom container,
 * animationAllowed, marginsAdjustable and bottomHeightAtOpen record that, and the panel's close
 * callback clears them. End-of-order callbacks finish the activity, and launchType decides whether
 * the main screen is started again. Server requests and timers go into disposables, which
 * onDestroy clears.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.analytics.Analytics;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.vtm.model.VtmItem;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.legal.LegalProvider;
import ru.zenrenix.taxophone.provider.legal.model.LegalEntity;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order2.OrderRemoteApi.OrderRequestException;
import ru.zenrenix.taxophone.provider.order.model.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;
import ru.zenrenix.taxophone.provider.session.SyncManager;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.utils.GeoUtils;
import ru.zenrenix.taxophone.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.activities.base.SimpleConnectivityActivity;
import ru.zenrenix.taxophone.view.activities.launch.LaunchType;
import ru.zenrenix.taxophone.view.view.OrderAccelerationListView;
import ru.zenrenix.taxophone.view.view.OrderCancelReasonsListView;
import ru.zenrenix.taxophone.view.view.SelectCrewButtonsView;
import ru.zenrenix.taxophone.view.view.SelectCrewListView;
import ru.zenrenix.taxophone.view.view.SelectCrewStatusView;
import ru.zenrenix.taxophone.view.view.model.MarkerType;
import ru.zenrenix.taxophone.view.view.state.MenuTransition;
import ru.zenrenix.taxophone.view.view.model.OrderState;
import ru.zenrenix.taxophone.view.view.model.CrewListTab;
import ru.zenrenix.taxophone.view.view.model.SelectCrewState;
import ru.zenrenix.taxophone.view.view.map.controller.ClientMapController;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;

/**
 * Implements the listener interface of every child view, so the views never call each other: each
 * reports to this activity, which swaps bottom panels, changes map marker modes and moves the
 * crew-list sheet in response.
 */
public class SelectCrewActivity extends SimpleConnectivityActivity implements
        OrderAccelerationListView.AccelerationCompletedListener,
        OrderCancelReasonsListView.ViewCloseListener,
        SelectCrewButtonsView.SelectCrewButtonsListener,
        SelectCrewListView.SelectCrewListener,
        SelectCrewStatusView.CrewStatusListener,
        MapViewBase.MapListener,
        MapViewTouchableLayer.TouchListener{

    /**
     * mainContainer holds the draggable crew list; bottomContainer takes one child at a time
     * (buttons, status, acceleration or cancel-reasons panel); rootView is passed to the
     * animations as the outer bounds.
     */
    private ViewGroup mainContainer, bottomContainer, rootView;
    private SelectCrewListView crewListView;
    private MapViewBase mapView;
    private MapViewTouchableLayer touchableLayer;
    /**
     * Last sheet position passed to applyViewState; resolveDragState reads it as the starting
     * point, and the list and stack layouts hand it to their animations as the previous state.
     */
    private MenuTransition viewState;
    private SelectCrewButtonsView buttonsView;
    private View blackBackground;
    private OrderAccelerationListView accelerationView;
    private OrderCancelReasonsListView cancelReasonsView;
    private TextView ordersCountView;
    private View ordersButton;

    /**
     * Live crew feed. Null means no subscription; onCreate and onCrewUnavailable only subscribe
     * when it is null, so every place that stops the feed also sets it back to null.
     */
    private Disposable crewsSubscription;
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Stays null when no branch in onCreate matches, for example an editable order with no crews
     * to show and no cash flag; then the crew list gets no order state, and neither the buttons
     * view nor the status view is attached to the bottom container.
     */
    private LaunchType launchType;

    /**
     * Makes the panel swap and delayed sheet animation in onCrewUnavailable run once per return to
     * selection mode; onCheckingCrewStarted and onRestoreOrder clear it.
     */
    private boolean selectingCrew;
    /**
     * Set by onCrewCountChanged when the user picks a crew from the stack, so
     * startCrewAvailabilityCheck logs that selection once; the cancel paths clear it.
     */
    boolean crewSelected;
    /**
     * True from startCrewAvailabilityCheck until onCrewUnavailable; while set, crew feed emissions
     * reach refreshViews but leave the map and the list alone.
     */
    private boolean updatingCreatedOrder;

    /**
     * Set only by onCrewAvailable; until then the back key sends the user to the launcher instead
     * of closing the order screen.
     */
    private boolean orderCompleted = false;
    
    private ImageView callButton, backButton;
    /**
     * Bottom container height recorded when an overlay panel opens and handed to fadeOutThenExpand
     * to animate back to; 0 means no overlay has been opened since the last close.
     */
    private int bottomHeightAtOpen;

    /**
     * Both go false while an overlay panel is open. animationAllowed is passed to the sheet
     * animations and also lets restoreBottomLayout act; marginsAdjustable stops the crew callbacks
     * from moving or showing the call button under the panel.
     */
    private boolean animationAllowed = true, marginsAdjustable = true;

    private SelectCrewStatusView statusView;

    /**
     * Set at the start of waitForLayoutMeasure, so map padding measurement is attempted once even
     * if that call returns early for lack of coordinates.
     */
    private boolean sizesMeasured;

    /**
     * Filled by the one-shot layout listeners; map padding is applied only after both are
     * positive.
     */
    private int mainContainerHeight, bottomContainerHeight;

    /**
     * Pending five-second timer after the finger lifts from the map; the next ACTION_DOWN disposes
     * it, so the map stays marked as user-driven while touches continue.
     */
    private Disposable touchIdleTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The feed starts before the layout exists; emissions go through refreshViews, which
        // checks mapView and crewListView for null, so an early result does no view work.
        if (crewsSubscription == null) subscribeCrewList();

        setMode(MenuActivity.MenuMode.SELECT_CREW_ACTIVITY);
        initActivity(R.layout.activity_select_crew);

        // Launch type is chosen in this order: an unfinished order is restored; otherwise an
        // editable order with crews to show and search allowed goes to manual selection; otherwise
        // a set cash flag starts auto search and is cleared first, so the next onCreate does not
        // take the same branch. Example: editable order, no crews, cash flag set, so the flag is
        // cleared and the type is auto search.
        if (OrderRepository.getInstance().isNotCompleted()) {
            launchType = LaunchType.LAUNCH_TYPE_RESTORING_EXISTING_ORDER;

        } else {
            if (OrderRepository.getInstance().getOrderData().isEditable()) {
                if (CrewManager.getInstance().hasCrewsToShow() && CrewManager.getInstance().isCrewSearchAllowed()) {
                    launchType = LaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER;
                } else {
                    if (OrderRepository.getInstance().isCashPayment()) {
                        OrderRepository.getInstance().setCashPayment(false);
                        launchType = LaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER_AUTO_SEARCH;
                    }
                }
            } else {
                if (OrderRepository.getInstance().isCashPayment()) {
                    OrderRepository.getInstance().setCashPayment(false);
                    launchType = LaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER_AUTO_SEARCH;
                }
            }
        }

        // An active crew selection opens the sheet collapsed; otherwise it opens expanded.
        // applyViewState runs only at the end, once the list and buttons views are initialised.
        viewState = CrewManager.getInstance().isSelectionActive() ? MenuTransition.FULLY_COLLAPSED_VIEW_STATE : MenuTransition.FULLY_EXPANDED_STATE;

        mainContainer = findViewById(R.id.select_crew_activity_main_container);
        bottomContainer = findViewById(R.id.select_crew_activity_bottom_container);
        rootView = findViewById(R.id.select_crew_activity_root_view);

        blackBackground = findViewById(R.id.select_crew_activity_transparent_black_background);

        // The three child views are created before the init calls because initCrewList,
        // initButtons and initStatusView use them, and those three read launchType, which is
        // already set above.
        crewListView = new SelectCrewListView(this);
        buttonsView = new SelectCrewButtonsView(this);
        statusView = new SelectCrewStatusView(this);

        // initCallButton must run before initCallClick and before any crew callback touches
        // callButton; initMap sets touchableLayer, which the map-related callbacks use.
        initCallButton();
        initAccelerationView();
        initBackButton();
        initCancelReasonsView();
        initOrdersButton();
        initMap();
        initCrewList();
        initButtons();
        initStatusView();
        initCallClick();

        // Checked here for a new instance and again in onNewIntent for a reused one.
        checkReferralWarning();

        applyViewState(viewState);

        // A pending news item opens its detail screen on top of this one.
        if (PushProvider.getInstance().isNewsPending())
            NewsActivity.startDetail(this);
    }

    @Override
    public void updateNoCrewsText(boolean show) {
        // The no-crews text needs both the caller's request and an empty or null available list.
        // Example: show is true with three crews, so the text is hidden.
        List<Crew> availableCrews = crewListView.getCurrentAvailableCrews();
        boolean noAvailableCrews = availableCrews == null || availableCrews.size() == 0;
        buttonsView.setNoAvailableCrewTextViewVisible(show && noAvailableCrews);
    }

    @Override
    protected void onConnectivityRestored() {
        // Reloads the status panel once the base class reports the connection is back.
        statusView.loadViewState();
    }

    @Override
    protected void onPause() {
        // The connectivity receiver is registered only between onResume and onPause, so
        // onConnectivityRestored cannot fire while the screen is in the background.
        unregisterConnectivityReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen rechecks the base class redirect, pending payment dialogs and
        // the orders count.
        redirectToInitial();
        registerConnectivityReceiver();

        if(statusView != null)
            statusView.checkPaymentDialogs();

        updateOrdersButton();
    }

    @Override
    protected void onStop() {
        // Only the pin subscription stops with visibility; the other map work is released in
        // onDestroy.
        mapView.disposePinSubscription();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Everything created in onCreate is released here; mapView is cleared last, after
        // geocoding is cancelled, and the callbacks that check mapView for null skip map work
        // after that.
        if(crewsSubscription != null) {
            crewsSubscription.dispose();
        }

        disposables.clear();
        crewListView.release();
        statusView.disposeSubscriptions();
        accelerationView.dispose();

        mapView.cancelGeocoding();
        mapView = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkReferralWarning();
    }

    @Override
    public void onBackPressed() {
        // Open overlays are closed first: the acceleration panel, then the cancel-reasons panel,
        // which closes with no cancel handler.
        if (accelerationView.getDisplayState() == OrderAccelerationListView.DisplayState.VISIBLE) {
            onAccelerationCompleted();
        } else if (cancelReasonsView.getDisplayState() == OrderAccelerationListView.DisplayState.VISIBLE) {
            onViewClosed(false);
        } else {
            // Before onCrewAvailable the order stays alive and the user goes to the launcher.
            // After it, manual selection finishes, a restored order reopens the main screen and
            // finishes, and any other launch type returns without resetting the repository; the
            // repository reset happens only on the two finishing paths.
            if (orderCompleted) {
                if (LaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER.equals(launchType)) {
                    finish();
                } else if (LaunchType.LAUNCH_TYPE_RESTORING_EXISTING_ORDER.equals(launchType)) {
                    MainActivity.startMainActivity(this);
                    finish();
                } else {
                    return;
                }

                OrderRepository.getInstance().reset();
            } else {
                goHome();
            }
        }
    }

    /**
     * Shows the launcher without finishing, so this activity and its order state stay on the back
     * stack.
     */
    private void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * With auto-accept and a bound crew, onCallClick sends a call request to the server instead of
     * dialing.
     */
    private boolean hasCurrentOrder() {
        return OrderRepository.getInstance().isAutoAccept() && getCurrentCrew() != null;
    }

    private boolean hasOrderPhone() {
        return !TextUtils.isEmpty(getOrderPhone());
    }

    private boolean hasCrewPhone() {
        return !TextUtils.isEmpty(getCrewPhone());
    }

    /**
     * Phone of the legal entity for the current city; null when there is no current city or no
     * entity. Only the first number from the parsed phone string is used.
     */
    private String getOrderPhone() {
        VtmItem city = CityRepository.getInstance().getCurrentVtm();

        if(city == null)
            return null;

        LegalEntity entity = LegalProvider.getInstance().getLegalEntity(city);

        if (entity == null)
            return null;

        return GeoUtils.parsePhones(entity.getContact().getPhone())[0];
    }

    private String getCrewPhone() {
        Crew crew = getCurrentCrew();
        if (crew == null)
            return null;
        return crew.getDriverPhone();
    }

    /**
     * Crew bound to the current order, or null when there is no order or no crew yet; the phone
     * checks and call decisions all go through it.
     */
    private Crew getCurrentCrew() {
        Order order = OrderRepository.getInstance().getCurrentOrder();

        if (order == null)
            return null;

        return order.getCrew();
    }

    private void initCallButton() {
        callButton = findViewById(R.id.select_crew_activity_call_button);
        callButton.setImageDrawable(DrawableLoader.load(R.drawable.icon_phone));
    }

    private void initAccelerationView() {
        accelerationView = new OrderAccelerationListView(this);
        accelerationView.setAccelerationCompletedListener(this);
    }

    private void initCancelReasonsView() {
        cancelReasonsView = new OrderCancelReasonsListView(this);
        cancelReasonsView.setViewCloseListener(this);
        // The reasons are fetched with the screen, so the first cancel can already offer them.
        cancelReasonsView.loadData();
    }

    private void initBackButton() {
        backButton = findViewById(R.id.acceleration_back_button);
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(this::onBackButtonClick);
    }

    /**
     * Acts only while an overlay panel is open (height recorded and animations blocked). It sets
     * the bottom container back to wrap content pinned to the parent bottom, hides the dim
     * background and back button, and puts the status view back if the acceleration panel is still
     * the container's first child.
     */
    private void restoreBottomLayout() {

        if (bottomHeightAtOpen == 0 || animationAllowed) {
            return;
        }

        blackBackground.setAlpha(0);

        RelativeLayout.LayoutParams bottomLayoutParams =
                (RelativeLayout.LayoutParams) bottomContainer.getLayoutParams();
        bottomLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        bottomContainer.setLayoutParams(bottomLayoutParams);
        bottomContainer.requestLayout();

        backButton.setVisibility(View.GONE);

        marginsAdjustable = true;

        if (bottomContainer.getChildCount() > 0 && bottomContainer.getChildAt(0) instanceof OrderAccelerationListView) {
            replaceInContainer(R.id.select_crew_activity_bottom_container, statusView);
        }
    }

    /**
     * Runs at most once: the flag is set first, then the call returns early without a current
     * order, without crew coordinates, without address coordinates or without views. Otherwise it
     * registers one-shot global layout listeners on both containers; each records its height, and
     * whichever finishes second calls updateMapPadding.
     */
    private void waitForLayoutMeasure() {
        sizesMeasured = true;
        Order order = OrderRepository.getInstance().getCurrentOrder();
        if(order == null)
            return;
        Crew crew = order.getCrew();

        if(crew == null || !crew.hasCoordinates())
            return;

        OrderAddress orderAddress = order.getFirstAddress();

        if(orderAddress == null || !orderAddress.hasCoordinates() || mapView == null)
            return;

        if(statusView == null || crewListView == null)
            return;

        ViewTreeObserver mainObserver = mainContainer.getViewTreeObserver();

        if(mainObserver.isAlive())
            mainObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first means it reacts to the first layout pass only.
                    if (mainObserver.isAlive())
                        mainObserver.removeOnGlobalLayoutListener(this);

                    // Passing 0 for both specs means MeasureSpec.UNSPECIFIED, so a container with
                    // no height yet is measured at its natural size.
                    if (mainContainer.getMeasuredHeight() == 0)
                        mainContainer.measure(0, 0);

                    mainContainerHeight = mainContainer.getMeasuredHeight();

                    if (mainContainerHeight > 0 && bottomContainerHeight > 0)
                        updateMapPadding();
                }
            });

        ViewTreeObserver bottomObserver = bottomContainer.getViewTreeObserver();
        if(bottomObserver.isAlive())
            bottomObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout()
                {
                    if(bottomObserver.isAlive())
                        bottomObserver.removeOnGlobalLayoutListener(this);
                    // A zero bottom height is not recorded, and this listener has already removed
                    // itself.
                    if(bottomContainer.getMeasuredHeight()==0)
                        return;
                    bottomContainerHeight = bottomContainer.getMeasuredHeight();
                    if(mainContainerHeight>0 && bottomContainerHeight>0)
                        updateMapPadding();
                }
            });
    }

    /**
     * The map's bottom margin is the sum of both container heights, so its visible area ends above
     * the panels; a Yandex map gets extra_large_margin taken off. Example: 300 px plus 200 px
     * minus 32.5 px gives 467.5, and the compound assignment truncates it to 467 px. onViewReady
     * then redraws with the new bounds.
     */
    private void updateMapPadding() {
        ViewGroup.MarginLayoutParams mapViewParams = (ViewGroup.MarginLayoutParams) mapView.getLayoutParams();
        if (mapViewParams != null) {
            int bottomMargin = mainContainerHeight + bottomContainerHeight;

            if (mapView instanceof YandexMapView) {
                bottomMargin -= TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.extra_large_margin);
            }

            mapViewParams.setMargins(0, 0, 0, bottomMargin);
            mapView.setLayoutParams(mapViewParams);
            mapView.onViewReady();
        }
    }

    /**
     * Drops the order's crew from the list held by CrewManager, so the fresh subscription in
     * onCrewUnavailable no longer shows it; List.remove matches by equals. The order's crew is
     * cleared even when the list is empty.
     */
    private void removeCurrentCrew() {
        Crew crew = OrderRepository.getInstance().getOrderCrew();
        List<Crew> items = CrewManager.getInstance().getCrewList();

        if (items != null && !items.isEmpty() && crew != null)
            items.remove(crew);

        OrderRepository.getInstance().setCrew((Crew) null);
    }

    /**
     * Called on every crew feed emission; map and list reloads are skipped while a created order
     * is being updated.
     */
    public void refreshViews() {
        if (mapView != null && !updatingCreatedOrder)
            mapView.onViewReady();
        if (crewListView != null && !updatingCreatedOrder)
            crewListView.loadData();
    }

    @Override
    public void onCheckingCrewStarted() {
        // Leaves selection mode: the crew feed stops, the map is locked and cleared to show
        // departure and crews, and the list's draggable handle is hidden after 500 ms on the
        // thread that created the Handler.
        selectingCrew = false;
        if(crewListView != null)
            new Handler().postDelayed(this::resetCrewListState,500);

        if (crewsSubscription != null
                && !crewsSubscription.isDisposed()) {
            crewsSubscription.dispose();
            crewsSubscription = null;
        }

        if (mapView != null)
        {
            mapView.setMarkersDisplayingType(MarkerType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
            touchableLayer.setMapUserInteractionEnabled(false);
            mapView.clearMap();
            mapView.onViewReady();
        }
    }

    @Override
    public void onCrewUnavailable()
    {
        // The feed is restarted only if it was stopped, and the unavailable crew is removed first
        // so the new list omits it.
        if (crewsSubscription == null)
        {
            removeCurrentCrew();
            subscribeCrewList();
        }

        if (crewListView != null)
        {
            crewListView.setOrderState(OrderState.SELECTING_AVAILABLE_CREW);

            // Once per return to selection: the buttons view replaces the status view, and after
            // 250 ms the screen shows either the no-crews text with the sheets collapsed, or the
            // swipe stack or list depending on isSelectionActive, which was just set to false.
            if (!selectingCrew) {
                selectingCrew = true;
                updatingCreatedOrder = false;
                CrewManager.getInstance().setSelectionActive(false);
                crewListView.setListItemSelected(false);

                if (buttonsView != null) replaceInContainer(R.id.select_crew_activity_bottom_container, buttonsView);

                Handler delay = new Handler();

                List<Crew> items = CrewManager.getInstance().getCrewList();
                if (items == null || items.isEmpty()) {
                    collapseSheetsToPeek();
                    delay.postDelayed(this::showNoCrewsText, 250);
                } else {
                    if (CrewManager.getInstance().isSelectionActive())
                        delay.postDelayed(this::scrollCrewListToSelected, 250);
                    else
                        delay.postDelayed(this::collapseCrewList, 250);
                }
            }

            // Перезагрузка данных
            crewListView.loadData();
        }

        if (mapView != null) {
            mapView.setMarkersDisplayingType(MarkerType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
            touchableLayer.setMapUserInteractionEnabled(true);
            mapView.onViewReady();
        }
    }

    @Override
    public void onCrewAssigned() {
        // The status panel is not put back while the cancel-reasons panel is shown, so that
        // overlay is not replaced mid-use.
        if (statusView != null && cancelReasonsView.getDisplayState() != OrderAccelerationListView.DisplayState.VISIBLE) {
            replaceInContainer(R.id.select_crew_activity_bottom_container, statusView);
        }

        Order order = OrderRepository.getInstance().getCurrentOrder();
        if ((order != null ? order.getCrew() : null) != null) {
            if (crewListView != null) {
                crewListView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
                crewListView.loadData();
            }
        }

        // The call button is raised with the negative margin only when no overlay is open, the
        // order status is active and at least one phone is known.
        if (marginsAdjustable && OrderRepository.getInstance().isActiveStatus() && (hasOrderPhone() || hasCrewPhone())) {
            setCallButtonMargin(R.dimen.select_crew_activity_negative_margin);
            callButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAwaitingCrewUpdated() {
        // From here on the map follows the ordered crew, so the crew feed stops and any open
        // acceleration layout is restored unless cancel reasons are showing.
        if (crewsSubscription != null && !crewsSubscription.isDisposed()) {
            crewsSubscription.dispose();
            crewsSubscription = null;
        }

        if (cancelReasonsView.getDisplayState() != OrderAccelerationListView.DisplayState.VISIBLE) {
            restoreBottomLayout();
        }

        if (mapView != null) {
            mapView.setMarkersDisplayingType(MarkerType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
            touchableLayer.setMapUserInteractionEnabled(true);
            mapView.onViewReady();
        }

        if (marginsAdjustable && (hasOrderPhone() || hasCrewPhone())) {
            setCallButtonMargin(R.dimen.select_crew_activity_negative_margin);
            callButton.setVisibility(View.VISIBLE);
        }

        if (crewListView != null) {
            crewListView.loadData();
        }
    }

    @Override
    public void onCrewArrived() {
        // Same steps as onAwaitingCrewUpdated, and the list is switched to the updating state only
        // when the current order already has a crew.
        if(crewsSubscription != null && !crewsSubscription.isDisposed()) {
            crewsSubscription.dispose();
            crewsSubscription = null;
        }

        if (mapView != null) {
            touchableLayer.setMapUserInteractionEnabled(true);
            mapView.setMarkersDisplayingType(MarkerType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
            mapView.onViewReady();
        }

        if (cancelReasonsView.getDisplayState() != OrderAccelerationListView.DisplayState.VISIBLE) {
            restoreBottomLayout();
        }

        Order order = OrderRepository.getInstance().getCurrentOrder();
        Crew crew = order != null ? order.getCrew() : null;

        if (crew != null) {
            if (crewListView != null) {
                crewListView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
                crewListView.loadData();
            }
        }

        if (marginsAdjustable && (hasOrderPhone() || hasCrewPhone())) {
            setCallButtonMargin(R.dimen.select_crew_activity_negative_margin);
            callButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCrewOnTheWay() {
        if (crewsSubscription != null && !crewsSubscription.isDisposed()) {
            crewsSubscription.dispose();
            crewsSubscription = null;
        }

        // The first on-the-way event triggers the map padding measurement; markers switch to the
        // crew and the arrival address, and the call button is hidden.
        if (!sizesMeasured) waitForLayoutMeasure();

        if (crewListView != null) {
            if (cancelReasonsView.getDisplayState() != OrderAccelerationListView.DisplayState.VISIBLE) {
                restoreBottomLayout();
            }

            crewListView.refreshCrewInfo();
        }

        if (mapView != null) {
            touchableLayer.setMapUserInteractionEnabled(true);
            mapView.setMarkersDisplayingType(MarkerType.ORDERED_CREW_AND_ARRIVAL_ADDRESS);
            mapView.onViewReady();
        }

        callButton.setVisibility(View.GONE);
    }

    @Override
    public void onOrderCalculated() {

        // Leaves this screen for the finish screen: the feed stops, the list's order state is
        // cleared, then the activity finishes.
        if (crewsSubscription != null && !crewsSubscription.isDisposed()) {
            crewsSubscription.dispose();
            crewsSubscription = null;
        }

        if (crewListView != null)
            crewListView.setOrderState(null);

        FinishOrderActivity.startFromNotification(this);
        finish();
    }

    @Override
    public void onPayTypeDefined() {
        // Same steps as onOrderCalculated.
        if (crewsSubscription != null && !crewsSubscription.isDisposed()) {
            crewsSubscription.dispose();
            crewsSubscription = null;
        }

        if (crewListView != null)
            crewListView.setOrderState(null);

        FinishOrderActivity.startFromNotification(this);
        finish();
    }

    @Override
    public void onTripCompleted() {
        // Same steps as onOrderCalculated.
        if (crewsSubscription != null && !crewsSubscription.isDisposed()) {
            crewsSubscription.dispose();
            crewsSubscription = null;
        }

        if (crewListView != null)
            crewListView.setOrderState(null);

        FinishOrderActivity.startFromNotification(this);
        finish();
    }

    @Override
    public void onCreateOrderStarted()
    {
        // The orders button is disabled from this callback until onCreateOrderFinished, which also
        // refreshes its count.
        ordersButton.setEnabled(false);
    }

    @Override
    public void onCreateOrderFinished() {
        ordersButton.setEnabled(true);
        updateOrdersButton();
    }

    @Override
    public void onRestoreOrder() {
        // A restored order locks the map on the crew and departure address; the sheet shows one
        // item if a crew selection is active, otherwise the full list.
        if (mapView != null) {
            touchableLayer.setMapUserInteractionEnabled(false);
            mapView.setMarkersDisplayingType(MarkerType.ORDERED_CREW_AND_DEPARTURE_ADDRESS);
            mapView.onViewReady();
        }

        applyViewState(((crewListView != null) && CrewManager.getInstance().isSelectionActive()) ? MenuTransition.SINGLE_ITEM_STATE : MenuTransition.FULLY_EXPANDED_STATE);
        selectingCrew = false;
    }

    /**
     * With a crew already chosen its availability is checked; without one auto search starts.
     */
    public void onSuggestedOpened() {
        if (OrderRepository.getInstance().hasCrew()) {
            startCrewAvailabilityCheck();
        } else {
            startAutoSearch();
        }
    }

    @Override
    public void onAutoSearchOrdersOpened() {
        // Opens the orders list for a new order and closes this screen.
        OrdersActivity.startForNewOrder(this);
        finish();
    }

    @Override
    public void onAccelerationRequested() {
        // Opens the acceleration overlay: animations and call-button moves are blocked, the call
        // button is hidden and the current bottom height is stored so closing can animate back to
        // it.
        if(accelerationView != null) {
            animationAllowed = false;
            marginsAdjustable = false;

            callButton.setVisibility(View.GONE);
            bottomHeightAtOpen = bottomContainer.getHeight();
            ViewAnimations.collapseToBottom(
                    rootView,
                    bottomContainer,
                    statusView,
                    accelerationView,
                    blackBackground,
                    backButton
            );
        }
    }

    @Override
    public void onAccelerationCompleted() {
        // Animates the acceleration panel out and the status view back to the stored height; the
        // callback clears the overlay flags only after that animation ends.
        if (statusView != null)
            ViewAnimations.fadeOutThenExpand(
                    bottomContainer,
                    accelerationView,
                    statusView,
                    blackBackground,
                    backButton,
                    bottomHeightAtOpen,
                    createAccelerationCallback()
            );
    }

    @Override
    public void onCrewSelectionChanged() {
        if (mapView != null) {
            // The map rebuilds crew markers on its next refresh.
            mapView.setNeedToUpdateCrews(true);
        }
    }

    @Override
    public void onOrderScreenClosed() {
        // Runs the same SyncManager step as the cancel paths; only a restored order reopens the
        // main screen before finishing.
        SyncManager.getInstance().onLogout();

        if (LaunchType.LAUNCH_TYPE_RESTORING_EXISTING_ORDER.equals(launchType)) {
            MainActivity.startMainActivity(this);
        }

        finish();
    }

    private OrderAccelerationListView.CloseCallback createAccelerationCallback() {
        return this::onAccelerationPanelClosed;
    }

    /**
     * Clears the overlay state: animations and margins are allowed again, the panel releases its
     * work, the height goes back to 0 and the call button returns if any phone is known.
     */
    private void onAccelerationPanelClosed() {
        animationAllowed = true;
        marginsAdjustable = true;

        accelerationView.dispose();

        bottomHeightAtOpen = 0;

        if (hasCrewPhone() || hasOrderPhone()) callButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs after the cancel-reasons panel has faded out and routes by the cancel state given to it
     * in onViewStateChanged; those handlers may finish the activity, and the overlay flags are
     * reset in every case.
     */
    private void onCancelCompleted() {
        switch (cancelReasonsView.getCancelState()) {
            case AUTO_SEARCH_CANCELED:
                onAutoSearchCanceled();
                break;

            case CHECKING_CREW_AVAILABILITY_CANCELED:
                onCheckingCanceled();
                break;

            default:
                onOrderCancelCompleted();
                break;
        }

        animationAllowed = true;
        marginsAdjustable = true;

        cancelReasonsView.dispose();

        bottomHeightAtOpen = 0;

        if (hasCrewPhone() || hasOrderPhone()) callButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onOrderCancelCompleted() {
        // Logs the cancel, saves pending orders and runs the SyncManager step; only a restored
        // order reopens the main screen, and every launch type finishes.
        if (crewsSubscription != null && !crewsSubscription.isDisposed()) {
            crewsSubscription.dispose();
            crewsSubscription = null;
        }

        Analytics.getInstance().logOrderCanceled();
        OrderRepository.savePendingOrders();
        SyncManager.getInstance().onLogout();

        if (!LaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER.equals(launchType)) {
            if (LaunchType.LAUNCH_TYPE_RESTORING_EXISTING_ORDER.equals(launchType)) {
                MainActivity.startMainActivity(this);
            }
        }

        finish();
        crewSelected = false;
    }

    @Override
    public void onOrderAbortedConfirmed() {
        // Like onOrderCancelCompleted but without logging or saving pending orders.
        SyncManager.getInstance().onLogout();

        if (!LaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER.equals(launchType)) {
            if (LaunchType.LAUNCH_TYPE_RESTORING_EXISTING_ORDER.equals(launchType)) {
                MainActivity.startMainActivity(this);
            }
        }

        finish();
    }

    @Override
    public void onCheckingCanceled() {
        // Finishes only for manual selection or a restored order; with any other launch type the
        // activity stays open.
        OrderRepository.savePendingOrders();
        SyncManager.getInstance().onLogout();

        if (!LaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER.equals(launchType)) {
            if (LaunchType.LAUNCH_TYPE_RESTORING_EXISTING_ORDER.equals(launchType)) {
                MainActivity.startMainActivity(this);
                finish();
            }
        } else {
            finish();
        }

        crewSelected = false;
    }

    @Override
    public void onCrewAvailable() {
        // Its only effect is to change what the back key does.
        orderCompleted = true;
    }

    @Override
    public void startAutoSearch() {
        // The status state depends on whether the order already has a server id: a non-zero id
        // selects the existing-order variant. Example: no current order leaves the id at 0, so
        // plain AUTO_SEARCH is used.
        if(crewListView != null) {
            crewListView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
            crewListView.loadData();
        }

        if (statusView != null) {
            replaceInContainer(R.id.select_crew_activity_bottom_container, statusView);

            Order order = OrderRepository.getInstance().getCurrentOrder();
            long orderId = 0;

            if (order != null)
                orderId = order.getId();

            if (orderId != 0)
                statusView.setCurrentViewState(SelectCrewState.AUTO_SEARCH_FOR_EXISTING_ORDER);
            else
                statusView.setCurrentViewState(SelectCrewState.AUTO_SEARCH);

            statusView.loadData();
        }

        if(mapView != null) {
            // During auto search the map shows the ripple around departure and is locked against
            // user gestures.
            mapView.setMarkersDisplayingType(MarkerType.DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS);
            touchableLayer.setMapUserInteractionEnabled(false);
            mapView.onViewReady();
        }
    }

    @Override
    public void startCrewAvailabilityCheck() {
        // Freezes feed-driven refreshes until onCrewUnavailable, logs a stack pick once, and marks
        // selection active so a restart or restore opens with the sheet collapsed.
        updatingCreatedOrder = true;

        if (crewSelected) {
            Analytics.getInstance().logCrewSelected();
            crewSelected = false;
        }

        CrewManager.getInstance().setSelectionActive(true);

        if (crewListView != null) {
            crewListView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
            crewListView.loadData();
        }

        if (statusView != null) {
            Order order = OrderRepository.getInstance().getCurrentOrder();
            long orderId = 0;

            if (order != null)
                orderId = order.getId();

            // Same id rule as startAutoSearch: a non-zero order id picks the existing-order
            // variant.
            if (orderId != 0)
                statusView.setCurrentViewState(SelectCrewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER);
            else
                statusView.setCurrentViewState(SelectCrewState.CHECKING_CREW_AVAILABILITY);

            replaceInContainer(R.id.select_crew_activity_bottom_container, statusView);
        }

        if (mapView != null) {
            mapView.onViewReady();
        }
    }

    @Override
    public void onAutoSearchCanceled() {
        // Finishes for all three launch types, and a restored order also reopens the main screen
        // first; only a null launch type keeps the screen open.
        Analytics.getInstance().logOrderCanceled();
        OrderRepository.savePendingOrders();
        SyncManager.getInstance().onLogout();

        if (!LaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER.equals(launchType)) {
            if (LaunchType.LAUNCH_TYPE_RESTORING_EXISTING_ORDER.equals(launchType)) {
                MainActivity.startMainActivity(this);
                finish();
            } else if (LaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER_AUTO_SEARCH.equals(launchType)) {
                finish();
            }
        } else {
            finish();
        }

        crewSelected = false;
    }

    @Override
    public void onAwaitingDeparture() {
        // Waiting for departure locks the map on the departure address and available crews.
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MarkerType.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);
            touchableLayer.setMapUserInteractionEnabled(false);
            mapView.onViewReady();
        }
    }

    @Override
    public void onAutoSearchShown() {
        // Auto search has no crew yet, so the call button uses the positive margin and needs only
        // the order phone.
        if (crewsSubscription != null && !crewsSubscription.isDisposed()) {
            crewsSubscription.dispose();
            crewsSubscription = null;
        }

        if (mapView != null) {
            mapView.setMarkersDisplayingType(MarkerType.DEPARTURE_ADDRESS_WITH_RIPPLE_ANIMATION_AND_CREWS);
            touchableLayer.setMapUserInteractionEnabled(false);
            mapView.onViewReady();
        }

        if (crewListView != null) {
            crewListView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
            crewListView.loadData();
        }

        if (marginsAdjustable && hasOrderPhone()) {
            setCallButtonMargin(R.dimen.select_crew_activity_positive_margin);
            callButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRouteUpdated() {
    }

    /**
     * Keeps the fixed right margin and sets only the bottom one; dimensions are float pixels and
     * are truncated to int.
     */
    private void setCallButtonMargin(int marginDimension) {
        Resources r = getResources();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) callButton.getLayoutParams();
        params.setMargins(0, 0, (int) r.getDimension(R.dimen.select_crew_activity_margin_right), (int) r.getDimension(marginDimension));
        callButton.setLayoutParams(params);
    }

    @Override
    public void setTabsVisibility(int visibility) {
        mainContainer.setVisibility(visibility);
    }

    /**
     * With cancelled true, the cancel is routed through onCancelCompleted after the fade-out; with
     * false (back key or back button) the panel closes and no handler runs.
     */
    @Override
    public void onViewClosed(boolean cancelled) {
        if(statusView != null)
            ViewAnimations.fadeOutThenExpand(
                    bottomContainer,
                    cancelReasonsView,
                    statusView,
                    blackBackground,
                    backButton,
                    bottomHeightAtOpen,
                    cancelled ? createCancelCallback() : null
            );
    }

    private OrderAccelerationListView.CloseCallback createCancelCallback() {
        return this::onCancelCompleted;
    }

    @Override
    public void onViewStateChanged(SelectCrewState newState) {
        // Opens the cancel-reasons overlay like onAccelerationRequested and stores newState, which
        // onCancelCompleted later reads to choose the cancel path.
        if (cancelReasonsView != null)
        {
            animationAllowed = false;
            marginsAdjustable = false;

            cancelReasonsView.setCancelState(newState);
            callButton.setVisibility(View.GONE);

            bottomHeightAtOpen = bottomContainer.getHeight();

            ViewAnimations.collapseToBottom(
                    rootView,
                    bottomContainer,
                    statusView,
                    cancelReasonsView,
                    blackBackground,
                    backButton
            );
        }
    }

    /**
     * Both launchers start the same activity and differ only in the from-history flag; the launch
     * type is still derived in onCreate.
     */
    public static void launch(Context context) {
        OrderRepository.getInstance().setFromHistory(false);
        context.startActivity(new Intent(context, SelectCrewActivity.class));
    }

    public static void launchRestoringOrder(Context context) {
        OrderRepository.getInstance().setFromHistory(true);
        context.startActivity(new Intent(context, SelectCrewActivity.class));
    }

    /**
     * Sends the finish-order request on the io scheduler and handles the result on the main
     * thread: success shows a toast, failure goes to handleError; the subscription is cleared in
     * onDestroy.
     */
    private void subscribeOrderState() {
        Disposable d = OrderRepository.getInstance().finishOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::showCallRequestSent,
                        this::handleError
                );

        disposables.add(d);
    }

    /**
     * When the request itself fails, a phone call is placed instead, to the crew first and
     * otherwise to the order phone; every error is logged.
     */
    private void handleError(Throwable e) throws Exception {
        if (e instanceof OrderRequestException) {
            if (!TextUtils.isEmpty(getCrewPhone()))
                GeoUtils.dialPhone(this, getCrewPhone());
            else if (!TextUtils.isEmpty(getOrderPhone()))
                GeoUtils.dialPhone(this, getOrderPhone());
        }

        ErrorLogger.getInstance().logError(e);
    }

    private void showCallRequestSent() throws Exception {
        Toast.makeText(this, R.string.select_crew_activity_call_request_send,
                Toast.LENGTH_SHORT).show();
    }

    private void subscribeCrewList() {
        Flowable<List<Crew>> crewsSource;

        // With a current order only that order's crews are followed; otherwise all crews are.
        if (OrderRepository.getInstance().getCurrentOrder() != null) {
            crewsSource = CrewManager.getInstance().getOrderCrewsSingle();
        } else {
            crewsSource = CrewManager.getInstance().getAllCrewsSingle();
        }

        // A null source leaves crewsSubscription null, so a later onCrewUnavailable tries again.
        // Feed errors are only logged.
        if (crewsSource != null) {
            // subscribeOn / observeOn / subscribe
            crewsSubscription = crewsSource
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            this::onCrewsLoaded,
                            SelectCrewActivity::logConnectivityError);
        }
    }

    /**
     * The emitted list is not used directly; refreshViews makes the map and list reload their own
     * data.
     */
    private void onCrewsLoaded(List<Crew> crews) throws Exception {
        refreshViews();
    }

    private static void logConnectivityError(Throwable e) throws Exception {
        ErrorLogger.getInstance().logError(e);
    }

    /**
     * Collapses to the peek position: the main container is shrunk to the draggable handle's
     * height so only the handle shows, and the dim background and button shadow are made fully
     * transparent (drawable alpha 0 of 255).
     */
    private void collapseSheetsToPeek() {
        applyViewState(MenuTransition.FULLY_COLLAPSED_VIEW_STATE);
        blackBackground.setAlpha(0);
        crewListView.collapseTabLayout();
        RelativeLayout.LayoutParams mainLayoutParams = (RelativeLayout.LayoutParams)mainContainer.getLayoutParams();
        mainLayoutParams.height = crewListView.getDraggableViewHeight();
        mainContainer.setLayoutParams(mainLayoutParams);
        buttonsView.getShadowView().getBackground().setAlpha(0);
    }

    private void applyViewState(MenuTransition state) {
        // viewState is stored before the switch, so an unlisted state is still recorded even
        // though its branch returns before the buttons change.
        viewState = state;

        boolean visible = true;

        switch(state) {
        case FULLY_EXPANDED_STATE:
            // Expanded shows the downward handle and hides the call button and shadow; single-item
            // and collapsed show the upward handle with both visible.
            crewListView.showDraggableDown();
            visible = false;
            break;
        case SINGLE_ITEM_STATE:
        case FULLY_COLLAPSED_VIEW_STATE:
            crewListView.showDraggableUp();
            break;
        default:
            return;
        }

        buttonsView.setCallButtonVisible(visible);
        buttonsView.setShadowViewVisible(visible);
    }

    private void showNoCrewsText() {
        updateNoCrewsText(true);
    }


    private void collapseCrewList() {
        crewListView.showList();
    }

    private void scrollCrewListToSelected() {
        crewListView.showSwipeStack();
    }

    private void resetCrewListState() {
        crewListView.hideDraggable();
    }

    private void initMap() {
        // The touch layer sits over the map and forwards every event to onTouch, which
        // re-dispatches it to the map container.
        mapView = new ClientMapController().createMap(this, this);

        attachToContainer(R.id.select_crew_activity_map_container, mapView);

        touchableLayer = findViewById(R.id.select_crew_activity_map_touchable_layer);
        touchableLayer.setListener(this);
        touchableLayer.setMapUserInteractionEnabled(true);

        mapView.setShouldUseCoordinatesCorrection(true);
    }

    private void initCrewList() {
        crewListView.setListener(this);
        crewListView.initViews();
        attachToContainer(R.id.select_crew_activity_main_container, crewListView);

        // An active selection starts the list in the peek position.
        if (CrewManager.getInstance().isSelectionActive()) {
            collapseSheetsToPeek();
        }

        // The list state follows the launch type; with a null launch type nothing is loaded here.
        if (LaunchType.LAUNCH_TYPE_RESTORING_EXISTING_ORDER.equals(launchType)) {
            crewListView.setOrderState(OrderState.UPDATING_CREATED_ORDER_STATE);
        } else if (LaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER_AUTO_SEARCH.equals(launchType)) {
            crewListView.setOrderState(OrderState.ORDER_AUTO_SEARCH);
        } else if (LaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER.equals(launchType)) {
            crewListView.setOrderState(OrderState.SELECTING_AVAILABLE_CREW);
        } else { return; }

        crewListView.loadData();
    }

    private void initButtons() {
        buttonsView.setListener(this);

        // Only manual selection starts with the buttons panel; restored and auto-search launches
        // get the status panel in initStatusView.
        if (LaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER.equals(launchType))
            attachToContainer(R.id.select_crew_activity_bottom_container, buttonsView);
    }

    private void initStatusView() {
        statusView.setListener(this);

        // A restored order and auto search attach the status panel with their own state and load
        // it; other launch types leave it detached.
        if (LaunchType.LAUNCH_TYPE_RESTORING_EXISTING_ORDER.equals(launchType)) {
            attachToContainer(R.id.select_crew_activity_bottom_container, statusView);
            statusView.setCurrentViewState(SelectCrewState.RESTORE_EXISTING_ORDER);
        } else if (LaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER_AUTO_SEARCH.equals(launchType)) {
            attachToContainer(R.id.select_crew_activity_bottom_container, statusView);
            statusView.setCurrentViewState(SelectCrewState.AUTO_SEARCH);
        } else { return; }

        statusView.loadData();
    }

    private void initOrdersButton() {
        ordersButton = findViewById(R.id.orders_button);
        ordersButton.setOnClickListener(this::onOrdersClick);
        ordersCountView = findViewById(R.id.orders_count);
        ImageView ordersButtonImg = findViewById(R.id.orders_img);
        ordersButtonImg.setImageDrawable(DrawableLoader.load(R.drawable.ic_orders));
    }

    private void updateOrdersButton() {
        // The button shows only when a route is open and orders exist; the count text is updated
        // either way.
        boolean hasOrders = OrderRepository.getInstance().isRouteOpen()
                && OrderRepository.getInstance().hasOrders();

        ordersButton.setVisibility(hasOrders ? View.VISIBLE : View.GONE);
        ordersCountView.setText(String.valueOf(OrderRepository.getInstance().getOrderCount()));
    }

    private void initCallClick() {
        callButton.setOnClickListener(this::onCallClick);
    }

    private void onBackButtonClick(View v) {
        // The on-screen back arrow closes the same overlays as the back key but does nothing when
        // none is open.
        if (accelerationView.getDisplayState() == OrderAccelerationListView.DisplayState.VISIBLE) {
            onAccelerationCompleted();
        } else if (cancelReasonsView.getDisplayState() == OrderAccelerationListView.DisplayState.VISIBLE) {
            onViewClosed(false);
        }
    }

    /**
     * With an auto-accept order and crew a call request goes to the server, then the button is
     * disabled and tinted for the cooldown; otherwise a phone is dialed directly with no cooldown.
     */
    private void onCallClick(View v) {
        if (hasCurrentOrder()) {
            subscribeOrderState();
        } else {
            if (hasCrewPhone())
                GeoUtils.dialPhone(this, getCrewPhone());
            else if (hasOrderPhone())
                GeoUtils.dialPhone(this, getOrderPhone());
        }

        if (hasCurrentOrder()) {
            callButton.setEnabled(false);
            callButton.setImageDrawable(
                    DrawableLoader.loadTinted(R.drawable.icon_phone, R.color.disabled_marker_color));

            startCallCooldown();
        }
    }

    private void startCallCooldown() {
        // After 10 seconds the button is enabled again with its normal icon, on the main thread.
        Disposable d = Completable.timer(10, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::resetCallButton);

        disposables.add(d);
    }

    private void resetCallButton() throws Exception {
        callButton.setEnabled(true);
        callButton.setImageDrawable(DrawableLoader.load(R.drawable.icon_phone));
    }

    private void onOrdersClick(View v) {
        OrdersActivity.startForNewOrder(this);
        finish();
    }

    /**
     * A usable link waits for the order that runs; the order that carried a link has spent it.
     */
    private void checkReferralWarning() {
        // The warning appears only when checkReferralLink returns true and the order is still
        // unfinished.
        if (checkReferralLink() && OrderRepository.getInstance().isNotCompleted()) {
            showReferralWarning(getString(R.string.activity_referral_link_warning_current_order));
        }
    }

    @Override
    public void onTouch(MotionEvent ev) {
        ((ViewGroup)findViewById(R.id.select_crew_activity_map_container)).dispatchTouchEvent(ev);
        // Press cancels any idle timer and marks the map as user-driven; release starts the
        // five-second timer that clears the mark.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (touchIdleTimer != null && !touchIdleTimer.isDisposed())
                touchIdleTimer.dispose();

            mapView.setUserInteracted(true);
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            startTouchIdleTimer();
        }
    }

    private void startTouchIdleTimer() {
        // Each timer also goes into disposables so onDestroy cancels one still pending.
        touchIdleTimer = Completable
                .timer(5, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::resetUserInteraction);

        disposables.add(touchIdleTimer);
    }

    private void resetUserInteraction() throws Exception {
        mapView.setUserInteracted(false);
    }

    @Override
    public void onDraggableTouch(MotionEvent ev, View listTabLayout, View mapTabLayout, View shadowView, View draggableView, View callButton) {
        // resolveDragState derives the target from the gesture and the current viewState; a
        // single-item target becomes fully collapsed when the order has no crew, and a layout is
        // applied only when the finger lifts.
        MenuTransition transition = ViewAnimations.resolveDragState(ev, buttonsView, mainContainer, rootView, listTabLayout, draggableView, this, viewState);

        if (transition == MenuTransition.SINGLE_ITEM_STATE &&
                !OrderRepository.getInstance().hasCrew()) {
            transition = MenuTransition.FULLY_COLLAPSED_VIEW_STATE;
        }

        if (ev.getAction() == MotionEvent.ACTION_UP) {
            switch (transition) {
                case FULLY_EXPANDED_STATE:
                    applyListLayout(listTabLayout, mapTabLayout, shadowView, callButton);
                    break;
                case SINGLE_ITEM_STATE:
                    applyStackLayout(listTabLayout, mapTabLayout, shadowView, draggableView, callButton);
                    break;
                case FULLY_COLLAPSED_VIEW_STATE:
                    applyCollapsedLayout(mapTabLayout, shadowView, draggableView);
                    break;
            }
        }
    }

    @Override
    public void applyCollapsedLayout(View mapTabLayout, View shadowView, View callButton) {
        // The no-crews text may show only in the collapsed layout; the expanded and stack layouts
        // hide it.
        updateNoCrewsText(true);
        applyViewState(MenuTransition.FULLY_COLLAPSED_VIEW_STATE);
        ViewAnimations.hidePanel(mainContainer, mapTabLayout, shadowView, buttonsView.getShadowView(), callButton, blackBackground, animationAllowed);
    }

    @Override
    public void applyListLayout(View selectView, View mapTabLayout, View shadowView, View callButton) {
        updateNoCrewsText(false);
        // The previous state is read before applyViewState overwrites it, because the animation
        // needs to know where it starts.
        MenuTransition lastState = viewState;
        applyViewState(MenuTransition.FULLY_EXPANDED_STATE);
        ViewAnimations.expandPanel(buttonsView, mainContainer, rootView, selectView,
                mapTabLayout, shadowView, buttonsView.getShadowView(), this, callButton, blackBackground, lastState, animationAllowed);
    }

    @Override
    public void applyStackLayout(View selectView, View mapTabLayout, View shadowView, View callButton, View draggableCrewListView) {
        updateNoCrewsText(false);
        // Same order as applyListLayout: previous state first, then the new one.
        MenuTransition lastState = viewState;
        applyViewState(MenuTransition.SINGLE_ITEM_STATE);
        ViewAnimations.collapsePanel(mainContainer, selectView, mapTabLayout, shadowView, callButton, buttonsView.getShadowView(), draggableCrewListView, blackBackground, lastState, animationAllowed);
    }

    @Override
    public void onCrewCountChanged(Integer crewNumber) {
        // crewNumber is compared with each crew id; a match selects that crew, shows the stack,
        // reloads list and map and marks crewSelected for the availability check. The loop does
        // not stop at the first match, so duplicate ids repeat these steps.
        List<Crew> items = CrewManager.getInstance().getCrewList();

        if (items != null && !items.isEmpty() && crewNumber != null) {
            for (Crew crew : items) {
                if (crew.getId() == crewNumber) {
                    crewListView.setListItemSelected(true);
                    OrderRepository.getInstance().setCrew(crew);
                    crewListView.showSwipeStack();
                    crewListView.loadData();
                    mapView.onViewReady();

                    crewSelected = true;
                }
            }
        }
    }

    @Override
    public void onTabChanged(CrewListTab selectedTab) {
        if (mapView != null) {
            // Switching tabs drops the chosen crew before the map redraws with the new tab.
            OrderRepository.getInstance().setCrew((Crew) null);
            mapView.setSelectedListTab(selectedTab);
            mapView.onViewReady();
        }
    }

    @Override
    public void onCrewSelected(Crew crew) {
        // The repository holds the selection and the map redraws from it.
        OrderRepository.getInstance().setCrew(crew);
        if (mapView != null) {
            mapView.onViewReady();
        }
    }

    @Override
    public void onCreateOrderErrorConfirmed() {
        // Saves pending orders and runs the SyncManager step; manual selection finishes, a
        // restored order reopens the main screen and finishes, and any other launch type returns
        // with the screen still open.
        OrderRepository.savePendingOrders();
        SyncManager.getInstance().onLogout();

        if (!LaunchType.LAUNCH_TYPE_CREATING_NEW_ORDER.equals(launchType)) {
            if (LaunchType.LAUNCH_TYPE_RESTORING_EXISTING_ORDER.equals(launchType)) {
                MainActivity.startMainActivity(this);
            } else {
                return;
            }
        }

        finish();
    }

    @Override
    public void onGeocodingFinished() {

    }

    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onLoadingFinished() {

    }
}
