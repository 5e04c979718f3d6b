/*
 * Drives the end-of-trip screen. It watches the current order, picks one of three content views
 * (payment options, payment distribution or completion), and runs payment calls on PaymentManager.
 * An order stream from OrderRepository feeds handleOrderState and checkPaymentNeeded on the main
 * thread. When shouldShowPayment passes, the stream fetches a payment order on an I/O thread and
 * hands each PaymentResponse to handlePaymentResponse. User actions from the child views and
 * dialogs arrive through the listener callbacks and start further PaymentManager requests, all
 * added to one CompositeDisposable. Boolean flags shared by these paths keep dialogs and one-time
 * steps from repeating.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.Analytics;
import ru.zenrenix.taxophone.provider.clienttype.ClientTypeProvider;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order3.Order;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.payment.model.OrderState;
import ru.zenrenix.taxophone.provider.payment.model.PaymentResponse;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;
import ru.zenrenix.taxophone.provider.session.SyncManager;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.view.activities.base.SimpleConnectivityActivity;
import ru.zenrenix.taxophone.view.dialogs.CancelOrderDialog;
import ru.zenrenix.taxophone.view.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.view.dialogs.MessageDialog;
import ru.zenrenix.taxophone.view.dialogs.RateAppDialog;
import ru.zenrenix.taxophone.view.view.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.FinishOrderPaymentDistributionView;
import ru.zenrenix.taxophone.view.view.FinishOrderPaymentOptionsView;

public class FinishOrderActivity extends SimpleConnectivityActivity
        implements CardAuthDialog.Listener, RateAppDialog.Listener, FinishOrderCompletionView.Listener,
        FinishOrderPaymentDistributionView.Listener, FinishOrderPaymentOptionsView.Listener {

    /**
     * Static, so it is shared by all instances: start clears it, startFromNotification sets it,
     * and onCreate reads it to decide whether to call resumePaymentFlow. Each launch overwrites
     * the value left by the previous one.
     */
    private static boolean fromNotification = false;

    private boolean cancelNotificationShown;
    private boolean rateDialogShown;
    private boolean distributionShown;
    private boolean paymentFlowStarted;
    private boolean failureShown;
    /**
     * True from the moment startPayment creates a payment order until the next onResume clears it.
     * While it is true and the order state is active, shouldShowPayment lets the order stream
     * request a payment order.
     */
    private boolean paymentAwaitingResult;
    /**
     * Set by startPayment and cleared on success or error. While it is set, checkPaymentNeeded
     * leaves the progress dialog and the failure toast alone.
     */
    private boolean paymentInProgress;
    /**
     * Limits handleAuthRequest to one call per payment attempt; onPayClicked clears it before
     * calling startPayment.
     */
    private boolean tipApplied;

    /**
     * Holds the reference from the latest auth-required response, or the one already saved for the
     * current order; confirmPayment and payWithToken send it.
     */
    private String paymentReference;
    private Disposable paymentSubscription;
    private Disposable orderStateSubscription;

    private FinishOrderPaymentDistributionView distributionView;
    private FinishOrderPaymentOptionsView paymentOptionsView;
    private FinishOrderCompletionView completionView;

    private boolean failureDialogEnabled = true;

    private ProgressDialog progressDialog;
    private CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * Set by the first order emission, so loadAssignedOrder, showInitialView and checkOrderState
     * run only once; resumePaymentFlow also checks it.
     */
    private boolean orderStateHandled;

    private boolean referralPending;

    /**
     * Set when resumePaymentFlow has already chosen the initial view before the first emission, so
     * that handleOrderState does not choose it again.
     */
    private boolean paymentFlowResumed;

    public static void start(Context context) {
        fromNotification = false;
        context.startActivity(new Intent(context, FinishOrderActivity.class));
    }

    /**
     * Returns early while a previous stream is still live, so calls from both onCreate and
     * onConnectivityRestored leave a single order stream. A stream that ended with an error, or
     * was cleared by disposeAll, reports itself disposed and is created anew.
     */
    private void subscribeOrderState() {
        if (orderStateSubscription != null && !orderStateSubscription.isDisposed()) {
            return;
        }

        // The stream switches threads by stage: loading runs on I/O, order handling and view work
        // on the main thread, payForOrder on I/O, and the response returns to the main thread.
        // onBackpressureLatest keeps only the newest response if the handler falls behind. Any
        // error ends the stream until the next subscribe.
        orderStateSubscription = OrderRepository.getInstance()
                .loadCurrentOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(this::handleOrderState)
                .map(this::checkPaymentNeeded)
                .filter(this::shouldShowPayment)
                .observeOn(Schedulers.io())
                .flatMapSingle(FinishOrderActivity::fetchPaymentOrder)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(this::logConnectivityError)
                .onBackpressureLatest()
                .subscribe(this::handlePaymentResponse, this::logConnectivityError);

        subscriptions.add(orderStateSubscription);
    }

    /**
     * clear disposes every tracked subscription, including the order stream, but leaves the
     * composite usable, so later add calls still work.
     */
    private void disposeAll() {
        subscriptions.clear();
    }

    private void disposePayment() {
        if (paymentSubscription != null && !paymentSubscription.isDisposed()) {
            paymentSubscription.dispose();
        }
    }

    /**
     * Runs for every order emission; the block below runs only for the first one.
     */
    private Order handleOrderState(Order order) {
        if (!orderStateHandled) {
            orderStateHandled = true;
            loadAssignedOrder();

            if (!paymentFlowResumed) {
                showInitialView();
                checkOrderState();
            }
        }

        updateViews();

        // When a tip amount appears and the payment flow has not started, the dialog is shown
        // before paymentFlowStarted is set, because showPaymentChangedDialog returns early once
        // that flag is true. The view then switches to payment options, the saved payment for this
        // order is cleared, and the rest of this emission is skipped.
        OrderState state = PaymentManager.getInstance().getOrderState();
        if (state.hasTipAmount() && !paymentFlowStarted) {
            showPaymentChangedDialog();
            paymentFlowStarted = true;
            showPaymentOptions();
            clearSelectedPayment();
            return order;
        }

        if (order.isAborted() || order.isFinished()) {
            showCompletionView();
        }

        // Runs on every emission for a finished order, so the crew-type fetch and the referral
        // check in onReferralList can repeat; the fetched list itself is not used.
        if (order.isFinished()) {
            Disposable clientTypesLoadingSubscription = ClientTypeProvider.getInstance()
                    .fetchCrewTypes()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onReferralList, FinishOrderActivity::reportErrorSilently);
            subscriptions.add(clientTypesLoadingSubscription);
        }

        // cancelNotificationShown keeps this non-cancelable dialog to a single showing; confirming
        // it goes through onFinishOrder.
        if (order.isAborted() && !cancelNotificationShown) {
            cancelNotificationShown = true;
            CancelOrderDialog cancelOrderDialog = new CancelOrderDialog();
            String cancelMessage = order.getCancelComment();
            if (!TextUtils.isEmpty(cancelMessage)) {
                cancelOrderDialog.setNote(cancelMessage);
            }
            cancelOrderDialog.setOnConfirmed(this::onFinishOrder);
            cancelOrderDialog.setCancelable(false);
            cancelOrderDialog.show(getSupportFragmentManager(), "cancel_order_notification_dialog");
        }

        return order;
    }

    /**
     * A pending completion takes precedence over a pending distribution, and payment options are
     * the fallback.
     */
    private void showInitialView() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.isCompletionPending()) {
            showCompletionView();
        } else if (paymentManager.isDistributionPending()) {
            showDistributionView();
        } else {
            showPaymentOptions();
        }
    }

    private void showDistributionView() {
        distributionView = new FinishOrderPaymentDistributionView(this);
        distributionView.setListener(this);
        showInContainer(R.id.finish_order_content_container, distributionView);
    }

    private void showPaymentOptions() {
        paymentOptionsView = new FinishOrderPaymentOptionsView(this);
        paymentOptionsView.setListener(this);
        showInContainer(R.id.finish_order_content_container, paymentOptionsView);
    }

    /**
     * If the completion view is already laid out, only the rate dialog may be offered. Otherwise a
     * new view replaces the container content. Referral sharing takes priority over the rate
     * dialog, which onResume can then offer when the user returns.
     */
    private void showCompletionView() {
        if (completionView != null && ViewCompat.isLaidOut(completionView)) {
            if (!rateDialogShown && AppSettings.getInstance().shouldShowRateDialog()) {
                showRateAppDialog();
            }
            return;
        }

        completionView = new FinishOrderCompletionView(this);
        completionView.setListener(this);
        showInContainer(R.id.finish_order_content_container, completionView);
        progressDialog.dismiss();

        if (AppSettings.getInstance().shouldShowReferral()) {
            openReferralSharing();
        } else if (!rateDialogShown && AppSettings.getInstance().shouldShowRateDialog()) {
            showRateAppDialog();
        }
    }

    private void openReferralSharing() {
        referralPending = true;
        Analytics.getInstance().logReferralOpened();
        ReferralCodeSharingActivity.start(this);
    }

    /**
     * Without a payment id nothing is requested and only the error toast shows. A reference
     * already saved for the current order is confirmed instead of creating a second payment order.
     * With no current order, id 0 is used for the lookup.
     */
    private void startPayment() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        OrderState orderState = paymentManager.getOrderState();
        String paymentId = orderState.getPaymentId();
        if (TextUtils.isEmpty(paymentId)) {
            showPaymentError();
            return;
        }
        progressDialog.show();

        Order currentOrder = OrderRepository.getInstance().getCurrentOrder();
        String savedReference = paymentManager.getPaymentReferenceFor(currentOrder != null ? currentOrder.getId() : 0L);
        if (!TextUtils.isEmpty(savedReference)) {
            paymentReference = savedReference;
            confirmPayment();
        } else {
            // The tip replaces the total rather than adding to it: a total of 500 with a tip of 50
            // requests a payment of 50.
            double amount = orderState.getTotalAmount();
            if (orderState.hasTipAmount()) {
                amount = orderState.getTipAmount();
            }
            paymentSubscription = paymentManager.createPaymentOrder(paymentId, amount)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::handlePaymentResponse, this::logConnectivityError);
            subscriptions.add(paymentSubscription);
            // The response is delivered through the main thread, so these flags are already set
            // when handlePaymentResponse runs. Clearing failureShown lets this attempt show its
            // own failure toast.
            paymentAwaitingResult = true;
            failureShown = false;
            paymentInProgress = true;
        }
    }

    private void confirmPayment() {
        Disposable confirmedPaymentSubscription = PaymentManager.getInstance().authorizePayment(paymentReference)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResponse, this::logConnectivityError);
        subscriptions.add(confirmedPaymentSubscription);
    }

    /**
     * Shared error handler for the order stream and most payment calls. failureShown limits the
     * toast to one showing until startPayment clears it. The saved payment for the current order
     * is cleared, so a retry starts with a new payment order.
     */
    private void logConnectivityError(Throwable error) {
        progressDialog.dismiss();
        ErrorLogger.getInstance().logError(error);
        if (!failureShown) {
            failureShown = true;
            showPaymentError();
        }
        clearSelectedPayment();
        paymentInProgress = false;
    }

    private void applyTipIfPresent(PaymentResponse response) throws Exception {
        if (response != null) {
            if (!TextUtils.isEmpty(response.getAmount())) {
                applyTip(response);
            }
        }
    }

    /**
     * Returns to the payment options view; whether a dialog follows depends on paymentFlowStarted
     * and failureDialogEnabled in showPaymentFailureDialog.
     */
    private void resetToPaymentOptions() {
        showPaymentOptions();
        showPaymentFailureDialog();
    }

    /**
     * Passes true as the last argument, where requestPayment passes false; on completion it goes
     * straight to onPaymentSuccess.
     */
    private void payByCard(double driverSum, double driverSumSystem, double driverSumCorp, double tips) {
        Disposable paymentSubscription = PaymentManager.getInstance()
                .requestDistribution(driverSum, driverSumSystem, driverSumCorp, tips, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentSuccess, this::logConnectivityError);
        subscriptions.add(paymentSubscription);
    }

    private void payAndFinish() {
        Disposable authorizedPaymentSubscription = PaymentManager.getInstance().processPayment(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentSuccess, this::logConnectivityError);
        subscriptions.add(authorizedPaymentSubscription);
    }

    /**
     * With no current order, the manager is asked to clear id 0.
     */
    private void clearSelectedPayment() {
        Order order = OrderRepository.getInstance().getCurrentOrder();
        PaymentManager.getInstance()
                .clearPaymentForOrder(order != null ? order.getId() : 0L);
    }

    private void payWithToken(String token) {
        Disposable tokenSubscription = PaymentManager.getInstance().payWithToken(paymentReference, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePaymentResponse, this::logConnectivityError);
        subscriptions.add(tokenSubscription);
    }

    /**
     * Any progress dialog is dismissed first. The OK button calls disableFailureDialog, which sets
     * failureDialogEnabled to false.
     */
    private void showPaymentChangedDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (paymentFlowStarted) {
            return;
        }

        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(R.string.select_crew_status_view_payment_type_changed_title);
        dialog.setMessage(R.string.finish_order_activity_hold_confirm_wait);
        dialog.setButtonText(R.string.app_ok);
        dialog.setCancelable(false);
        dialog.setAction(this::disableFailureDialog);

        dialog.showDialog(getSupportFragmentManager(), null, this);
    }

    private void showPaymentFailureDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (!paymentFlowStarted) {
            return;
        }

        if (failureDialogEnabled) {
            return;
        }

        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(R.string.finish_order_activity_payment_failure_title);
        dialog.setMessage(R.string.finish_order_activity_payment_failure);
        dialog.setButtonText(R.string.available_crews_status_cancel_order_dialog_negative_button);
        dialog.setCancelable(false);
        dialog.setAction(this::enableFailureDialog);

        dialog.showDialog(getSupportFragmentManager(), null, this);
    }

    private void showPaymentError() {
        Toast.makeText(this, R.string.activity_finish_order_payment_error, Toast.LENGTH_LONG).show();
    }

    /**
     * A null response is handled like a failure. The branches are checked in order and at most one
     * runs: auth handling once per attempt, direct payment when waiting for distribution without a
     * tip, a reset on failure, and only disposal when finished. After any non-null response, a
     * numeric amount is stored as the tip, so "120.5" becomes 120.5; an amount that cannot be
     * parsed is ignored.
     */
    private void handlePaymentResponse(PaymentResponse response) {
        if (response == null) {
            resetToPaymentOptions();
            disposePayment();
            return;
        }
        OrderState orderState = PaymentManager.getInstance().getOrderState();
        if (response.isAuthRequired() && !tipApplied) {
            tipApplied = true;
            handleAuthRequest(response);
        } else if (response.isWaitingForDistribution() && !orderState.hasTipAmount()) {
            payAndFinish();
            disposePayment();
        } else if (response.isFailed()) {
            resetToPaymentOptions();
            disposePayment();
        } else if (response.isFinished()) {
            disposePayment();
        }
        String amount = response.getAmount();
        if (!TextUtils.isEmpty(amount)) {
            try {
                orderState.setTipAmount(Double.parseDouble(amount));
            } catch (NumberFormatException ignored) {}
        }
    }

    /**
     * disposeAll also ends the order stream, so no further order updates arrive until
     * subscribeOrderState runs again, as it does when connectivity is restored.
     */
    private void onPaymentSuccess() {
        progressDialog.dismiss();
        showCompletionView();
        Toast.makeText(this, R.string.activity_finish_order_payment_success, Toast.LENGTH_LONG).show();
        clearSelectedPayment();
        disposeAll();
        Analytics.getInstance().logPaymentSuccess();
        Analytics.getInstance().logOrderPaid();
        paymentInProgress = false;
    }

    /**
     * Only an active order state with a payment id queries the payment status; a returned amount
     * is stored as the tip through applyTipIfPresent.
     */
    private void loadAssignedOrder() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getOrderState().isActive()) {
            return;
        }
        String paymentId = paymentManager.getOrderState().getPaymentId();
        if (TextUtils.isEmpty(paymentId)) {
            return;
        }

        Disposable loadingSubscription = paymentManager.checkPaymentStatus(paymentId, paymentManager.getOrderState().getTotalAmount())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::applyTipIfPresent, FinishOrderActivity::reportError);

        subscriptions.add(loadingSubscription);
    }

    /**
     * rateDialogShown prevents a second showing for the life of this activity, including the path
     * through onResume.
     */
    private void showRateAppDialog() {
        if (!rateDialogShown) {
            rateDialogShown = true;
            RateAppDialog dialog = new RateAppDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "RATE_APP_DIALOG_TAG");
        }
    }

    public static void startFromNotification(Context context) {
        fromNotification = true;
        context.startActivity(new Intent(context, FinishOrderActivity.class));
    }

    @Override
    protected void onConnectivityRestored() {
        subscribeOrderState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After request code 525 succeeds, the stored paymentReference is confirmed. After 421
        // succeeds, the options view is told about the card only if it has been created.
        if (requestCode == 525 && resultCode == RESULT_OK) {
            confirmPayment();
        }
        if (requestCode == 421 && resultCode == RESULT_OK) {
            if (paymentOptionsView != null) {
                paymentOptionsView.onCardAdded();
            }
        }
    }

    // Sends the app to the home screen instead of leaving this screen.
    @Override
    public void onBackPressed() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_order);
        // The progress dialog is created before subscribing, because handlers reached from the
        // order stream show and dismiss it.
        createProgressDialog();
        subscribeOrderState();

        // resumePaymentFlow runs after subscribeOrderState. The first order emission is loaded on
        // an I/O thread and arrives later, so orderStateHandled is normally still false at this
        // point.
        if (fromNotification) {
            resumePaymentFlow();
        }

        PushProvider pushProvider = PushProvider.getInstance();
        if (pushProvider.isNewsPending()) {
            NewsActivity.startDetail(this);
        }
    }

    @Override
    protected void onDestroy() {
        progressDialog.dismiss();
        disposeAll();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        unregisterConnectivityReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume. After the user returns from another screen, the order stream
        // requests a payment order only while the card-required condition holds.
        paymentAwaitingResult = false;

        redirectToInitial();
        registerConnectivityReceiver();

        // referralPending is set when referral sharing opens, so returning from that screen offers
        // the rate dialog.
        if (referralPending && !rateDialogShown && AppSettings.getInstance().shouldShowRateDialog()) {
            showRateAppDialog();
        }
    }

    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
        progressDialog.setCancelable(false);
    }

    /**
     * The reference is stored first so that confirmPayment, after the PaymentAuthActivity result,
     * or payWithToken, after CardAuthDialog, can use it. Any other action value opens nothing.
     */
    private void handleAuthRequest(PaymentResponse response) {
        paymentReference = response.getReference();
        String action = response.getAction();
        if ("amount".equals(action)) {
            CardAuthDialog dialog = new CardAuthDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
        } else if ("web_form".equals(action)) {
            PaymentManager.getInstance().setWebFormUrl(response.getWebFormUrl());
            PaymentAuthActivity.start(this);
        }
    }

    private void disableFailureDialog() {
        failureDialogEnabled = false;
    }

    private void enableFailureDialog() {
        failureDialogEnabled = true;
    }

    /**
     * A finished payment needs nothing here. Loading and pending states only show progress and
     * wait, while an active distribution or a card payment also triggers payAndFinish.
     */
    private void checkOrderState() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.isPaymentDone()) {
            return;
        }
        if (paymentManager.isPaymentLoading()) {
            progressDialog.show();
        } else if (paymentManager.isDistributionActive() || paymentManager.isCardPayment()) {
            progressDialog.show();
            payAndFinish();
        } else if (paymentManager.isPaymentPending()) {
            progressDialog.show();
        }
    }

    /**
     * Success or failure in the state is acted on only while no tip amount is set. On failure, an
     * attempt still in progress keeps its progress dialog and suppresses the toast.
     */
    private Order checkPaymentNeeded(Order order) {
        OrderState state = PaymentManager.getInstance().getOrderState();
        if (state.isPaymentSucceeded() && !state.hasTipAmount()) {
            onPaymentSuccess();
        } else if (state.isPaymentFailed() && !state.hasTipAmount()) {
            if (!paymentInProgress) {
                progressDialog.dismiss();
            }
            if (!failureShown && !paymentInProgress) {
                failureShown = true;
                showPaymentError();
            }
        }
        return order;
    }

    private void applyTip(PaymentResponse response) {
        try {
            double amount = Double.parseDouble(response.getAmount());
            PaymentManager.getInstance().getOrderState().setTipAmount(amount);
        } catch (NumberFormatException | NullPointerException ignored) {}
    }

    /**
     * When a card is required and cashless payment is available, the result is true regardless of
     * the rest. Otherwise only an active state with paymentAwaitingResult set passes.
     */
    private boolean shouldShowPayment(Order order) {
        PaymentManager manager = PaymentManager.getInstance();
        boolean isCashlessAvailable = manager.isCashlessAvailable();
        boolean isCardRequired = manager.getOrderState().isCardRequired();
        boolean isActive = manager.getOrderState().isActive();

        return (isCardRequired && isCashlessAvailable) || (isActive && paymentAwaitingResult);
    }

    private static SingleSource<PaymentResponse> fetchPaymentOrder(Order order) throws Exception {
        return PaymentManager.getInstance().payForOrder(order);
    }

    /**
     * The distribution animation runs once per activity through distributionShown; the other views
     * refresh on every emission while they are laid out.
     */
    private void updateViews() {
        if (distributionView != null && ViewCompat.isLaidOut(distributionView) && !distributionShown) {
            distributionShown = true;
            distributionView.startAnimation();
        }

        if (paymentOptionsView != null && ViewCompat.isLaidOut(paymentOptionsView)) {
            paymentOptionsView.refresh();
        }
        if (completionView != null && ViewCompat.isLaidOut(completionView)) {
            completionView.refresh();
        }
    }

    /**
     * showInitialView and checkOrderState are skipped if the first order update already ran them.
     */
    private void resumePaymentFlow() {
        if (!orderStateHandled) {
            paymentFlowResumed = true;
            showInitialView();
            checkOrderState();
        }
    }

    private void onReferralList(List list) throws Exception {
        if (AppSettings.getInstance().shouldShowReferral()) {
            openReferralSharing();
        }
    }

    private static void reportErrorSilently(Throwable throwable) throws Exception {
        ErrorLogger.getInstance().logError(throwable);
    }

    private static void reportError(final Throwable throwable) throws Exception {
        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * Cash, card or web payments, or a driver sum equal to the manager's payment amount, send the
     * distribution with true and finish through onPaymentSuccess. Otherwise an active state sends
     * it with false and then starts a payment through startPayment.
     */
    @Override
    public void onDistributionConfirmed(final double driverSum, double driverSumSystem, double driverSumCorp, double tips) {
        if (PaymentManager.getInstance().getOrderState().isCashPayment()
                || PaymentManager.getInstance().getOrderState().isCardPayment()
                || PaymentManager.getInstance().getOrderState().isWebPayment()
                || PaymentManager.getInstance().getPaymentAmount().doubleValue() == driverSum) {
            progressDialog.show();
            payByCard(driverSum, driverSumSystem, driverSumCorp, tips);
        } else if (PaymentManager.getInstance().getOrderState().isActive()) {
            requestPayment(driverSum, driverSumSystem, driverSumCorp, tips, this::startPayment);
        }
    }

    /**
     * The callback runs when the request completes; errors go to handleDistributionError, which
     * dismisses progress and shows its own toast.
     */
    private void requestPayment(double driverSum, double driverSumSystem,
                                double driverSumCorp, double tips, FinishOrderActivity.SuccessCallback successCallback) {
        progressDialog.show();
        Disposable logoutSubscription = PaymentManager.getInstance()
                .requestDistribution(driverSum, driverSumSystem, driverSumCorp, tips, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(successCallback::onSuccess, this::handleDistributionError);
        subscriptions.add(logoutSubscription);
    }

    private void handleDistributionError(Throwable throwable) throws Exception {
        progressDialog.dismiss();
        ErrorLogger.getInstance().logError(throwable);
        Toast.makeText(this, R.string.activity_finish_order_distribution_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Saving a distribution returns to the payment options view instead of paying.
     */
    @Override
    public void onDistributionSaved(double driverSum, double driverSumSystem, double driverSumCorp, double tips) {
        requestPayment(driverSum, driverSumSystem, driverSumCorp, tips, this::showPaymentOptionsAfterDistribution);
    }

    @Override
    public void onCardAuthEntered(String token) {
        payWithToken(token);
    }

    private void showPaymentOptionsAfterDistribution() {
        progressDialog.dismiss();
        showPaymentOptions();
    }

    @Override
    public void onDistributeClicked() {
        showDistributionView();
    }

    @Override
    public void onPayClicked() {
        if (PaymentManager.getInstance().getOrderState().isCashPayment()
                || PaymentManager.getInstance().getOrderState().isCardPayment()
                || PaymentManager.getInstance().getOrderState().isWebPayment()
                || PaymentManager.getInstance().getOrderState().isPreliminary()) {
            progressDialog.show();
            payAndFinish();
        } else if (PaymentManager.getInstance().getOrderState().isActive()) {
            // Cleared so that the first auth request of this new attempt is handled.
            tipApplied = false;
            startPayment();
        }
    }

    /**
     * Subscriptions are cleared before SyncManager.onLogout and before MainActivity starts, so no
     * stream callback reaches this finishing activity.
     */
    @Override
    public void onFinishOrder() {
        Analytics.getInstance().logFinishOrder();
        disposeAll();
        SyncManager.getInstance().onLogout();
        MainActivity.startMainActivity(this);
        finish();
    }

    @Override
    public void hideProgress() {
        progressDialog.dismiss();
    }

    @Override
    public void onAddCardClicked() {
        AddCardActivity.start(this);
    }

    @Override
    public void onRateNow() {
        openStore();
        AppSettings.getInstance().markRateShown();

        Analytics.getInstance().logEvent("rate_now");
    }

    @Override
    public void onNotNow() {
        Analytics.getInstance().logEvent("not_now");
    }

    @Override
    public void onDoNotAsk() {
        AppSettings.getInstance().markRateShown();

        Analytics.getInstance().logEvent("do_not_ask");
    }

    /**
     * Tries the store app URI first, then the web page, and shows a toast if no activity can open
     * either.
     */
    public void openStore() {
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        Uri mainUri = Uri.parse("market://details?id=" + packageName);
        Uri backUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);

        Intent mainIntent = new Intent(Intent.ACTION_VIEW, mainUri);
        Intent backIntent = new Intent(Intent.ACTION_VIEW, backUri);

        if (mainIntent.resolveActivity(packageManager) != null) {
            startActivity(mainIntent);
        } else if (backIntent.resolveActivity(packageManager) != null) {
            startActivity(backIntent);
        } else {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        }
    }

    private interface SuccessCallback {
        void onSuccess();
    }
}
