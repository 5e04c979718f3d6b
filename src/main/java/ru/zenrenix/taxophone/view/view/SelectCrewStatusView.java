/*
 * Drives the on-screen status of a taxi order through its whole life, from the availability check
 * or auto search, through crew assignment, arrival and the ride, to calculation, payment and the
 * aborted or cancelled end. updateViewState is the single dispatcher: it reads currentViewState,
 * shows one of five child groups, starts RxJava requests against the OrderRepository and
 * PaymentManager singletons, and reports to the CrewStatusListener. Request results, delayed
 * Handler posts and each order emitted by the loadViewState stream call setCurrentViewState and
 * then updateViewState again, so the view behaves as a state machine. Several flags keep one-shot
 * steps from repeating on every refresh. Several paths call the listener without a null check, so
 * setListener must come before the first refresh.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;

import io.reactivex.disposables.Disposable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.acceleration.AccelerationRepository;
import ru.zenrenix.taxophone.provider.account.AccountProvider;
import ru.zenrenix.taxophone.provider.analytics.Analytics;
import ru.zenrenix.taxophone.provider.cancel.CancelReasonsRepository;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order.model.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.order.draft.request.OrderResponse;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment.model.OrderState;
import ru.zenrenix.taxophone.provider.payment.model.PaymentResponse;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone.model.TimeZoneInfo;
import ru.zenrenix.taxophone.utils.DateConverter;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity;
import ru.zenrenix.taxophone.view.activities.base.DialogActivity;
import ru.zenrenix.taxophone.view.dialogs.ActionDialog;
import ru.zenrenix.taxophone.view.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.view.dialogs.InfoDialog;
import ru.zenrenix.taxophone.view.dialogs.MessageDialog;
import ru.zenrenix.taxophone.view.dialogs.WaitDialog;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.model.SelectCrewState;

public class SelectCrewStatusView
        extends BaseView
        implements CardAuthDialog.Listener {

    /**
     * Receives every state callback. subscribeAutoSearch, subscribeCrewRequest,
     * onOrderStateChanged, onOrderStateResult and the create-order error handlers call it without
     * a null check.
     */
    private CrewStatusListener listener;

    /**
     * Holds the payment-related requests (hold confirmation, amount confirmation, payment sync).
     * disposeDialogs disposes it outright rather than clearing it, and a disposed
     * CompositeDisposable disposes anything added to it afterwards.
     */
    private io.reactivex.disposables.CompositeDisposable subscriptions = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Holds the order, cancel, availability, client-coming and state-stream requests.
     * disposeSubscriptions clears it, which stops them but leaves the container usable.
     */
    private io.reactivex.disposables.CompositeDisposable viewDisposables = new io.reactivex.disposables.CompositeDisposable();

    private ViewGroup checkingAvailabilityGroup;
    private TextView checkingAvailabilityText;
    private ViewGroup unavailableGroup;
    private ViewGroup availableGroup;
    private ViewGroup drivingGroup;
    private TextView timeToArriveText;
    private TextView timeToArriveLabel;
    private ViewGroup mAutoSearchViewGroup;
    private TextView onTheWayLabel;
    private FooterButtonView checkingCancelButton;
    private FooterButtonView drivingCancelButton;
    /**
     * The order-state stream started by loadViewState. It is also held in viewDisposables.
     * loadViewState starts a new stream only when this is null or already disposed, so at most one
     * runs at a time.
     */
    private Disposable stateDisposable;

    private TextView departureAddressTitle;
    private TextView departureAddressSubtitle;
    private TextView priorTimeText;
    private TextView arrivalAddressTitle;
    private TextView arrivalAddressSubtitle;
    private FooterButtonView autoSearchCancelButton;
    private FooterButtonView clientComingButton;
    private FooterButtonView autoSearchOrdersButton;
    private WaitDialog waitDialog;
    private MessageDialog paymentTypeDialog;
    /**
     * Set once the wait dialog has been shown for a required hold. Nothing in this class resets
     * it, so that dialog appears at most once per view instance.
     */
    private boolean amountDialogShown;
    /**
     * Same one-shot rule as amountDialogShown, for the dialog about a changed payment type.
     */
    private boolean paymentTypeDialogShown;
    private FooterButtonView accelerationButton;
    private LinearLayout arrivalInfoLayout;
    /**
     * Guards the AUTO_SEARCH branch so the order request and its setup run once per entry into
     * that state, even when updateViewState is called repeatedly. setCurrentViewState clears it.
     */
    private boolean mAutoSearchView;
    private ProgressBar priorTimeProgressBar;

    /**
     * The state being shown. setCurrentViewState moves the old value into previousViewState before
     * replacing it, so the two together describe the last transition.
     */
    private SelectCrewState currentViewState;
    private SelectCrewState previousViewState;
    private TextView unavailableText;
    /**
     * Mirrors whether the current order id is in the repository's tracked set (see setIAmComing).
     * While true, showClientComingButton keeps the button hidden.
     */
    private boolean iAmComing;
    /**
     * Keeps the CREW_UNAVAILABLE branch from posting more than one delayed retry notification
     * while the view stays in that state. setCurrentViewState clears it.
     */
    private boolean unavailableScheduled;
    /**
     * While true, updateViewState returns at once. subscribeExistingOrder sets it, and
     * onCrewAvailabilityChanged or onAvailabilityCheckError clears it, so refreshes are held off
     * until the availability answer arrives.
     */
    private boolean suppressUpdates;
    /**
     * Makes the AWAITING branch detour through CREW_AVAILABLE_AND_ASSIGNED only once per
     * assignment. The CREW_AVAILABLE branch resets it.
     */
    private boolean assignedStateSet;
    /**
     * Makes onCrewAssigned fire only once per assignment, whether the order first shows up as
     * awaiting or as already on the way. It is reset when the order returns to NEW or the crew
     * becomes unavailable.
     */
    private boolean arrivalNotified;

    /**
     * Each constructor inflates the layout and binds every child view through initViews, so the
     * fields used by updateViewState are set before any state is shown.
     */
    public SelectCrewStatusView(Context context) {
        super(context);
        initViews();
    }

    public SelectCrewStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SelectCrewStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Central dispatcher. Each branch sets visibility for the checking, unavailable, available,
     * driving and auto-search groups, then starts whatever requests or callbacks that state needs.
     * Many branches end up calling setCurrentViewState and this method again, either directly or
     * through an async result, so it must run on the main thread. Every shown caller (observers on
     * AndroidSchedulers.mainThread, Handler posts and click handlers) does.
     */
    @Override
    public void updateViewState() {

        // Set while subscribeExistingOrder waits for its answer. Any refresh in that window is
        // dropped entirely, including the text and payment-dialog steps below.
        if (suppressUpdates) {
            return;
        }

        // This runs on every refresh, so after the first refresh it replaces the listener bound in
        // initClientComingButton. Clicks then go to onClientIsComingClicked, which also records
        // the analytics event.
        clientComingButton.setOnClickListener(v -> onClientIsComingClicked(v));

        applyButtonTexts();
        applyTitleTexts();

        // The payment dialogs are checked before the state branch and regardless of it. Each
        // dialog is still limited to one showing by its own flag.
        checkPaymentDialogs();

        final SelectCrewState currentViewState = this.currentViewState;
        // Having no state yet means the view is blank: every group is hidden and nothing is
        // requested.
        if (currentViewState == null) {
            checkingAvailabilityGroup.setVisibility(View.GONE);
            unavailableGroup.setVisibility(View.GONE);
            availableGroup.setVisibility(View.GONE);
            drivingGroup.setVisibility(View.GONE);
            mAutoSearchViewGroup.setVisibility(View.GONE);
            return;
        }

        // New auto-search order. The draft is marked for auto search and sent by
        // subscribeAutoSearch only when a draft exists. The mAutoSearchView guard stops a second
        // submission if the view is refreshed again without a state change.
        if (currentViewState.equals(SelectCrewState.AUTO_SEARCH)) {
            if (!mAutoSearchView) {
                checkingAvailabilityGroup.setVisibility(View.GONE);
                unavailableGroup.setVisibility(View.GONE);
                availableGroup.setVisibility(View.GONE);
                drivingGroup.setVisibility(View.GONE);
                mAutoSearchViewGroup.setVisibility(View.VISIBLE);
                clientComingButton.setVisibility(View.GONE);

                final AddressDraft departure = OrderRepository.getInstance().getDepartureAddress();
                if (departure != null) {
                    departureAddressTitle.setText(departure.getTitle());
                    departureAddressSubtitle.setText(departure.getAddress());
                }

                if (OrderRepository.getInstance().getOrderData() != null) {
                    OrderRepository.getInstance().getOrderData().setAutoSearch(true);
                    subscribeAutoSearch();
                }

                Order order = OrderRepository.getInstance().getCurrentOrder();

                // A pre-order shows its formatted pickup time only when both the source time and
                // the time zone are known. A pre-order missing either shows the spinner instead
                // until a later refresh finds both. An ordinary order hides both.
                if (order != null && order.isPreorder() && !TextUtils.isEmpty(order.getSourceTime()) && order.getTimeZoneInfo() != null) {
                    priorTimeText.setText(DateConverter.formatPriorTime(order));
                    priorTimeText.setVisibility(VISIBLE);
                    priorTimeProgressBar.setVisibility(GONE);
                } else if (order != null && order.isPreorder()) {
                    priorTimeText.setText(null);
                    priorTimeText.setVisibility(GONE);
                    priorTimeProgressBar.setVisibility(VISIBLE);

                } else {
                    priorTimeText.setText(null);
                    priorTimeText.setVisibility(GONE);
                    priorTimeProgressBar.setVisibility(GONE);
                }

                if (listener != null) {
                    listener.onAutoSearchShown();
                }

                // The accepted banner and price come first, then the destination row is filled
                // from the draft rather than from the server order.
                showOrderAccepted();

                updateArrivalAddress();

                mAutoSearchView = true;
            }

        } else if (currentViewState.equals(SelectCrewState.AUTO_SEARCH_FOR_EXISTING_ORDER)) {
            checkingAvailabilityGroup.setVisibility(View.GONE);
            unavailableGroup.setVisibility(View.GONE);
            availableGroup.setVisibility(View.GONE);
            drivingGroup.setVisibility(View.GONE);
            mAutoSearchViewGroup.setVisibility(View.VISIBLE);
            clientComingButton.setVisibility(View.GONE);

            final AddressDraft departure = OrderRepository.getInstance().getDepartureAddress();
            if (departure != null) {
                departureAddressTitle.setText(departure.getTitle());
                departureAddressSubtitle.setText(departure.getAddress());
            }

            if (OrderRepository.getInstance().getOrderData() != null) {
                OrderRepository.getInstance().getOrderData().setAutoSearch(true);
                subscribeExistingOrderAuto();
            }

            Order order = OrderRepository.getInstance().getCurrentOrder();

            if (order != null && order.isPreorder() && !TextUtils.isEmpty(order.getSourceTime()) && order.getTimeZoneInfo() != null) {
                priorTimeText.setText(DateConverter.formatPriorTime(order));
                priorTimeText.setVisibility(VISIBLE);
                priorTimeProgressBar.setVisibility(GONE);
                // Here the destination row is updated from the server order, and only when the
                // pre-order time is fully known.
                updateOrderAddress();

            } else if (order != null && order.isPreorder()) {
                priorTimeText.setText(null);
                priorTimeText.setVisibility(GONE);
                priorTimeProgressBar.setVisibility(VISIBLE);

            } else {
                priorTimeText.setText(null);
                priorTimeText.setVisibility(GONE);
                priorTimeProgressBar.setVisibility(GONE);
            }

            if (listener != null) {
                listener.onAutoSearchShown();
            }

        } else if (currentViewState.equals(SelectCrewState.NEW)) {
            checkingAvailabilityGroup.setVisibility(View.GONE);
            unavailableGroup.setVisibility(View.GONE);
            availableGroup.setVisibility(View.GONE);
            drivingGroup.setVisibility(View.GONE);
            mAutoSearchViewGroup.setVisibility(View.VISIBLE);
            clientComingButton.setVisibility(View.GONE);

            arrivalNotified = false;

            // Returning to NEW from an assigned, awaiting or arrived state means the crew
            // declined. The user is told, and the view then goes back to the search layout below.
            if (previousViewState != null && (previousViewState.equals(
                    SelectCrewState.CREW_AVAILABLE_AND_ASSIGNED) || previousViewState.equals(
                    SelectCrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS) || previousViewState
                    .equals(SelectCrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS))) {
                showOrderDeclinedDialog();
            }

            // getOrderData is not null-checked here, so this branch relies on a draft being
            // present. A missing first address is turned into 0 coordinates, which later count as
            // unknown.
            AddressDraft addressDraft = OrderRepository.getInstance().getOrderData().getFirstAddress();
            float draftLatitude = addressDraft != null ? (float) addressDraft.getLatitude() : 0f;
            float draftLongitude = addressDraft != null ? (float) addressDraft.getLongitude() : 0f;

            Order order = OrderRepository.getInstance().getCurrentOrder();
            OrderAddress order_address = order != null ? order.getFirstAddress() : null;

            float orderLatitude = order_address != null ? (float) order_address.getLatitude() : 0f;
            float orderLongitude = order_address != null ? (float) order_address.getLongitude() : 0f;
            String orderAddressText = order_address != null ? order_address.getTitle() : "";

            // The draft's title and street are shown only when the draft has non-zero coordinates
            // equal, after narrowing to float, to the server order's first address. For example,
            // draft (55.75, 37.62) with the same order point shows the draft text and the draft
            // destination. If the order point differs, the order's own title is used, and an order
            // with no title but non-zero coordinates gets the coordinates-only placeholder.
            if (order_address != null && addressDraft != null && (draftLatitude != 0f
                    && draftLongitude != 0f) && orderLatitude == draftLatitude
                    && orderLongitude == draftLongitude) {
                departureAddressTitle.setText(addressDraft.getTitle());
                departureAddressSubtitle.setText(addressDraft.getAddress());
                updateArrivalAddress();
            } else {

                if (!TextUtils.isEmpty(orderAddressText)) {
                    departureAddressTitle.setText(orderAddressText);
                    updateOrderAddress();
                } else if (TextUtils.isEmpty(orderAddressText) && (orderLatitude != 0 && orderLongitude != 0)) {
                    departureAddressTitle.setText(R.string.address_view_only_coordinates);
                }
            }

            if (order != null && order.isPreorder() && !TextUtils.isEmpty(order.getSourceTime()) && order.getTimeZoneInfo() != null) {
                priorTimeText.setText(DateConverter.formatPriorTime(order));
                priorTimeText.setVisibility(VISIBLE);
                priorTimeProgressBar.setVisibility(GONE);

            } else if (order != null && order.isPreorder()) {
                priorTimeText.setText(null);
                priorTimeText.setVisibility(GONE);
                priorTimeProgressBar.setVisibility(VISIBLE);

            } else {
                priorTimeText.setText(null);
                priorTimeText.setVisibility(GONE);
                priorTimeProgressBar.setVisibility(GONE);
            }

            if (listener != null) {
                listener.onAutoSearchShown();
            }

            showOrderAccepted();

        } else if (currentViewState.equals(SelectCrewState.AUTO_SEARCH_CANCELED)) {
            final Disposable viewDisposable = OrderRepository.getInstance().cancelOrder()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(() -> showAutoSearchCanceledState(), error -> onAutoSearchCancelError(error));

            viewDisposables.add(viewDisposable);

        } else if (currentViewState.equals(SelectCrewState.CHECKING_CREW_AVAILABILITY)) {
            checkingAvailabilityGroup.setVisibility(View.VISIBLE);
            unavailableGroup.setVisibility(View.GONE);
            availableGroup.setVisibility(View.GONE);
            drivingGroup.setVisibility(View.GONE);
            mAutoSearchViewGroup.setVisibility(View.GONE);
            clientComingButton.setVisibility(View.GONE);

            if (OrderRepository.getInstance().getOrderData() != null) {
                OrderRepository.getInstance().getOrderData().setAutoSearch(false);
            }

            subscribeCrewRequest();

            // The return skips only the listener callback. The request above has already been
            // started.
            if (listener == null) {
                return;
            }

            listener.onCheckingCrewStarted();

        } else if (currentViewState.equals(SelectCrewState.CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER)) {
            checkingAvailabilityGroup.setVisibility(View.VISIBLE);
            unavailableGroup.setVisibility(View.GONE);
            availableGroup.setVisibility(View.GONE);
            drivingGroup.setVisibility(View.GONE);
            mAutoSearchViewGroup.setVisibility(View.GONE);
            clientComingButton.setVisibility(View.GONE);

            if (OrderRepository.getInstance().getOrderData() != null) {
                OrderRepository.getInstance().getOrderData().setAutoSearch(false);
            }

            subscribeExistingOrder();

            if (listener == null) {
                return;
            }

            listener.onCheckingCrewStarted();

        } else if (currentViewState.equals(SelectCrewState.CHECKING_CREW_AVAILABILITY_CANCELED)) {
            final Disposable viewDisposable = OrderRepository.getInstance().cancelOrder()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(() -> showCheckingCanceledState(),
                       error -> onCheckingCancelError(error));

            viewDisposables.add(viewDisposable);

        } else if (currentViewState.equals(SelectCrewState.CREW_UNAVAILABLE)) {
            if (!unavailableScheduled) {
                checkingAvailabilityGroup.setVisibility(View.GONE);
                unavailableGroup.setVisibility(View.VISIBLE);
                availableGroup.setVisibility(View.GONE);
                drivingGroup.setVisibility(View.GONE);
                mAutoSearchViewGroup.setVisibility(View.GONE);
                clientComingButton.setVisibility(View.GONE);

                arrivalNotified = false;

                // The listener hears about the unavailable crew 2000 ms after the layout switches.
                // This gives the user time to read the unavailable message first.
                postCrewUnavailableNotify(2000);

                unavailableScheduled = true;
            }

        } else if (currentViewState.equals(SelectCrewState.CREW_AVAILABLE)) {
            checkingAvailabilityGroup.setVisibility(View.VISIBLE);
            unavailableGroup.setVisibility(View.GONE);
            availableGroup.setVisibility(View.GONE);
            drivingGroup.setVisibility(View.GONE);
            mAutoSearchViewGroup.setVisibility(View.GONE);
            checkingAvailabilityText.setText(R.string.available_crews_status_checking_availability);
            clientComingButton.setVisibility(View.GONE);

            assignedStateSet = false;

            loadViewState();

            if (listener != null) {
                listener.onCrewAvailable();
            }

        } else if (currentViewState.equals(SelectCrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS)) {
            // Compares with the previous state, so onAwaitingDeparture fires on entry and not on
            // later emissions of the same status. previousViewState is dereferenced without a null
            // check here, so this state is expected to be entered from another one.
            if (!previousViewState.equals(currentViewState)) {
                if (listener != null) {
                    listener.onAwaitingDeparture();
                }
            }

            checkingAvailabilityGroup.setVisibility(View.GONE);
            unavailableGroup.setVisibility(View.GONE);
            availableGroup.setVisibility(View.GONE);
            drivingGroup.setVisibility(View.VISIBLE);
            mAutoSearchViewGroup.setVisibility(View.GONE);
            clientComingButton.setVisibility(View.GONE);

            onTheWayLabel.setVisibility(View.GONE);
            timeToArriveLabel.setVisibility(View.VISIBLE);
            timeToArriveText.setVisibility(View.VISIBLE);
            drivingCancelButton.setVisibility(View.VISIBLE);

            // onAwaitingCrewUpdated below fires on every pass, while onCrewAssigned fires only
            // once thanks to arrivalNotified.
            if (listener != null && !arrivalNotified) {
                arrivalNotified = true;

                listener.onCrewAssigned();
            }

            if (listener != null) {
                listener.onAwaitingCrewUpdated();
            }

            Order order = OrderRepository.getInstance().getCurrentOrder();

            if (order != null && order.getArrivalText() != null && getContext() != null) {
                timeToArriveText.setText(order.getArrivalText());
            }

            // On the first pass for a live order (one not opened from history), the view jumps to
            // CREW_AVAILABLE_AND_ASSIGNED and refreshes recursively. That branch posts a return to
            // AWAITING after 1500 ms. On that return previousViewState is
            // CREW_AVAILABLE_AND_ASSIGNED, so onAwaitingDeparture fires again, while
            // assignedStateSet now blocks a second detour.
            if (!assignedStateSet && !OrderRepository.getInstance().isFromHistory()) {
                assignedStateSet = true;
                setCurrentViewState(SelectCrewState.CREW_AVAILABLE_AND_ASSIGNED);
                updateViewState();
            }

        } else if (currentViewState.equals(SelectCrewState.CREW_AVAILABLE_AND_ASSIGNED)) {
            checkingAvailabilityGroup.setVisibility(View.GONE);
            unavailableGroup.setVisibility(View.GONE);
            availableGroup.setVisibility(View.VISIBLE);
            drivingGroup.setVisibility(View.GONE);
            mAutoSearchViewGroup.setVisibility(View.GONE);
            clientComingButton.setVisibility(View.GONE);

            // The available group (the completion icon) stays up for 1500 ms before the view goes
            // back to awaiting arrival. The Handler post is not held in any disposable.
            postStateChange(1500, SelectCrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS);

        } else if (currentViewState.equals(SelectCrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS)) {
            checkingAvailabilityGroup.setVisibility(View.GONE);
            unavailableGroup.setVisibility(View.GONE);
            availableGroup.setVisibility(View.GONE);
            drivingGroup.setVisibility(View.VISIBLE);
            mAutoSearchViewGroup.setVisibility(View.GONE);
            // The client-coming button fades in only if the user has not already marked this
            // order. After a successful mark it stays hidden on later refreshes.
            showClientComingButton();

            onTheWayLabel.setVisibility(View.VISIBLE);
            timeToArriveLabel.setVisibility(View.GONE);
            timeToArriveText.setVisibility(View.GONE);
            drivingCancelButton.setVisibility(View.VISIBLE);

            onTheWayLabel.setText(R.string.available_crews_status_crew_arrived_to_departure_address);
            if (listener != null) {
                listener.onCrewArrived();
            }

        } else if (currentViewState.equals(SelectCrewState.CREW_IS_ON_THE_WAY)) {
            checkingAvailabilityGroup.setVisibility(View.GONE);
            unavailableGroup.setVisibility(View.GONE);
            availableGroup.setVisibility(View.GONE);
            drivingGroup.setVisibility(View.VISIBLE);
            mAutoSearchViewGroup.setVisibility(View.GONE);
            clientComingButton.setVisibility(View.GONE);

            onTheWayLabel.setVisibility(View.VISIBLE);
            timeToArriveLabel.setVisibility(View.GONE);
            timeToArriveText.setVisibility(View.GONE);
            drivingCancelButton.setVisibility(View.GONE);

            if (listener != null) {
                listener.onCrewOnTheWay();
            }

            onTheWayLabel.setText(R.string.available_crews_status_on_the_way);

            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.close();
            }

            // This covers an order first seen while already under way, for example after a
            // restore, so onCrewAssigned is still reported exactly once.
            if (listener != null && !arrivalNotified) {
                arrivalNotified = true;

                listener.onCrewAssigned();
            }

        } else if (currentViewState.equals(SelectCrewState.ORDER_CALCULATION_COMPLETED)) {
            checkingAvailabilityGroup.setVisibility(View.GONE);
            unavailableGroup.setVisibility(View.GONE);
            availableGroup.setVisibility(View.GONE);
            drivingGroup.setVisibility(View.VISIBLE);
            mAutoSearchViewGroup.setVisibility(View.GONE);
            clientComingButton.setVisibility(View.GONE);

            disposeStateSubscription();
            unsetIAmComing();
            disposeDialogs();

            if (listener != null) {
                listener.onOrderCalculated();
            }
        } else if (currentViewState.equals(SelectCrewState.PAY_TYPE_DEFINED)) {
            checkingAvailabilityGroup.setVisibility(View.GONE);
            unavailableGroup.setVisibility(View.GONE);
            availableGroup.setVisibility(View.GONE);
            drivingGroup.setVisibility(View.VISIBLE);
            mAutoSearchViewGroup.setVisibility(View.GONE);
            clientComingButton.setVisibility(View.GONE);

            disposeStateSubscription();

            if (listener != null) {
                listener.onPayTypeDefined();
            }

            disposeDialogs();
        } else if (currentViewState.equals(SelectCrewState.TRIP_COMPLETED)) {
            checkingAvailabilityGroup.setVisibility(View.GONE);
            unavailableGroup.setVisibility(View.GONE);
            availableGroup.setVisibility(View.GONE);
            drivingGroup.setVisibility(View.VISIBLE);
            mAutoSearchViewGroup.setVisibility(View.GONE);
            clientComingButton.setVisibility(View.GONE);

            disposeStateSubscription();

            if (listener != null) {
                listener.onTripCompleted();
            }

        } else if (currentViewState.equals(SelectCrewState.ORDER_ABORTED)) {
            checkingAvailabilityGroup.setVisibility(View.GONE);
            unavailableGroup.setVisibility(View.GONE);
            availableGroup.setVisibility(View.GONE);
            drivingGroup.setVisibility(View.GONE);
            mAutoSearchViewGroup.setVisibility(View.GONE);
            clientComingButton.setVisibility(View.GONE);

            showOrderCancelledWarning();
            Analytics.getInstance().trackOrderAborted();

            disposeStateSubscription();
            unsetIAmComing();
            disposeDialogs();

        } else if (!currentViewState.equals(SelectCrewState.ORDER_CANCELED)) {
            if (currentViewState.equals(SelectCrewState.RESTORE_EXISTING_ORDER)) {
                checkingAvailabilityGroup.setVisibility(View.VISIBLE);
                unavailableGroup.setVisibility(View.GONE);
                availableGroup.setVisibility(View.GONE);
                drivingGroup.setVisibility(View.GONE);
                mAutoSearchViewGroup.setVisibility(View.GONE);
                checkingAvailabilityText.setText(R.string.available_crews_status_restoring_order_state);
                clientComingButton.setVisibility(View.GONE);

                // Restores the client-coming mark from the repository's tracked ids before the
                // stream starts. A restored arrived state then keeps the button hidden if the user
                // already pressed it.
                iAmComing = getIAmComingStatus();

                loadViewState();

                if (listener != null) {
                    listener.onRestoreOrder();
                }

            } else if (currentViewState.equals(SelectCrewState.IN_QUEUE)) {
                checkingAvailabilityGroup.setVisibility(View.GONE);
                unavailableGroup.setVisibility(View.GONE);
                availableGroup.setVisibility(View.GONE);
                drivingGroup.setVisibility(View.VISIBLE);
                mAutoSearchViewGroup.setVisibility(View.GONE);
                clientComingButton.setVisibility(View.GONE);

                onTheWayLabel.setVisibility(View.VISIBLE);
                timeToArriveLabel.setVisibility(View.GONE);
                timeToArriveText.setVisibility(View.GONE);
                drivingCancelButton.setVisibility(View.VISIBLE);

                onTheWayLabel.setText(R.string.order_in_queue);
                if (listener != null) {
                    listener.onCrewArrived();
                }

                Order order = OrderRepository.getInstance().getCurrentOrder();
                if (order != null && order.getArrivalText() != null) {
                    order.getArrivalText();
                }
            }
        } else {
            final Disposable viewDisposable = OrderRepository.getInstance().cancelOrder()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(() -> showOrderCancelingState(), error -> onOrderCancelError(error));

            viewDisposables.add(viewDisposable);
        }
    }

    /**
     * Success path of the auto-search cancel. The throws clause lets it be called from an RxJava
     * Action lambda. The search group stays visible while the stream stops and the listener takes
     * over.
     */
    private void showAutoSearchCanceledState() throws Exception {
        checkingAvailabilityGroup.setVisibility(View.GONE);
        unavailableGroup.setVisibility(View.GONE);
        availableGroup.setVisibility(View.GONE);
        drivingGroup.setVisibility(View.GONE);
        mAutoSearchViewGroup.setVisibility(View.VISIBLE);
        clientComingButton.setVisibility(View.GONE);

        disposeStateSubscription();

        if (listener != null) {
            listener.onAutoSearchCanceled();
        }
    }

    /**
     * Success path of the availability-check cancel. The checking group stays visible while the
     * stream stops and the listener is told.
     */
    private void showCheckingCanceledState() throws Exception {
        checkingAvailabilityGroup.setVisibility(View.VISIBLE);
        unavailableGroup.setVisibility(View.GONE);
        availableGroup.setVisibility(View.GONE);
        drivingGroup.setVisibility(View.GONE);
        mAutoSearchViewGroup.setVisibility(GONE);
        clientComingButton.setVisibility(GONE);

        disposeStateSubscription();

        if (listener != null) {
            listener.onCheckingCanceled();
        }
    }

    /**
     * Success path of the order cancel. It drops the client-coming mark and the state stream
     * before notifying the listener, so no later emission can redraw the order.
     */
    private void showOrderCancelingState() throws Exception {
        checkingAvailabilityGroup.setVisibility(View.GONE);
        unavailableGroup.setVisibility(View.GONE);
        availableGroup.setVisibility(View.GONE);
        drivingGroup.setVisibility(View.VISIBLE);
        mAutoSearchViewGroup.setVisibility(View.GONE);
        clientComingButton.setVisibility(View.GONE);

        unsetIAmComing();

        disposeStateSubscription();

        if (listener != null) {
            listener.onOrderCancelCompleted();
        }
    }

    /**
     * Used by the confirmation dialog of showCrewStatusDialog once the user confirms the requested
     * state.
     */
    private void setViewStateAndRefresh(SelectCrewState viewState) {
        setCurrentViewState(viewState);
        updateViewState();
    }

    /**
     * Builds the pre-order banner by formatting the current order's numeric id into the
     * pre_order_accepted_mess resource. It returns an empty string when no order is loaded.
     */
    private String getCostTitleText() {
        Order order = OrderRepository.getInstance().getCurrentOrder();
        if (order == null) {
            return "";
        }

        long orderNumber = order.getId();

        return String.format(getContext().getString(R.string.pre_order_accepted_mess), orderNumber);
    }

    /**
     * Filter step of the loadViewState stream. Only orders without time zone info go on to the
     * time-zone fetch.
     */
    private static boolean isTimeZoneMissing(Order order) throws Exception {
        return order.getTimeZoneInfo() == null;
    }

    /**
     * The order argument only matches the flatMapSingle signature. The fetch itself is a
     * no-argument TimeZoneManager call.
     */
    private static io.reactivex.SingleSource<TimeZoneInfo> getTimeZoneSingle(Order order) throws Exception {
        return TimeZoneManager.getInstance().fetchTimeZone();
    }

    /**
     * Only records the transition. Callers must call updateViewState afterwards. Clearing the two
     * guards lets a state that is set again, for example AUTO_SEARCH after AUTO_SEARCH, run its
     * one-time setup again.
     */
    public void setCurrentViewState(SelectCrewState viewState) {
        previousViewState = currentViewState;
        currentViewState = viewState;
        mAutoSearchView = false;
        unavailableScheduled = false;
    }

    @Override
    public void onCardAuthCanceled() {

    }

    /**
     * Stops only the state stream. A disposed stateDisposable lets the next loadViewState start a
     * new one.
     */
    private void disposeStateSubscription() {
        if (stateDisposable != null && !stateDisposable.isDisposed()) {
            stateDisposable.dispose();
        }
    }

    /**
     * Closes both payment dialogs and ends the payment subscriptions. After this, the
     * subscriptions container is permanently disposed.
     */
    private void disposeDialogs() {
        dismissWaitDialog();
        dismissPaymentDialog();

        if (subscriptions != null && !subscriptions.isDisposed()) {
            subscriptions.dispose();
        }
    }

    /**
     * A failed auto-search cancel leaves the state as it was. The user is told the order cannot be
     * cancelled, and the error is logged.
     */
    private void onAutoSearchCancelError(final Throwable error) throws Exception {
        showUnableToCancelDialog();

        ErrorLogger.getInstance().log(error);
    }

    /**
     * Failure of the availability-check order request. The listener is told the create step ended
     * so it can drop its progress, and the view keeps its checking layout.
     */
    private void onCreateOrderError(Throwable error) throws Exception {
        listener.onCreateOrderFinished();

        ErrorLogger.getInstance().log(error);
    }

    /**
     * Failure of the auto-search order request. It is handled the same way as onCreateOrderError.
     */
    private void onSubscribeError(Throwable error) throws Exception {
        listener.onCreateOrderFinished();
        ErrorLogger.getInstance().log(error);
    }

    /**
     * Result of the existing-order availability flag. null shows the create-order error, true
     * moves to CREW_AVAILABLE (which starts the state stream), and false moves to CREW_UNAVAILABLE
     * (which schedules the retry callback).
     */
    private void onCrewAvailabilityChanged(Boolean available) throws Exception {
        // Releases the hold set by subscribeExistingOrder whatever the outcome, before the refresh
        // below, which the hold would skip.
        suppressUpdates = false;

        if (available == null) {
            showCreateOrderError();

        } else {
            setCurrentViewState(available ? SelectCrewState.CREW_AVAILABLE
                    : SelectCrewState.CREW_UNAVAILABLE);

            updateViewState();
        }
    }

    /**
     * Auto-search variant of the availability flag. It never changes the state: false and null
     * both show the create-order error, and true only starts the state stream.
     */
    private void onCrewAvailabilityResult(Boolean available) throws Exception {
        if (available == null || !available) {
            showCreateOrderError();

        } else {
            loadViewState();
        }
    }

    /**
     * Maps each emitted order status string onto a view state and redraws. Unknown or null
     * statuses are ignored. Non-terminal statuses re-enter their state on every emission. For
     * example, a repeated "crew_assigned" reruns the AWAITING branch only to refresh the arrival
     * text, because previousViewState and assignedStateSet now block the one-shot steps.
     */
    private void onOrderUpdated(final Order order) throws Exception {
        if (order != null && order.getState() != null) {
            ErrorLogger.getInstance().logState(getClass(), getCurrentViewState().name());

            SelectCrewState newViewState;

            switch (order.getState()) {
                case "new":
                    newViewState = SelectCrewState.NEW;
                    break;
                case "in_queue":
                    newViewState = SelectCrewState.IN_QUEUE;
                    break;
                case "waiting_confirm":
                    newViewState = SelectCrewState.CREW_AVAILABLE;
                    break;
                case "crew_assigned":
                    newViewState = SelectCrewState.AWAITING_FOR_ARRIVING_TO_DEPARTURE_ADDRESS;
                    break;
                case "crew_at_place":
                    newViewState = SelectCrewState.CREW_ARRIVED_TO_DEPARTURE_ADDRESS;
                    break;
                case "client_inside":
                    newViewState = SelectCrewState.CREW_IS_ON_THE_WAY;
                    break;
                // Terminal and payment statuses return early when already shown, so repeated
                // emissions do not repeat teardown, dialogs or analytics.
                case "calc_completed":
                    if (!currentViewState.equals(SelectCrewState.ORDER_CALCULATION_COMPLETED)) {
                        newViewState = SelectCrewState.ORDER_CALCULATION_COMPLETED;
                    } else {
                        return;
                    }
                    break;
                case "pay_type_defined":
                    if (!currentViewState.equals(SelectCrewState.PAY_TYPE_DEFINED)) {
                        newViewState = SelectCrewState.PAY_TYPE_DEFINED;
                    } else {
                        return;
                    }
                    break;
                case "finished":
                    if (!currentViewState.equals(SelectCrewState.TRIP_COMPLETED)) {
                        newViewState = SelectCrewState.TRIP_COMPLETED;
                    } else {
                        return;
                    }
                    break;
                case "aborted":
                    if (!currentViewState.equals(SelectCrewState.ORDER_ABORTED)) {
                        newViewState = SelectCrewState.ORDER_ABORTED;
                    } else {
                        return;
                    }
                    break;
                // A refusal goes through CREW_UNAVAILABLE, so the listener gets onCrewUnavailable
                // after the usual 2000 ms delay.
                case "driver_refused":
                    newViewState = SelectCrewState.CREW_UNAVAILABLE;
                    break;
                default:
                    return;
            }

            setCurrentViewState(newViewState);
            updateViewState();
        }
    }

    /**
     * Result of the availability-check order request. The listener is told the create step ended
     * before anything else.
     */
    private void onOrderStateChanged(OrderResponse response) throws Exception {
        listener.onCreateOrderFinished();

        SelectCrewState nextState;
        if (response.isSuccess()) {
            nextState = SelectCrewState.CREW_AVAILABLE;

        } else if (response.isCodeOneZeroSix() || response.isCodeEight()) {
            // Either of these two codes means no crew. Code one-one-two instead shows the data
            // error, whose confirmation reports onCreateOrderErrorConfirmed. Any other failure
            // gets the generic error dialog.
            nextState = SelectCrewState.CREW_UNAVAILABLE;
        } else if (response.isCodeOneOneTwo()) {
            showCreateOrderDataError();
            return;
        } else {
            showCreateOrderError();
            return;
        }

        setCurrentViewState(nextState);
        updateViewState();
    }

    /**
     * Auto-search variant: success starts the state stream without changing the state.
     * isCodeOneZeroSix, or any code other than isCodeOneOneTwo (isCodeEight included), shows the
     * generic error. Only isCodeOneOneTwo alone reaches the data-error dialog.
     */
    private void onOrderStateResult(OrderResponse response) throws Exception {
        listener.onCreateOrderFinished();

        if (response.isSuccess()) {
            loadViewState();
        } else if (response.isCodeOneZeroSix() || !response.isCodeOneOneTwo()) {
            showCreateOrderError();

        } else {
            showCreateOrderDataError();
        }
    }

    /**
     * Every dialog helper casts the context to DialogActivity, so the view must be hosted by one.
     * Pressing OK here reports onCreateOrderErrorConfirmed.
     */
    private void showCreateOrderError() {
        InfoDialog infoDialog = new InfoDialog();
        infoDialog.setTitle(getContext().getString(R.string.available_crews_status_create_order_error_title));
        infoDialog.setMessage(getContext().getString(R.string.available_crews_status_create_order_error_message));
        infoDialog.setButtonText(getContext().getString(R.string.app_ok));
        infoDialog.setOnOkListener(() -> notifyCreateOrderError());

        infoDialog.show(((DialogActivity) getContext()).getDialogFragmentManager(), null, (DialogActivity) getContext());
    }

    private void showCreateOrderDataError() {
        InfoDialog infoDialog = new InfoDialog();
        infoDialog.setTitle(getContext().getString(R.string.available_crews_status_create_order_error_title));
        infoDialog.setMessage(getContext().getString(R.string.available_crews_status_create_order_data_error_message));
        infoDialog.setButtonText(getContext().getString(R.string.app_ok));
        infoDialog.setOnOkListener(() -> notifyAddressError());

        infoDialog.show(((DialogActivity) getContext()).getDialogFragmentManager(), null, (DialogActivity) getContext());
    }


    private void showUnableToCancelDialog() {
        InfoDialog infoDialog = new InfoDialog();
        infoDialog.setTitle(getContext().getString(R.string.dialog_about_unable_to_cancel_order_title));
        infoDialog.setMessage(getContext().getString(R.string.dialog_about_unable_to_cancel_order_msg));
        infoDialog.setButtonText(getContext().getString(R.string.app_ok));

        infoDialog.show(((DialogActivity) getContext()).getDialogFragmentManager(), null, (DialogActivity) getContext());
    }


    /**
     * The server's cancel comment is preferred. The default warning text is used when there is no
     * order or the comment is empty.
     */
    private void showOrderCancelledWarning() {
        InfoDialog infoDialog = new InfoDialog();
        infoDialog.setTitle(getContext().getString(R.string.finish_order_cancelled_warning_title));
        Order order = OrderRepository.getInstance().getCurrentOrder();

        String message_text = order != null ? order.getCancelComment() : "";
        if (TextUtils.isEmpty(message_text)) {
            message_text = getContext().getString(R.string.finish_order_cancelled_warning_msg);
        }
        infoDialog.setMessage(message_text);
        infoDialog.setButtonText(getContext().getString(R.string.app_ok));
        infoDialog.setOnOkListener(() -> notifyOrderCancelConfirmed());

        infoDialog.show(((DialogActivity) getContext()).getDialogFragmentManager(), null, (DialogActivity) getContext());
    }


    /**
     * An informational dialog only, with no OK listener. The NEW branch carries on with its layout
     * regardless.
     */
    private void showOrderDeclinedDialog() {
        InfoDialog infoDialog = new InfoDialog();
        infoDialog.setTitle(getContext().getString(R.string.dialog_alert_title));
        infoDialog.setMessage(getContext().getString(R.string.order_state_crew_declined));
        infoDialog.setButtonText(getContext().getString(R.string.app_ok));

        infoDialog.show(((DialogActivity) getContext()).getDialogFragmentManager(), null, (DialogActivity) getContext());
    }

    private void notifyOrderCancelConfirmed() {
        if (listener != null) {
            listener.onOrderAbortedConfirmed();
        }
    }

    private void notifyAddressError() {
        if (listener != null) {
            listener.onCreateOrderErrorConfirmed();
        }
    }

    private void notifyCreateOrderError() {
        if (listener != null) {
            listener.onCreateOrderErrorConfirmed();
        }
    }

    private void notifyCrewUnavailableRetry() {
        if (listener != null) {
            listener.onCrewUnavailable();
        }
    }

    /**
     * new Handler() binds to the looper of the calling thread, the main thread for
     * updateViewState. When the delay ends, the given state is set and drawn.
     */
    private void postStateChange(int delay, SelectCrewState newState) {
        new Handler().postDelayed(() -> refreshForState(newState), delay);
    }

    /**
     * Delays the onCrewUnavailable callback. It is posted once per entry into CREW_UNAVAILABLE
     * because of unavailableScheduled.
     */
    private void postCrewUnavailableNotify(int delay) {
        new Handler().postDelayed(() -> notifyCrewUnavailableRetry(), delay);
    }

    private void onCheckingCancelError(final Throwable error) throws Exception {
        showUnableToCancelDialog();

        ErrorLogger.getInstance().log(error);
    }

    private static void logPaymentSyncError(final Throwable error) throws Exception {
        ErrorLogger.getInstance().log(error);
    }

    private static void logAvailabilityError(final Throwable error) throws Exception {
        ErrorLogger.getInstance().log(error);
    }

    private static void logClientComingError(Throwable error) throws Exception {
        ErrorLogger.getInstance().log(error);
    }

    /**
     * Target of the delayed state change posted by postStateChange.
     */
    private void refreshForState(SelectCrewState stateTo) {
        setCurrentViewState(stateTo);
        updateViewState();
    }

    /**
     * Inflates the layout into this view (attachToRoot true) and resolves every child once. The
     * button helpers read the repository, so the order or draft must exist when the view is
     * constructed.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_select_crew_status_view, this, true);

        checkingAvailabilityGroup = findViewById(R.id.checking_availability_view_group);
        checkingAvailabilityText = findViewById(R.id.checking_availability_text_view);

        unavailableGroup = findViewById(R.id.unavailable_status_view_group);
        availableGroup = findViewById(R.id.available_status_view_group);

        ImageView availableIcon = findViewById(R.id.available_status_view_group_img);
        availableIcon.setImageDrawable(DrawableLoader.getDrawable(R.drawable.icon_completion));

        drivingGroup = findViewById(R.id.driving_status_view_group);
        timeToArriveLabel = findViewById(R.id.driving_status_time_to_arrive_label_text_view);
        timeToArriveText = findViewById(R.id.driving_status_time_to_arrive_text_view);
        onTheWayLabel = findViewById(R.id.driving_status_on_the_way_label_text_view);

        unavailableText = findViewById(R.id.unavailable_status_text_view);

        mAutoSearchViewGroup = findViewById(R.id.auto_search_view_group);
        departureAddressTitle = findViewById(R.id.auto_search_departure_address_title);
        departureAddressSubtitle = findViewById(R.id.auto_search_departure_address_subtitle);
        priorTimeText = findViewById(R.id.auto_search_optional_prior_time);
        priorTimeProgressBar = findViewById(R.id.prior_time_update_in_progress);

        arrivalAddressTitle = findViewById(R.id.auto_search_arrival_address_title);
        arrivalAddressSubtitle = findViewById(R.id.auto_search_arrival_address_subtitle);
        arrivalInfoLayout = findViewById(R.id.arrival_info_layout);

        // Button order matters only in that each helper finds its own child. The acceleration and
        // orders buttons decide their visibility here, once, from the order state at that moment.
        initDrivingCancelButton();
        initCheckingCancelButton();
        initAutoSearchCancelButton();
        initClientComingButton();
        initAutoSearchOrdersButton();
        initAccelerationButton();
    }

    private void initAutoSearchCancelButton() {
        autoSearchCancelButton = findViewById(R.id.auto_search_cancel_button);
        autoSearchCancelButton.setTextSize(R.dimen.primary_text_size);
        autoSearchCancelButton.setTextColor(R.color.primary_text_color);
        autoSearchCancelButton
                .setBackgroundColor(
                        ResourcesCompat.getColor(getResources(), android.R.color.white, getContext().getTheme()));

        autoSearchCancelButton.setClickListener(v -> onAutoSearchCancelClicked(v));
    }

    private void initClientComingButton() {
        clientComingButton = findViewById(R.id.client_is_coming_button);
        clientComingButton.setTextSize(R.dimen.primary_text_size);
        clientComingButton.setText(R.string.select_crew_status_view_client_is_coming);
        clientComingButton
                .setBackgroundColor(
                        ResourcesCompat.getColor(getResources(), android.R.color.white, getContext().getTheme()));
        clientComingButton.setTextColor(R.color.primary_text_color);

        clientComingButton.setOnClickListener(v -> onClientComingClicked(v));
    }

    private void initAccelerationButton() {
        accelerationButton = findViewById(R.id.acceleration_button);
        accelerationButton.setTextSize(R.dimen.primary_text_size);
        accelerationButton.setBackgroundColor(
                ResourcesCompat.getColor(getResources(), android.R.color.white, getContext().getTheme()));
        accelerationButton.setTextColor(R.color.primary_text_color);

        accelerationButton.setOnClickListener(v -> onAccelerationClicked(v));

        final Order order = OrderRepository.getInstance().getCurrentOrder();
        final OrderDraft orderDraft = OrderRepository.getInstance().getOrderData();

        // The current order decides whether this is a pre-order. Without one, the draft decides,
        // and getOrderData is then dereferenced unchecked.
        final boolean isPreOrder = order != null ? order.isPreorder() : orderDraft.isPreorder();

        // Acceleration is offered only when the repository enables it and the order is not a
        // pre-order. Nothing later in the class changes this visibility.
        final boolean enabled = AccelerationRepository.getInstance().isEnabled() && !isPreOrder;
        accelerationButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    private void initCheckingCancelButton() {
        checkingCancelButton = findViewById(R.id.checking_availability_cancel_button);
        checkingCancelButton.setTextSize(R.dimen.primary_text_size);
        checkingCancelButton.setTextColor(R.color.primary_text_color);
        checkingCancelButton
                .setBackgroundColor(
                        ResourcesCompat.getColor(getResources(), android.R.color.white, getContext().getTheme()));

        checkingCancelButton.setClickListener(v -> onCheckingCancelClicked(v));
    }

    private void initAutoSearchOrdersButton() {
        autoSearchOrdersButton = findViewById(R.id.auto_search_orders_button);
        autoSearchOrdersButton.setTextSize(R.dimen.primary_text_size);
        autoSearchOrdersButton.setTextColor(R.color.primary_text_color);
        autoSearchOrdersButton
                .setBackgroundColor(
                        ResourcesCompat.getColor(getResources(), android.R.color.white, getContext().getTheme()));

        autoSearchOrdersButton.setClickListener(v -> onAutoSearchOrdersClicked(v));

        final Order order = OrderRepository.getInstance().getCurrentOrder();
        final OrderDraft orderDraft = OrderRepository.getInstance().getOrderData();
        final boolean isPreOrder = order != null ? order.isPreorder() : orderDraft.isPreorder();

        // The orders shortcut appears only for pre-orders while the route is open, the opposite
        // pre-order rule to the acceleration button.
        final boolean enabled = OrderRepository.getInstance().isRouteOpen();
        autoSearchOrdersButton.setVisibility(enabled && isPreOrder ? VISIBLE : GONE);
    }

    private void initDrivingCancelButton() {
        drivingCancelButton = findViewById(R.id.driving_status_cancel_button);
        drivingCancelButton.setTextSize(R.dimen.primary_text_size);
        drivingCancelButton.setTextColor(R.color.primary_text_color);
        drivingCancelButton
                .setBackgroundColor(
                        ResourcesCompat.getColor(getResources(), android.R.color.white, getContext().getTheme()));

        drivingCancelButton.setClickListener(v -> onCancelOrderClicked(v));
    }

    /**
     * Cancel from the driving layout. It goes through the cancel-reason check before
     * ORDER_CANCELED is applied.
     */
    private void onCancelOrderClicked(View v) {
        showStateOrDialog(SelectCrewState.ORDER_CANCELED);
    }

    /// Отображение/обновление информации об адресе назначения на экране во время поиска экипажа
    private void updateOrderAddress() {

        // Server-order version of the destination row. With no order, or a last address that has
        // no title and a zero coordinate, the row is hidden. An address with coordinates but no
        // title only sets the placeholder title and leaves the row's visibility unchanged. A
        // titled address shows the title and clears the subtitle.
        Order order = OrderRepository.getInstance().getCurrentOrder();
        if (order == null) {
            arrivalInfoLayout.setVisibility(View.GONE);
            return;
        }

        OrderAddress address = order.getLastAddress();

        if (address == null || TextUtils.isEmpty(address.getTitle())) {

            if (address == null || address.getLatitude() == 0.0 || address.getLongitude() == 0.0) {
                arrivalInfoLayout.setVisibility(View.GONE);

            } else {
                arrivalAddressTitle.setText(R.string.address_view_only_coordinates);
            }

        } else {
            arrivalInfoLayout.setVisibility(View.VISIBLE);
            arrivalAddressTitle.setText(address.getTitle());
            arrivalAddressSubtitle.setText("");
        }
    }

    /// Отображение/обновление информации об адресе назначения на экране во время поиска экипажа
    private void updateArrivalAddress() {
        // Draft version of the destination row. A missing draft makes the row INVISIBLE, so it
        // keeps its space. Other cases follow the same rules as updateOrderAddress, except that
        // the subtitle shows the draft's street.
        final OrderDraft orderDraft = OrderRepository.getInstance().getOrderData();

        if (orderDraft == null) {
            arrivalInfoLayout.setVisibility(View.INVISIBLE);
            return;
        }

        final AddressDraft addressDraft = orderDraft.getLastAddress();

        if (addressDraft == null || TextUtils.isEmpty(addressDraft.getTitle())) {

            if (addressDraft == null || addressDraft.getLatitude() == 0.0 || addressDraft.getLongitude() == 0.0) {
                arrivalInfoLayout.setVisibility(View.GONE);

            } else {
                arrivalAddressTitle.setText(R.string.address_view_only_coordinates);
            }

        } else {
            arrivalInfoLayout.setVisibility(View.VISIBLE);
            arrivalAddressTitle.setText(addressDraft.getTitle());
            arrivalAddressSubtitle.setText(addressDraft.getAddress());
        }
    }

    /**
     * The listener handles the acceleration itself. Here the click is only reported and counted.
     */
    private void onAccelerationClicked(View v) {
        if (listener != null) {
            listener.onAccelerationRequested();
        }

        Analytics.getInstance().trackAccelerationClick();
    }

    private void onAutoSearchOrdersClicked(View v) {
        if (listener != null) {
            listener.onAutoSearchOrdersOpened();
        }

    }

    /**
     * Bound in initClientComingButton and used only until the first refresh rebinds the button to
     * onClientIsComingClicked.
     */
    private void onClientComingClicked(View v) {
        subscribeClientComing();
    }

    private void onClientIsComingClicked(View v) {
        subscribeClientComing();

        Analytics.getInstance().trackClientComingClick();
    }

    private void onCheckingCancelClicked(View v) {
        showStateOrDialog(SelectCrewState.CHECKING_CREW_AVAILABILITY_CANCELED);
    }

    private void onAutoSearchCancelClicked(View v) {
        showStateOrDialog(SelectCrewState.AUTO_SEARCH_CANCELED);
    }

    /**
     * Texts are set again on every refresh. The null checks allow for a refresh before the buttons
     * are bound.
     */
    private void applyButtonTexts() {
        if (checkingCancelButton != null) {
            checkingCancelButton.setText(R.string.available_crews_status_cancel_checking);
        }

        if (drivingCancelButton != null) {
            drivingCancelButton.setText(R.string.cancel_order);
        }

        if (autoSearchCancelButton != null) {
            autoSearchCancelButton.setText(R.string.cancel_order);
        }

        if (autoSearchOrdersButton != null) {
            autoSearchOrdersButton.setText(R.string.to_orders);
        }

        if (accelerationButton != null) {
            accelerationButton.setText(R.string.select_crew_status_view_client_acceleration);
        }
    }

    private void applyTitleTexts() {
        if (checkingAvailabilityText != null) {
            checkingAvailabilityText.setText(R.string.available_crews_status_checking_availability);
        }
        if (unavailableText != null) {
            unavailableText.setText(R.string.available_crews_status_unavailable_status);
        }
        if (timeToArriveLabel != null) {
            timeToArriveLabel.setText(R.string.available_crews_status_elapsed_time);
        }
    }

    /**
     * Only one payment dialog is shown at a time: the payment-type dialog is dismissed first. The
     * wait dialog cannot be dismissed by back press. It offers two ways out, changing the payment
     * (clearPaymentState) or cancelling the order.
     */
    private void showWaitDialog() {
        dismissPaymentDialog();

        waitDialog = new WaitDialog();

        waitDialog.setOnChangePaymentListener(() -> clearPaymentState());
        waitDialog.setOnCancelOrderListener(() -> onOrderCanceled());
        waitDialog.setCancelable(false);

        waitDialog.show(((DialogActivity) getContext()).getDialogFragmentManager(), null, (DialogActivity) getContext());
    }

    private void dismissWaitDialog() {
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
    }

    /**
     * Cancelling from the wait dialog applies ORDER_CANCELED only while the repository reports an
     * active status. Otherwise the click does nothing.
     */
    private void onOrderCanceled() {
        if (OrderRepository.getInstance().isActiveStatus()) {
            setCurrentViewState(SelectCrewState.ORDER_CANCELED);
            updateViewState();
        }
    }

    private void dismissPaymentDialog() {
        if (paymentTypeDialog != null && paymentTypeDialog.isShowing()) {
            paymentTypeDialog.dismiss();
        }
    }

    /**
     * The repository tracks marked orders by the decimal string of their id. A missing order or a
     * non-positive id counts as not marked.
     */
    private boolean getIAmComingStatus() {
        Order orderDraft = OrderRepository.getInstance().getCurrentOrder();

        if (orderDraft == null) {
            return false;
        }

        long orderId = orderDraft.getId();

        return orderId > 0 && OrderRepository.getInstance().isOrderTracked("" + orderId);
    }

    /**
     * Removes the order from the tracked set. iAmComing stays unchanged when there is no order or
     * the id is not positive.
     */
    private void unsetIAmComing() {
        Order orderDraft = OrderRepository.getInstance().getCurrentOrder();

        if (orderDraft == null) {
            return;
        }

        long orderId = orderDraft.getId();

        if (orderId > 0) {
            OrderRepository.getInstance().removeOrderId("" + orderId);

            iAmComing = false;
        }
    }

    private void setIAmComing() {
        Order orderDraft = OrderRepository.getInstance().getCurrentOrder();

        if (orderDraft == null) {
            return;
        }

        long orderId = orderDraft.getId();

        if (orderId > 0) {
            OrderRepository.getInstance().addOrderId("" + orderId);

            iAmComing = true;
        }
    }

    /**
     * A Fade transition on the parent animates the button appearing. The iAmComing check keeps it
     * hidden once the user has marked the order.
     */
    private void showClientComingButton() {
        if (!iAmComing) {
            TransitionManager.beginDelayedTransition(((ViewGroup) clientComingButton.getParent()), new Fade());
            clientComingButton.setVisibility(View.VISIBLE);
        }
    }

    private void hideClientComingButton() {
        TransitionManager.beginDelayedTransition(((ViewGroup) clientComingButton.getParent()),
                new Fade());
        clientComingButton.setVisibility(View.GONE);
    }

    /**
     * Both client-coming click handlers end here. Only when the repository's cancelOrderRequest
     * call completes is the button hidden and the order marked. Errors are only logged, so the
     * button stays for another try.
     */
    private void subscribeClientComing() {
        final Disposable viewDisposable = OrderRepository.getInstance().cancelOrderRequest()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(() -> onClientComingSet(),
                        error -> logClientComingError(error));
        viewDisposables.add(viewDisposable);
    }

    private void onClientComingSet() throws Exception {
        hideClientComingButton();

        setIAmComing();
    }

    /**
     * OK handler of the payment-type dialog. It runs only for card payments with a loaded order,
     * and its response may open a further authentication step in onPaymentAuthEvent.
     */
    private void confirmPaymentHold() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        OrderState orderState = paymentManager.getPaymentState();

        if (!orderState.isCardPayment()) {
            return;
        }

        final Order order = OrderRepository.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        final Disposable disposable = paymentManager.confirmHold(order)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((response) -> onPaymentAuthEvent(response),
                        (error) -> onPaymentError(error));

        subscriptions.add(disposable);
    }

    @Override
    public void onCardAmountEntered(String card) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderState orderState = paymentManager.getPaymentState();

        if (!orderState.isCardPayment()) {
            return;
        }

        if (card == null || TextUtils.isEmpty(card)) {
            return;
        }

        final Order order = OrderRepository.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        final String paymentId = paymentManager.getPaymentId(order.getId());
        if (paymentId == null || TextUtils.isEmpty(paymentId)) {
            return;
        }

        final Disposable disposable = paymentManager.confirmAmount(paymentId, card)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((response) -> ignorePaymentResponse(response),
                        (error) -> onPaymentError(error));
        subscriptions.add(disposable);
    }

    private void onOrderCancelError(Throwable error) throws Exception {
        showUnableToCancelDialog();
        ErrorLogger.getInstance().log(error);
    }

    /**
     * The availability flag failed. The hold on refreshes is released but no refresh is started,
     * so the checking layout stays until something else changes the state.
     */
    private void onAvailabilityCheckError(Throwable error) throws Exception {
        ErrorLogger.getInstance().log(error);
        suppressUpdates = false;
    }

    /**
     * The hold is raised before subscribing so that no refresh can slip in between. Each outcome
     * clears it again.
     */
    private void subscribeExistingOrder() {
        suppressUpdates = true;

        final Disposable viewDisposable = OrderRepository.getInstance().loadOrderSyncFlag()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((available) -> onCrewAvailabilityChanged(available),
                        (error) -> onAvailabilityCheckError(error));

        viewDisposables.add(viewDisposable);
    }

    /**
     * Auto-search counterpart. It does not raise suppressUpdates, and errors are only logged.
     */
    private void subscribeExistingOrderAuto() {
        final Disposable viewDisposable = OrderRepository.getInstance().loadOrderSyncFlag()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((available) -> onCrewAvailabilityResult(available),
                        (error) -> logAvailabilityError(error));
        viewDisposables.add(viewDisposable);
    }

    /**
     * Sends the draft for auto search. The listener is told first so it can show progress. The
     * response goes to onOrderStateResult, which never changes the state.
     */
    private void subscribeAutoSearch() {
        listener.onCreateOrderStarted();

        final Disposable viewDisposable = OrderRepository.getInstance().sendOrderRequest()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((response) -> onOrderStateResult(response),
                        (error) -> onSubscribeError(error));
        viewDisposables.add(viewDisposable);
    }

    /**
     * Sends the draft for a plain availability check. The response goes to onOrderStateChanged,
     * which picks CREW_AVAILABLE or CREW_UNAVAILABLE.
     */
    private void subscribeCrewRequest() {
        listener.onCreateOrderStarted();

        final Disposable viewDisposable = OrderRepository.getInstance().sendOrderRequest()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((response) -> onOrderStateChanged(response),
                        (error) -> onCreateOrderError(error));
        viewDisposables.add(viewDisposable);
    }

    /**
     * Reached from the wait dialog's change-payment action. It drops the card, restores the
     * default payment type and zeroes the hold, then pushes that state through
     * subscribePaymentClear.
     */
    private void clearPaymentState() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        paymentManager.getPaymentState().resetCard();
        paymentManager.getPaymentState().setPaymentType(paymentManager.getPaymentState().getDefaultPaymentType());
        paymentManager.getPaymentState().setHoldAmount(0.0);

        subscribePaymentClear();
    }

    /**
     * Syncs the reset payment state with false as the argument. Success needs no action, and
     * errors are only logged.
     */
    private void subscribePaymentClear() {
        final Disposable disposable = PaymentManager.getInstance()
                .syncPaymentState(false)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(() -> doNothing(), (error) -> logPaymentSyncError(error));

        subscriptions.add(disposable);
    }

    /**
     * No-op success handlers, so each subscribe call has an explicit success consumer next to its
     * error consumer.
     */
    private static void doNothing() throws Exception {
    }

    private static void ignorePaymentResponse(PaymentResponse ignored) throws Exception {
    }

    private static void ignoreTimeZone(TimeZoneInfo ignored) throws Exception {
    }

    /**
     * Any payment failure is logged and shown as a long toast. The stored payment for the order is
     * then cleared, using 0L as the id when no order is loaded.
     */
    private void onPaymentError(Throwable error) {
        ErrorLogger.getInstance().log(error);
        Toast.makeText(getContext(), R.string.activity_finish_order_payment_error,
                Toast.LENGTH_LONG)
                .show();

        final Order order = OrderRepository.getInstance().getCurrentOrder();
        PaymentManager.getInstance().clearPayment(order != null ? order.getId() : 0L);
    }

    /**
     * Handles the hold-confirmation response. Nothing happens unless the response is present,
     * names an auth type and requires auth, and the view sits in a DialogActivity.
     */
    private void onPaymentAuthEvent(PaymentResponse response) {
        if (response == null) {
            return;
        }

        final String type = response.getAuthType();
        if (type == null || TextUtils.isEmpty(type)) {
            return;
        }

        if (!response.isAuthRequired()) {
            return;
        }

        if (getContext() instanceof DialogActivity) {
            DialogActivity activity = (DialogActivity) getContext();

            // "amount" opens the non-cancellable card dialog with this view as its listener, so
            // the entered value comes back to onCardAmountEntered.
            if (type.equals("amount")) {
                CardAuthDialog cardAuthDialog = new CardAuthDialog();
                cardAuthDialog.setListener(this);
                cardAuthDialog.setCancelable(false);
                cardAuthDialog.show(activity.getDialogFragmentManager(), "CARD_AUTH_DIALOG_TAG", activity);

            } else if (type.equals("web_form")) {
                // "web_form" needs a form address. It is stored in PaymentManager before
                // PaymentAuthActivity starts so that activity can read it. Any other auth type is
                // ignored.
                final String form = response.getFormUrl();

                if (form == null || TextUtils.isEmpty(form)) {
                    return;
                }

                PaymentManager.getInstance().setPaymentForm(form);

                PaymentAuthActivity.start(activity);
            }
        }
    }

    /**
     * Closes the wait dialog first, then asks the user to confirm the hold. OK leads to
     * confirmPaymentHold. The dialog cannot be dismissed by back press.
     */
    private void showPaymentTypeDialog() {
        dismissWaitDialog();
        paymentTypeDialog = new MessageDialog();
        paymentTypeDialog.setTitle(R.string.select_crew_status_view_payment_type_changed_title);
        paymentTypeDialog.setMessage(R.string.select_crew_status_view_hold_confirm_wait);
        paymentTypeDialog.setButtonText(R.string.select_crew_status_view_hold_confirm_wait_ok_button);
        paymentTypeDialog.setOnOkListener(() -> confirmPaymentHold());

        paymentTypeDialog.setCancelable(false);

        paymentTypeDialog.show(((DialogActivity) getContext()).getDialogFragmentManager(), null, (DialogActivity) getContext());
    }

    /**
     * Nothing is shown without a loaded order that has a state. A required hold takes priority
     * over a changed payment type. Each dialog is skipped for finished or aborted orders and shown
     * at most once per view.
     */
    public void checkPaymentDialogs() {
        Order order = OrderRepository.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        if (order.getState() == null) {
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderState orderState = paymentManager.getPaymentState();

        if (orderState.isHoldRequired()) {
            if (!amountDialogShown && !order.isFinished() && !order.isAborted()) {
                amountDialogShown = true;
                showWaitDialog();
            }
        } else if (orderState.isPaymentTypeChanged()) {
            if (!paymentTypeDialogShown && !order.isFinished() && !order.isAborted()) {
                paymentTypeDialogShown = true;
                showPaymentTypeDialog();
            }
        }
    }

    /**
     * Confirmation step used when no cancel reasons are configured. Only a confirm applies the
     * state.
     */
    private void showCrewStatusDialog(SelectCrewState newState) {
        final ActionDialog actionDialog = new ActionDialog();
        actionDialog.setOnConfirmListener(() -> setViewStateAndRefresh(newState));
        actionDialog.show(((DialogActivity) getContext()).getDialogFragmentManager(), null,
                (DialogActivity) getContext());
    }

    /**
     * With cancel reasons available, the listener gets the requested state and handles it itself,
     * and this view's state does not change. Without them, a confirmation dialog guards the
     * switch.
     */
    private void showStateOrDialog(SelectCrewState newState) {
        if (CancelReasonsRepository.getInstance().hasCancelReasons()) {
            if (listener != null) {
                listener.onViewStateChanged(newState);
            }
        } else {
            showCrewStatusDialog(newState);
        }
    }

    /**
     * Fills the banner above the search layout. It does nothing without a current order, and the
     * banner and info layout are made visible each time it runs.
     */
    private void showOrderAccepted() {
        final Order order = OrderRepository.getInstance().getCurrentOrder();

        if (order == null) {
            return;
        }

        final OrderRepository orderRepository = OrderRepository.getInstance();

        final TextView orderAccepted = findViewById(R.id.order_accepted);
        orderAccepted.setVisibility(VISIBLE);

        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) orderAccepted
                .getLayoutParams();

        findViewById(R.id.order_info_layout).setVisibility(VISIBLE);
        final TextView costStatus = findViewById(R.id.preliminary_cost_final_status);
        final TextView costValue = findViewById(R.id.preliminary_cost_value_text_view);

        // With prices shown, the banner shrinks to its text, is start-aligned and has no vertical
        // margin, so the sign and amount fit beside it.
        if (OrderRepository.getInstance().isPriceVisible()) {
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            orderAccepted.setLayoutParams(params);
            orderAccepted.setGravity(Gravity.START);

            costValue.setVisibility(VISIBLE);
            costStatus.setVisibility(VISIBLE);
            // One of two markers is chosen by isOrderPaid, setting apart a paid final sum from a
            // preliminary estimate.
            costStatus.setText(orderRepository.isOrderPaid() ? "=" : "\u2248");
            costValue.setText(getCostSumText());

            applyMargins(params, 0);
        } else {
            costValue.setVisibility(GONE);
            costStatus.setVisibility(GONE);

            // Without prices, the banner spans the width and is centred. Ordinary orders get the
            // positive vertical margin, and pre-orders, whose banner carries the order number, get
            // none.
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;

            if (!order.isPreorder()) {
                applyMargins(params, (int) getResources()
                        .getDimension(R.dimen.select_crew_activity_positive_margin));
            } else {
                applyMargins(params, 0);
            }

            orderAccepted.setLayoutParams(params);
            orderAccepted.setGravity(Gravity.CENTER);
        }

        // Pre-orders show the message with their order number, and other orders the fixed accepted
        // text.
        if (order.isPreorder()) {
            orderAccepted.setText(getCostTitleText());
        } else {
            orderAccepted.setText(R.string.order_accepted_mess);
        }
    }

    /**
     * Only the top and bottom margins are set, and left and right are forced to 0.
     */
    private void applyMargins(RelativeLayout.LayoutParams params, int margin) {
        params.setMargins(0, margin, 0, margin);
    }

    /**
     * The account's cost format receives the currency symbol first and the cost second, so the
     * format string's placeholders must follow that order.
     */
    private String getCostSumText() {
        return String.format(AccountProvider.getInstance().getCostFormat(),
                PaymentManager.getInstance().getCurrencySymbol(), PaymentManager.getInstance().getPaymentState().getCost());
    }

    /**
     * Each emitted order is first turned into a view state by onOrderUpdated on the main thread.
     * onBackpressureLatest keeps only the newest order if the main thread falls behind. Orders
     * without a time zone then trigger a fetch on the io scheduler, whose result is discarded. Any
     * error is logged and ends the stream.
     */
    public void loadViewState() {
        if (stateDisposable == null || stateDisposable.isDisposed()) {

            // Для заказов без часового пояса он подгружается отдельно
            stateDisposable = OrderRepository.getInstance().loadCurrentOrder()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .onBackpressureLatest()
                    .doOnNext(order -> onOrderUpdated(order))
                    .filter(order -> isTimeZoneMissing(order))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.schedulers.Schedulers.io())
                    .flatMapSingle(order -> getTimeZoneSingle(order))
                    .subscribe(timeZone -> ignoreTimeZone(timeZone),
                            ErrorLogger.getInstance()::log);

            // Adding it here lets disposeSubscriptions stop the stream together with the other
            // view requests.
            viewDisposables.add(stateDisposable);

        }
    }

    /**
     * Clears the view requests and the state stream but keeps the container reusable. Payment
     * subscriptions and delayed Handler posts are not touched.
     */
    public void disposeSubscriptions() {
        if (viewDisposables != null) {
            viewDisposables.clear();
        }
    }

    public SelectCrewState getCurrentViewState() {
        return currentViewState;
    }

    public void setListener(CrewStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks to the host screen. They are invoked from updateViewState, from main-thread
     * observers and from dialog handlers, and several fire only once per transition because of the
     * view's guard flags.
     */
    public interface CrewStatusListener {

        void onCrewAvailable();

        void onCrewUnavailable();

        void onCrewAssigned();

        void onAwaitingCrewUpdated();

        void onCrewArrived();

        void onCrewOnTheWay();

        void onOrderCalculated();

        void onPayTypeDefined();

        void onTripCompleted();

        void onCreateOrderStarted();

        void onCreateOrderFinished();

        void onRestoreOrder();

        void onAutoSearchOrdersOpened();

        void onAccelerationRequested();

        void onAwaitingDeparture();

        void onOrderAbortedConfirmed();

        void onOrderCancelCompleted();

        void onCreateOrderErrorConfirmed();

        void onViewStateChanged(SelectCrewState state);

        void onAutoSearchShown();

        void onAutoSearchCanceled();

        void onCheckingCrewStarted();

        void onCheckingCanceled();
    }

}
