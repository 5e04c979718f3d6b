/*
 * Hosts the order menu as three layout slots (a main area, a strip for the cost view or top bar,
 * and a tabs-and-button strip) and moves programmatically created child views in and out of them
 * according to one current AddressView2 state. Child views report user actions through the
 * listener interfaces implemented here; each handler calls setDisplayingType, usually followed by
 * refresh, and often notifies the host's MainActivityMenuListener. setDisplayingType records the
 * state, remembers the address screen left when a tab is opened, points AddressProvider at
 * departure or arrival data, and reconfigures the children and top bar. refresh then updates each
 * slot in turn, animating replacements when shouldUseAnimationsToReplaceViews is on, and refreshes
 * every child. Config, sync and client-type streams refresh the payment options view on the main
 * thread until releaseResources clears them, and a bottom-margin animator is built on the first
 * pre-draw.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.animation.PropertyAnimator;
import ru.zenrenix.taxophone.animation.ViewAnimations;
import ru.zenrenix.taxophone.provider.address.model.AddressMapper;
import ru.zenrenix.taxophone.provider.address.AddressProvider;
import ru.zenrenix.taxophone.provider.analytics.Analytics;
import ru.zenrenix.taxophone.provider.clienttype.ClientTypeProvider;
import ru.zenrenix.taxophone.provider.config.ConfigRepository;
import ru.zenrenix.taxophone.provider.driver.model.DriverProfile;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.session.SyncManager;
import ru.zenrenix.taxophone.view.view.model.AddressType;
import ru.zenrenix.taxophone.view.view.model.AddressView2;
import ru.zenrenix.taxophone.view.view.types.AddressViewDisplayingType;
import ru.zenrenix.taxophone.view.view.model.BackgroundType;
import ru.zenrenix.taxophone.view.view.state.DisplayingType;
import ru.zenrenix.taxophone.view.view.types.TopBarHeightType;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Корневое представление меню заказа.
 */
public class MainActivityMenuView extends BaseView
        implements
        MenuSelectAddressesView.AddressesListener,
        MenuSelectCrewTypeView.CrewTypeListener,
        MenuSelectPaymentOptionsView.PaymentOptionsListener,
        MenuSelectRequirementsView.Listener,
        MenuTabsAndButtonView.Listener,
        SelectFromSuggestedAddressesView.SelectionListener {

    /**
     * Receives navigation events and every state change from this view; assigned only through
     * setListener.
     */
    private MainActivityMenuListener listener;

    /**
     * Built in initViews rather than inflated, and attached to a slot only when refresh decides
     * the current state needs them; the same instance is reattached each time.
     */
    private MenuSelectAddressesView selectAddressesView;
    private MenuTabsAndButtonView tabsAndButtonView;
    private MenuSelectCrewTypeView selectCrewTypeView;
    private MenuPreliminaryCostView preliminaryCostView;
    private SelectFromSuggestedAddressesView selectFromSuggestedAddressesView;
    private MenuSelectRequirementsView selectRequirementsView;
    private MenuSelectPaymentOptionsView selectPaymentOptionsView;
    private TopBarView topBarView;

    /**
     * Slots found in the inflated layout: main content, the cost or top-bar strip, and the
     * tabs-and-button strip.
     */
    private ViewGroup containerView;
    private ViewGroup tabsAndButtonContainer;
    private ViewGroup preliminaryCostAndTopBarContainer;

    /**
     * Current menu state that every slot update reads; null until setDisplayingType is first
     * called.
     */
    private AddressView2 displayingType;
    /**
     * Address screen to return to on cancel or back; set only when moving from an address state to
     * a tab state, so it survives moves between tabs.
     */
    private AddressView2 previousDisplayingType;

    /**
     * Created lazily on the first pre-draw; the margin animation methods do nothing until then.
     */
    private PropertyAnimator marginAnimator;

    /**
     * Holds the subscriptions made in subscribeToProviders until releaseResources clears them.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Each constructor ends in initViews, so every inflation path builds the same children,
     * listeners and subscriptions.
     */
    public MainActivityMenuView(final Context context) {
        super(context);
        initViews();
    }

    public MainActivityMenuView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MainActivityMenuView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot is true, so the layout becomes this view's content and the findViewById
        // lookups below search it.
        inflater.inflate(R.layout.layout_main_activity_menu_view, this, true);

        containerView = findViewById(R.id.main_activity_menu_view_container);
        tabsAndButtonContainer = findViewById(R.id.main_activity_menu_tabs_and_button_view_container);
        preliminaryCostAndTopBarContainer = findViewById(R.id.main_activity_menu_preliminary_cost_and_top_bar_container);

        preliminaryCostView = new MenuPreliminaryCostView(getContext());
        topBarView = new TopBarView(getContext());
        // The top bar is created once with increased height; setDisplayingType later sets its
        // remaining appearance on each state change.
        topBarView.setTopBarHeightType(TopBarHeightType.INCREASED);

        selectFromSuggestedAddressesView = new SelectFromSuggestedAddressesView(getContext());
        selectFromSuggestedAddressesView.setListener(this);

        selectAddressesView = new MenuSelectAddressesView(getContext());
        selectAddressesView.setListener(this);

        selectCrewTypeView = new MenuSelectCrewTypeView(getContext());
        selectCrewTypeView.setListener(this);

        selectRequirementsView = new MenuSelectRequirementsView(getContext());
        selectRequirementsView.setListener(this);

        selectPaymentOptionsView = new MenuSelectPaymentOptionsView(getContext());
        selectPaymentOptionsView.setListener(this);

        tabsAndButtonView = new MenuTabsAndButtonView(getContext());
        tabsAndButtonView.setListener(this);

        // Subscriptions come last, after every child their handlers refresh exists; no state is
        // set here, so displayingType stays null until a caller sets it.
        registerPreDrawListener();
        subscribeToProviders();
    }

    /**
     * Four streams, each observed on the Android main thread because the handlers touch views, and
     * each reporting errors through logError. Every handler refreshes the payment options view;
     * client type changes also refresh the tabs view.
     */
    private void subscribeToProviders() {
        // Only config values accepted by AddressMapper.isValid get through; handleSearchResult
        // receives the value but ignores it.
        Disposable driverProfile = ConfigRepository.getInstance().getConfigSubject()
                .filter(AddressMapper::isValid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleSearchResult, MainActivityMenuView::logError);
        disposables.add(driverProfile);

        // passThrough keeps only true emissions, so a false value from either sync stream triggers
        // nothing.
        Disposable listSubscribeSubject = SyncManager.getInstance().getListRequirementsSubject()
                .filter(MainActivityMenuView::passThrough)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((final Boolean aBoolean) -> refreshLoadingState(aBoolean),
                        MainActivityMenuView::logError);
        disposables.add(listSubscribeSubject);

        Disposable customizationSubscribeSubject = SyncManager.getInstance().getCustomizationSubject()
                .filter(MainActivityMenuView::passThrough)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Boolean aBoolean) -> refreshPaymentOptions(aBoolean),
                        MainActivityMenuView::logError);
        disposables.add(customizationSubscribeSubject);

        // distinctUntilChanged compares ids, so ids 3, 3, 4 in a row cause two refreshes: the
        // first 3 and the 4.
        Disposable callCenterModeSubscription = ClientTypeProvider.getInstance().getClientTypeObservable()
                .distinctUntilChanged(clientType -> clientType.getId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(clientType -> refreshPaymentAndTabs(), MainActivityMenuView::logError);
        disposables.add(callCenterModeSubscription);
    }

    /**
     * Puts the view for the current state into the main slot. Each branch first returns if its
     * view is already shown, so repeated refreshes do nothing; with animations on, the animation
     * runs and its restore callback attaches the view when it ends, otherwise the shared call at
     * the bottom attaches it at once. States without a branch leave the slot untouched.
     */
    private void updateMainContainer() {
        BaseView baseView = null;
        if (displayingType.equals(AddressView2.SELECTING_ARRIVAL_ADDRESS)
                || displayingType.equals(AddressView2.SELECTING_DEPARTURE_ADDRESS)) {
            if (isViewInContainer(R.id.main_activity_menu_view_container, selectAddressesView)) {
                return;
            }
            if (shouldUseAnimationsToReplaceViews()) {
                // Address states resize the slot to the target's height while fading out its
                // current first child; the other states use the collapse animation, which also
                // receives this view, the tabs strip and the top bar.
                ViewAnimations.resizeToViewHeightWithFade(
                        containerView,
                        selectAddressesView,
                        containerView.getChildAt(0),
                        this::restoreAddressesView
                );
                return;
            } else {
                baseView = selectAddressesView;
            }
        } else if (displayingType.equals(AddressView2.SELECTING_CREW_TYPE)) {
            if (isViewInContainer(R.id.main_activity_menu_view_container, selectCrewTypeView)) {
                return;
            }
            if (shouldUseAnimationsToReplaceViews()) {
                ViewAnimations.collapseHeightWithFade(
                        this,
                        containerView,
                        containerView.getChildAt(0),
                        tabsAndButtonContainer,
                        topBarView,
                        this::restoreCrewTypeView,
                        true
                );
                return;
            } else {
                baseView = selectCrewTypeView;
            }
        } else if (displayingType.equals(AddressView2.SELECTING_REQUIREMENTS)) {
            if (isViewInContainer(R.id.main_activity_menu_view_container, selectRequirementsView)) {
                return;
            }
            if (shouldUseAnimationsToReplaceViews()) {
                ViewAnimations.collapseHeightWithFade(
                        this,
                        containerView,
                        containerView.getChildAt(0),
                        tabsAndButtonContainer,
                        topBarView,
                        this::restoreRequirementsView,
                        true
                );
                return;
            } else {
                baseView = selectRequirementsView;
            }
        } else if (displayingType.equals(AddressView2.SELECTING_PAYMENT_OPTIONS)) {
            if (isViewInContainer(R.id.main_activity_menu_view_container, selectPaymentOptionsView)) {
                return;
            }
            if (shouldUseAnimationsToReplaceViews()) {
                ViewAnimations.collapseHeightWithFade(
                        this,
                        containerView,
                        containerView.getChildAt(0),
                        tabsAndButtonContainer,
                        topBarView,
                        this::restorePaymentOptionsView,
                        true
                );
                return;
            } else {
                baseView = selectPaymentOptionsView;
            }
        } else if (displayingType.equals(AddressView2.SELECTING_ARRIVAL_FROM_SUGGESTED)
                || displayingType.equals(AddressView2.SELECTING_DEPARTURE_FROM_SUGGESTED)) {
            if (isViewInContainer(R.id.main_activity_menu_view_container, selectFromSuggestedAddressesView)) {
                return;
            }
            if (shouldUseAnimationsToReplaceViews()) {
                // The suggested-address branch passes false as the last flag, where the three tab
                // branches pass true.
                ViewAnimations.collapseHeightWithFade(
                        this,
                        containerView,
                        containerView.getChildAt(0),
                        tabsAndButtonContainer,
                        topBarView,
                        this::restoreSelectFromSuggestedView,
                        false
                );
                return;
            } else {
                baseView = selectFromSuggestedAddressesView;
            }
        } else {
            return;
        }
        replaceViewInContainer(R.id.main_activity_menu_view_container, baseView);
    }

    /**
     * Suggested-address states remove the tabs strip; every other state makes sure it is shown. A
     * slot that already matches causes no change, and when animated the slot is emptied or filled
     * only in the animation callback.
     */
    private void updateTabsAndButtonContainer() {
        if (displayingType.equals(AddressView2.SELECTING_ARRIVAL_FROM_SUGGESTED)
                || displayingType.equals(AddressView2.SELECTING_DEPARTURE_FROM_SUGGESTED)) {
            if (isViewInContainer(R.id.main_activity_menu_tabs_and_button_view_container, tabsAndButtonView)) {
                if (shouldUseAnimationsToReplaceViews()) {
                    ViewAnimations.collapseHeightAndHide(
                            tabsAndButtonContainer,
                            tabsAndButtonView,
                            this::clearTabsAndButtonContainer
                    );
                } else {
                    clearContainer(R.id.main_activity_menu_tabs_and_button_view_container);
                }
            }
        } else if (!isViewInContainer(R.id.main_activity_menu_tabs_and_button_view_container, tabsAndButtonView)) {
            if (shouldUseAnimationsToReplaceViews()) {
                ViewAnimations.expandToViewHeight(
                        tabsAndButtonContainer,
                        tabsAndButtonView,
                        this::restoreTabsAndButtonView
                );
            } else {
                replaceViewInContainer(R.id.main_activity_menu_tabs_and_button_view_container, tabsAndButtonView);
            }
        }
    }

    private void updatePreliminaryCostContainer() {
        // Ordinals 2 through 6 show the cost view inside the top bar and all others hide it; this
        // runs on every refresh even when the slot is left unchanged below. Because it keys on
        // declaration order, reordering AddressView2's constants changes which states show cost.
        switch (displayingType.ordinal()) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                topBarView.setCostViewVisibility(View.VISIBLE);
                break;
            default:
                topBarView.setCostViewVisibility(View.GONE);
                break;
        }
        // Crew type, requirements, payment and suggested states need the top bar in the strip; the
        // two address states need the preliminary cost view in call-center mode and an empty strip
        // otherwise; any other state returns with the strip unchanged.
        BaseView baseView = null;
        if (!displayingType.equals(AddressView2.SELECTING_ARRIVAL_ADDRESS)
                && !displayingType.equals(AddressView2.SELECTING_DEPARTURE_ADDRESS)) {
            if (!displayingType.equals(AddressView2.SELECTING_CREW_TYPE)
                    && !displayingType.equals(AddressView2.SELECTING_PAYMENT_OPTIONS)
                    && !displayingType.equals(AddressView2.SELECTING_REQUIREMENTS)
                    && !displayingType.equals(AddressView2.SELECTING_ARRIVAL_FROM_SUGGESTED)
                    && !displayingType.equals(AddressView2.SELECTING_DEPARTURE_FROM_SUGGESTED)) {
                return;
            }
            if (isViewInContainer(R.id.main_activity_menu_preliminary_cost_and_top_bar_container, topBarView)) {
                return;
            }
            // In call-center mode the strip may still hold the cost view, so the animation
            // receives both views; e.g. departure address to crew type with animations on ends in
            // restoreTopBarToCostAnimated attaching topBarView. Without animations both modes fall
            // through to the direct replace below.
            if (OrderRepository.getInstance().isCallCenterMode()) {
                if (shouldUseAnimationsToReplaceViews()) {
                    ViewAnimations.expandHeightWithFade(
                            preliminaryCostAndTopBarContainer,
                            preliminaryCostView,
                            topBarView,
                            this::restoreTopBarToCostAnimated
                    );
                    return;
                }
            } else if (shouldUseAnimationsToReplaceViews()) {
                ViewAnimations.expandHeight(
                        preliminaryCostAndTopBarContainer,
                        topBarView,
                        this::restoreTopBarToCost
                );
                return;
            }
            baseView = topBarView;
        } else {
            // Outside call-center mode the address states show no strip: a present top bar is
            // collapsed and the callback clears the slot, or the slot is cleared at once without
            // animations; an absent top bar means nothing to do.
            if (!OrderRepository.getInstance().isCallCenterMode()) {
                if (!isViewInContainer(R.id.main_activity_menu_preliminary_cost_and_top_bar_container, topBarView)) {
                    return;
                }
                if (shouldUseAnimationsToReplaceViews()) {
                    ViewAnimations.collapseWithCallback(
                            preliminaryCostAndTopBarContainer,
                            topBarView,
                            this::hideTopBarInPreliminaryContainer
                    );
                    return;
                }
                clearContainer(R.id.main_activity_menu_preliminary_cost_and_top_bar_container);
                return;
            }
            // In call-center mode the address states show the preliminary cost view, morphing from
            // the top bar when animated.
            if (isViewInContainer(R.id.main_activity_menu_preliminary_cost_and_top_bar_container, preliminaryCostView)) {
                return;
            }
            if (shouldUseAnimationsToReplaceViews()) {
                ViewAnimations.morphHeightWithFade(
                        preliminaryCostAndTopBarContainer,
                        preliminaryCostView,
                        topBarView,
                        this::restorePreliminaryCostView
                );
                return;
            }
            baseView = preliminaryCostView;
        }
        replaceViewInContainer(R.id.main_activity_menu_preliminary_cost_and_top_bar_container, baseView);
    }

    /**
     * Refreshes every child whether or not it is attached, so a detached view is already current
     * when a later refresh attaches it.
     */
    private void refreshChildViews() {
        if (selectAddressesView != null) {
            selectAddressesView.refresh();
        }
        if (tabsAndButtonView != null) {
            tabsAndButtonView.refresh();
        }
        if (selectCrewTypeView != null) {
            selectCrewTypeView.refresh();
        }
        if (preliminaryCostView != null) {
            preliminaryCostView.refresh();
        }
        if (selectFromSuggestedAddressesView != null) {
            selectFromSuggestedAddressesView.refresh();
        }
        if (selectRequirementsView != null) {
            selectRequirementsView.refresh();
        }
        if (selectPaymentOptionsView != null) {
            selectPaymentOptionsView.refresh();
        }
        if (topBarView != null) {
            topBarView.refresh();
        }
    }

    /**
     * The listener stays registered for the view's lifetime; after the animator exists, onPreDraw
     * only returns.
     */
    private void registerPreDrawListener() {
        final ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnPreDrawListener(this::onPreDraw);
    }

    /**
     * Falls back to the departure address state when no tab has yet been opened from an address
     * screen.
     */
    private void resetDisplayingType() {
        setDisplayingType(previousDisplayingType != null ? previousDisplayingType : AddressView2.SELECTING_DEPARTURE_ADDRESS);
    }

    /**
     * Returning true lets each draw pass proceed; the animator is built once for this view's
     * bottom margin, with 0, -1000 and 500 passed to ViewAnimations unchanged.
     */
    private boolean onPreDraw() {
        if (marginAnimator != null) {
            return true;
        }
        marginAnimator = ViewAnimations.createPropertyAnimator(
                this,
                ViewAnimations.ViewProperty.MARGIN_BOTTOM,
                0,
                -1000,
                500
        );
        return true;
    }

    /**
     * Animation end callbacks: each puts its view into, or clears, the named slot once the
     * transition finishes, so the animated path reaches the same end state as the direct path.
     */
    private void restoreTopBarToCost() {
        replaceViewInContainer(R.id.main_activity_menu_preliminary_cost_and_top_bar_container, topBarView);
    }

    private void restoreTopBarToCostAnimated() {
        replaceViewInContainer(R.id.main_activity_menu_preliminary_cost_and_top_bar_container, topBarView);
    }

    private void hideTopBarInPreliminaryContainer() {
        clearContainer(R.id.main_activity_menu_preliminary_cost_and_top_bar_container);
    }

    private void restorePreliminaryCostView() {
        replaceViewInContainer(R.id.main_activity_menu_preliminary_cost_and_top_bar_container, preliminaryCostView);
    }

    private void restoreTabsAndButtonView() {
        replaceViewInContainer(R.id.main_activity_menu_tabs_and_button_view_container, tabsAndButtonView);
    }

    private void clearTabsAndButtonContainer() {
        clearContainer(R.id.main_activity_menu_tabs_and_button_view_container);
    }

    private void restoreSelectFromSuggestedView() {
        replaceViewInContainer(R.id.main_activity_menu_view_container, selectFromSuggestedAddressesView);
    }

    private void restorePaymentOptionsView() {
        replaceViewInContainer(R.id.main_activity_menu_view_container, selectPaymentOptionsView);
    }

    private void restoreRequirementsView() {
        replaceViewInContainer(R.id.main_activity_menu_view_container, selectRequirementsView);
    }

    private void restoreCrewTypeView() {
        replaceViewInContainer(R.id.main_activity_menu_view_container, selectCrewTypeView);
    }

    private void restoreAddressesView() {
        replaceViewInContainer(R.id.main_activity_menu_view_container, selectAddressesView);
    }

    /**
     * Runs on each client type id change and refreshes the two views directly instead of through
     * refresh.
     */
    private void refreshPaymentAndTabs() {
        selectPaymentOptionsView.refresh();
        tabsAndButtonView.refresh();
    }

    /**
     * Picks the top bar click handler for a state; each handler asks a child to take a back step.
     * The departure address state reuses payment-options back handling, while
     * SELECTING_ARRIVAL_ADDRESS and any unlisted state get null.
     */
    private View.OnClickListener createClickListener(AddressView2 displayingType) {
        if (displayingType.equals(AddressView2.SELECTING_CREW_TYPE)) {
            return this::closeCrewTypeSelection;
        } else if (displayingType.equals(AddressView2.SELECTING_REQUIREMENTS)) {
            return this::closeRequirementsSelection;
        } else if (displayingType.equals(AddressView2.SELECTING_PAYMENT_OPTIONS)) {
            return this::closePaymentOptionsSelection;
        } else if (displayingType.equals(AddressView2.SELECTING_DEPARTURE_FROM_SUGGESTED)
                || displayingType.equals(AddressView2.SELECTING_ARRIVAL_FROM_SUGGESTED)) {
            return this::closeSuggestedAddresses;
        } else if (displayingType.equals(AddressView2.SELECTING_DEPARTURE_ADDRESS)) {
            return this::closePaymentOptionsFromAddressSelection;
        } else {
            return null;
        }
    }

    /**
     * Resets the edit field of the suggested-addresses view.
     */
    public void onSuggestedRefresh() {
        selectFromSuggestedAddressesView.resetEditView();
    }

    @Override
    public void refresh() {
        // Order: main slot, cost strip, tabs strip, then child content; all three slot updates
        // read displayingType, so a state must be set before the first refresh that passes
        // isReadyToRefresh.
        if (isReadyToRefresh()) {
            updateMainContainer();
            updatePreliminaryCostContainer();
            updateTabsAndButtonContainer();
            refreshChildViews();
        }
    }

    /**
     * Like handleSearchResult and refreshLoadingState, ignores its argument and only refreshes the
     * payment options view.
     */
    private void refreshPaymentOptions(Boolean aBoolean) {
        selectPaymentOptionsView.refresh();
    }

    private static void logError(Throwable throwable) {
        ErrorLogger.getInstance().log(throwable);
    }

    private void handleSearchResult(DriverProfile profile) {
        selectPaymentOptionsView.refresh();
    }

    private void closePaymentOptionsFromAddressSelection(View view) {
        if (selectPaymentOptionsView != null) {
            selectPaymentOptionsView.handleBackPress();
        }
    }

    /**
     * Unboxes the emission, so only true passes the filter.
     */
    private static boolean passThrough(Boolean aBoolean) {
        return aBoolean;
    }

    /**
     * True only when leaving the departure or arrival address state for crew type, requirements or
     * payment options; e.g. arrival address to requirements gives true, requirements to payment
     * options gives false, so tab-to-tab moves keep the saved screen.
     */
    private boolean isPreliminaryCostTransition(AddressView2 newDisplayingType) {
        if (displayingType == null || newDisplayingType == null) {
            return false;
        }
        return (displayingType == AddressView2.SELECTING_DEPARTURE_ADDRESS || displayingType == AddressView2.SELECTING_ARRIVAL_ADDRESS)
                && (newDisplayingType == AddressView2.SELECTING_CREW_TYPE || newDisplayingType == AddressView2.SELECTING_REQUIREMENTS || newDisplayingType == AddressView2.SELECTING_PAYMENT_OPTIONS);
    }

    /**
     * Reports the close to Analytics before trying to confirm, whatever the confirm result.
     */
    private void closeSuggestedAddresses(View view) {
        if (selectFromSuggestedAddressesView != null) {
            Analytics.getInstance().reportSuggestedAddressesClosed();
            selectFromSuggestedAddressesView.tryConfirmAddress();
        }
    }

    private void refreshLoadingState(Boolean aBoolean) {
        selectPaymentOptionsView.refresh();
    }

    private void closePaymentOptionsSelection(View view) {
        if (selectPaymentOptionsView != null) {
            selectPaymentOptionsView.handleBackPress();
        }
    }

    private void closeRequirementsSelection(View view) {
        if (selectRequirementsView != null) {
            selectRequirementsView.onBackPressed();
        }
    }

    private void closeCrewTypeSelection(View view) {
        if (selectCrewTypeView != null) {
            selectCrewTypeView.handleBackPress();
        }
    }

    /**
     * Keeps the address list and the suggested-addresses view on the same side; with no default
     * case, states outside the four listed change neither.
     */
    private void setSelectedAddressType(AddressView2 displayingType) {
        switch (displayingType) {
            case SELECTING_DEPARTURE_ADDRESS:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                selectAddressesView.setDisplayingType(AddressViewDisplayingType.SELECTING_DEPARTURE_ADDRESS);
                selectFromSuggestedAddressesView.setSelectionType(AddressType.DEPARTURE);
                break;
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
                selectAddressesView.setDisplayingType(AddressViewDisplayingType.SELECTING_ARRIVAL_ADDRESS);
                selectFromSuggestedAddressesView.setSelectionType(AddressType.ARRIVAL);
        }
    }

    /**
     * Only the three tab states select a tab; address, suggested and any other state clear the tab
     * selection.
     */
    private void setTabsAndButtonDisplayingType(AddressView2 displayingType) {
        switch (displayingType) {
            case SELECTING_REQUIREMENTS:
                tabsAndButtonView.setDisplayingType(DisplayingType.SELECTING_REQUIREMENTS);
                break;
            case SELECTING_CREW_TYPE:
                tabsAndButtonView.setDisplayingType(DisplayingType.SELECTING_CREW_TYPE);
                break;
            case SELECTING_PAYMENT_OPTIONS:
                tabsAndButtonView.setDisplayingType(DisplayingType.SELECTING_PAYMENT_OPTIONS);
                break;
            default:
                tabsAndButtonView.setDisplayingType(DisplayingType.NOTHING_SELECTED);
        }
    }

    /**
     * The subscriptions of this view are made only in initViews, so once cleared they are not
     * re-created and the streams stop refreshing the payment options view.
     */
    public void releaseResources() {
        if (tabsAndButtonView != null) {
            tabsAndButtonView.clearSubscriptions();
        }
        if (selectAddressesView != null) {
            selectFromSuggestedAddressesView.disposeSubscriptions();
        }
        if (preliminaryCostView != null) {
            preliminaryCostView.dispose();
        }
        if (disposables != null) {
            disposables.clear();
        }
    }

    /**
     * Offers the press to the children in a fixed order and stops at the first that consumes it;
     * false tells the caller nothing here handled it. The analytics event is sent only when the
     * suggested-addresses view consumed the press.
     */
    public boolean onBackPressed() {
        if (selectFromSuggestedAddressesView != null && selectFromSuggestedAddressesView.tryConfirmAddress()) {
            Analytics.getInstance().reportSuggestedAddressesClosed();
            return true;
        }
        if (selectCrewTypeView != null && selectCrewTypeView.handleBackPress()) {
            return true;
        }
        if (selectPaymentOptionsView != null && selectPaymentOptionsView.handleBackPress()) {
            return true;
        }
        if (selectRequirementsView != null && selectRequirementsView.onBackPressed()) {
            return true;
        }
        return false;
    }

    /**
     * Requires FrameLayout parameters, otherwise the cast throws ClassCastException; the float is
     * truncated toward zero, so -12.7 becomes -12, and requestLayout applies the margin on the
     * next layout pass.
     */
    public void setBottomMargin(float margin) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.bottomMargin = (int) margin;
        setLayoutParams(params);
        requestLayout();
        invalidate();
    }

    @Override
    public void onSelectionTypeChosen(AddressType addressType) {
        // NONE and both departure types select the departure screen and ARRIVAL the arrival
        // screen; any other type leaves the state unchanged but is still passed on.
        switch (addressType) {
            case NONE:
            case DEPARTURE:
            case DEPARTURE_ENTRANCE_IN_FOCUS:
                setDisplayingType(AddressView2.SELECTING_DEPARTURE_ADDRESS);
                break;
            case ARRIVAL:
                setDisplayingType(AddressView2.SELECTING_ARRIVAL_ADDRESS);
                break;
        }
        // Runs after setDisplayingType has set the suggested view to plain DEPARTURE or ARRIVAL,
        // so the exact type, such as DEPARTURE_ENTRANCE_IN_FOCUS, is what remains.
        selectFromSuggestedAddressesView.setSelectionType(addressType);
        refresh();
        if (listener != null) {
            listener.onAddressTypeChanged(addressType);
        }
    }

    @Override
    public void onDisplayingTypeSelected(DisplayingType displayingType) {
        // Enabled before the state change so the refresh that follows animates the swap.
        setShouldUseAnimationsToReplaceViews(true);
        if (displayingType.equals(DisplayingType.NOTHING_SELECTED)) {
            // Returns to the remembered address screen, e.g. arrival if the tab was opened from
            // it, and tells the host the tabs were hidden.
            resetDisplayingType();
            refresh();
            if (listener != null) {
                listener.onTabsHidden();
            }
        } else if (displayingType.equals(DisplayingType.SELECTING_PAYMENT_OPTIONS)) {
            setDisplayingType(AddressView2.SELECTING_PAYMENT_OPTIONS);
            refresh();
        } else if (displayingType.equals(DisplayingType.SELECTING_REQUIREMENTS)) {
            setDisplayingType(AddressView2.SELECTING_REQUIREMENTS);
            refresh();
        } else if (displayingType.equals(DisplayingType.SELECTING_CREW_TYPE)) {
            setDisplayingType(AddressView2.SELECTING_CREW_TYPE);
            refresh();
        }
    }

    public void setButtonEnabled(boolean enabled) {
        tabsAndButtonView.setButtonEnabled(enabled);
    }

    public void setAddressesVisible(boolean visible) {
        if (selectAddressesView != null) {
            selectAddressesView.setLoadingIndicator(visible);
        }
    }

    /**
     * Plays the animator forward, while startMarginAnimation plays it in reverse; both do nothing
     * before onPreDraw has created it.
     */
    public void cancelMarginAnimation() {
        if (marginAnimator != null) {
            marginAnimator.playForward();
        }
    }

    public void startMarginAnimation() {
        if (marginAnimator != null) {
            marginAnimator.playReverse();
        }
    }

    /**
     * Drops the pending cost request while the screen is paused; the next refresh requests it
     * again.
     */
    public void pauseUpdates() {
        if (preliminaryCostView != null) {
            preliminaryCostView.dispose();
        }
    }

    /**
     * Delegates to refreshList of the payment options view.
     */
    public void collapsePaymentOptions() {
        if (selectPaymentOptionsView != null) {
            selectPaymentOptionsView.refreshList();
        }
    }

    /**
     * onCancel, onBackRequested and onPreOrderTabRequested take the same steps: remembered address
     * screen, refresh, then onTabsHidden.
     */
    @Override
    public void onCancel() {
        resetDisplayingType();
        refresh();
        if (listener != null) {
            listener.onTabsHidden();
        }
    }

    @Override
    public void onReferralEdited() {
        // Called without a null check, so a listener must already be set.
        listener.onSuggestedClosed();
    }

    @Override
    public void onBackRequested() {
        resetDisplayingType();
        refresh();
        if (listener != null) {
            listener.onTabsHidden();
        }
    }

    /**
     * Null until setDisplayingType has been called once.
     */
    public AddressView2 getDisplayingType() {
        return displayingType;
    }

    @Override
    public void onPreOrderTabRequested() {
        resetDisplayingType();
        refresh();
        if (listener != null) {
            listener.onTabsHidden();
        }
    }

    @Override
    public void onAddressConfirmed() {
        // After confirmation the menu moves to the arrival address screen and the host hears that
        // the top bar is shown.
        setDisplayingType(AddressView2.SELECTING_ARRIVAL_ADDRESS);
        refresh();
        if (listener != null) {
            listener.onTopBarShown();
        }
    }

    @Override
    public void onAddAddressRequested() {
        // Animations are enabled so this refresh collapses the main slot into the suggested list
        // and removes the tabs strip.
        setShouldUseAnimationsToReplaceViews(true);
        setDisplayingType(AddressView2.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refresh();
        if (listener != null) {
            listener.onArrivalOpened();
        }
    }

    /**
     * Opens the same suggested-arrival state as onAddAddressRequested, for a stop.
     */
    @Override
    public void onDepartureChosen() {
        setShouldUseAnimationsToReplaceViews(true);
        setDisplayingType(AddressView2.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refresh();
        if (listener != null) {
            listener.onArrivalOpened();
        }
    }

    @Override
    public void onArrivalChosen() {
        // Changes state without refresh, so the slots keep their current views until the next
        // refresh, while AddressProvider switches to arrival data at once.
        setDisplayingType(AddressView2.SELECTING_ARRIVAL_ADDRESS);
        if (listener != null) {
            listener.onCostShown();
        }
    }

    @Override
    public void onEntranceRequested() {
        // The cost view is refreshed before the state change; like onArrivalChosen this leaves the
        // slots as they are.
        if (preliminaryCostView != null) {
            preliminaryCostView.refresh();
        }
        setDisplayingType(AddressView2.SELECTING_ARRIVAL_ADDRESS);
        listener.onDepartureOpened();
    }

    @Override
    public void onAddressSelectionDone() {
        setShouldUseAnimationsToReplaceViews(true);
        // Opens the suggested list for departure; setDisplayingType sets the suggested view to
        // DEPARTURE.
        setDisplayingType(AddressView2.SELECTING_DEPARTURE_FROM_SUGGESTED);
        refresh();
        if (listener != null) {
            listener.onCostHidden();
        }
    }

    @Override
    public void onEntranceSelected() {
        setShouldUseAnimationsToReplaceViews(true);
        setDisplayingType(AddressView2.SELECTING_DEPARTURE_FROM_SUGGESTED);
        // Overrides the DEPARTURE type that setDisplayingType just set, so it must stay after the
        // state change for the entrance field to take focus.
        selectFromSuggestedAddressesView.setSelectionType(AddressType.DEPARTURE_ENTRANCE_IN_FOCUS);
        refresh();
        if (listener != null) {
            listener.onCostHidden();
        }
    }

    @Override
    public void onRequirementsRequested() {
        // Only notifies the host, as do onFindCrewRequested and onMyOrdersRequested; the menu
        // state is unchanged.
        if (listener != null) {
            listener.onSuggestedOpened();
        }
    }

    @Override
    public void onFindCrewRequested() {
        if (listener != null) {
            listener.onSuggestedOpened();
        }
    }

    @Override
    public void onMyOrdersRequested() {
        if (listener != null) {
            listener.onPaymentOptionsShown();
        }
    }

    @Override
    public void onCrewTypeChanged() {
        // Refreshes the tabs view and the top bar, then notifies the host; onPaymentOptionChosen
        // and onRequirementsUpdated do the same without the notification.
        if (tabsAndButtonView != null) {
            tabsAndButtonView.refresh();
        }
        topBarView.refresh();
        if (listener != null) {
            listener.onCrewTypeChanged();
        }
    }

    /**
     * Records the state and reconfigures the dependent views without touching the slots; callers
     * follow it with refresh to apply it. Only the two address states change AddressProvider's
     * data source, and all others leave it as it was.
     */
    public void setDisplayingType(AddressView2 displayingType) {
        // Remember the address screen to return to when a tab is opened from it
        if (isPreliminaryCostTransition(displayingType)) {
            previousDisplayingType = this.displayingType;
        }
        this.displayingType = displayingType;
        if (displayingType == AddressView2.SELECTING_ARRIVAL_ADDRESS) {
            AddressProvider.getInstance().setDataSource(AddressType.ARRIVAL);
        } else if (displayingType == AddressView2.SELECTING_DEPARTURE_ADDRESS) {
            AddressProvider.getInstance().setDataSource(AddressType.DEPARTURE);
        }
        this.displayingType = displayingType;
        setSelectedAddressType(displayingType);
        setTabsAndButtonDisplayingType(displayingType);
        if (topBarView != null) {
            // The click handler follows the new state; the remaining top bar settings are
            // identical for every state.
            topBarView.setClickListener(createClickListener(this.displayingType));
            topBarView.setBackgroundType(BackgroundType.DARK_TRANSPARENT);
            topBarView.setShouldShowTitle(false);
            topBarView.setButtonsVisible(true, true);
            topBarView.setTitleGravity(Gravity.START);
        }
        // Called unconditionally, so setListener must run before the first state change; the host
        // sees the new value through getDisplayingType here, before any refresh.
        listener.onDisplayingTypeChanged(displayingType);
    }

    public void setListener(MainActivityMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPaymentOptionChosen() {
        if (tabsAndButtonView != null) {
            tabsAndButtonView.refresh();
        }
        topBarView.refresh();
    }

    @Override
    public void onRequirementsUpdated() {
        if (tabsAndButtonView != null) {
            tabsAndButtonView.refresh();
        }
        topBarView.refresh();
    }

    public void resetSelection() {
        // Takes the same path as choosing no tab, so animations are enabled and onTabsHidden is
        // sent.
        onDisplayingTypeSelected(DisplayingType.NOTHING_SELECTED);
    }

    public void collapseRequirements() {
        if (tabsAndButtonView != null) {
            // Clears comment focus in the tabs view before the requirements view switches to its
            // requirements tab.
            tabsAndButtonView.clearCommentFocus();
        }
        if (selectRequirementsView != null) {
            selectRequirementsView.selectRequirementsTab();
        }
    }

    /**
     * Callbacks to the host; most are sent after this view has changed state and refreshed, while
     * onDisplayingTypeChanged comes from inside setDisplayingType before any refresh.
     */
    public interface MainActivityMenuListener {

        void onAddressTypeChanged(AddressType addressType);

        void onSuggestedOpened();

        void onCrewTypeShown();

        void onPaymentOptionsShown();

        void onSuggestedClosed();

        void onArrivalOpened();

        void onCrewTypeChanged();

        void onDepartureOpened();

        void onTopBarShown();

        void onCostShown();

        void onCostHidden();

        void onTabsHidden();

        void onMenuClosed();

        void onDisplayingTypeChanged(AddressView2 displayingType);

    }
}
