/*
 * Shows either the order's preliminary or final cost, or a hint about what the user still has to
 * enter before a cost can be estimated. refresh is the entry point: without a phone on record it
 * shows a sign-in prompt. Otherwise it draws a placeholder and subscribes to the repository's
 * order info stream, whose results arrive on the main thread and replace the placeholder with a
 * price or an address hint. Each refresh adds a subscription to one shared container, which
 * dispose clears. The message chosen depends on call-center mode, the order's addresses and the
 * destination setting.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import io.reactivex.disposables.CompositeDisposable;

import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;
import ru.zenrenix.taxophone.provider.account.AccountProvider;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.order.model.tariff.TariffInfo;
import ru.zenrenix.taxophone.provider.order.settings.OrderSettings;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.utils.DrawableLoader;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuPreliminaryCostView extends BaseView {
    private Group group;
    private TextView labelView;
    private TextView valueView;
    private TextView finalStatusView;
    private TextView titleView;
    private ViewGroup tipViewGroup;
    private ImageView tariffIncreasedImage;

    /**
     * Holds every cost subscription. clear disposes them all but leaves the container usable, so
     * refresh can subscribe again after dispose.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public MenuPreliminaryCostView(Context context) {
        super(context);

        initViews();
    }

    public MenuPreliminaryCostView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public MenuPreliminaryCostView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_preliminary_cost_view, this, true);

        group = findViewById(R.id.preliminary_cost_view_group);
        labelView = findViewById(R.id.preliminary_cost_label_text_view);
        valueView = findViewById(R.id.preliminary_cost_value_text_view);
        finalStatusView = findViewById(R.id.preliminary_cost_final_status);
        titleView = findViewById(R.id.preliminary_cost_label);
        tipViewGroup = findViewById(R.id.tip_view_group);
        tariffIncreasedImage = findViewById(R.id.tariff_increased_img);
        valueView.setVisibility(View.GONE);
        tariffIncreasedImage.setVisibility(View.GONE);
    }

    /**
     * refresh never disposes earlier subscriptions itself, so all of them stay active until this
     * runs.
     */
    public void dispose() {
        if (disposables != null)
            disposables.clear();
    }

    /**
     * The same listener goes to the cost group and to the label. showCostState and the price
     * branch later set the group's listener to null, which leaves only the label's listener
     * active.
     */
    public void setClickListener(OnClickListener listener) {
        group.setOnClickListener(listener);
        labelView.setOnClickListener(listener);
    }

    @Override
    public void refresh() {
        // Without a phone nothing is subscribed, and the sign-in prompt is drawn only while the
        // view is shown, so a hidden view keeps its previous content.
        if (!AuthProvider.getInstance().hasPhone()) {
            if (isViewShown())
                showAuthNeeded();
            return;
        }

        // The placeholder goes up first and stays until the stream delivers a result that replaces
        // it.
        showCostState();
        subscribeToCost();
    }

    private void onCostUpdated(TariffInfo tariffInfo) throws Exception {
        // Null results, and results that arrive while the view is hidden, are dropped without
        // changing anything.
        if (tariffInfo != null && isViewShown())
            setPreliminaryCostViewGroupToEstimatedState(tariffInfo);
    }

    private static void reportError(Throwable throwable) throws Exception {
        ErrorLogger.getInstance().log(throwable);
    }

    private void subscribeToCost() {
        // Work runs on the io scheduler and results come back on the main thread, because
        // onCostUpdated touches views. Passing an error consumer to subscribe keeps a failed
        // stream from raising OnErrorNotImplementedException. doOnError also calls reportError
        // before that consumer is reached.
        io.reactivex.disposables.Disposable disposable = OrderRepository.getInstance().createOrderInfo()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnError(MenuPreliminaryCostView::reportError)
                .subscribe(this::onCostUpdated, MenuPreliminaryCostView::reportError);
        disposables.add(disposable);
    }

    private void setPreliminaryCostViewGroupToEstimatedState(TariffInfo tariffInfo) {
        OrderRepository orderRepository = OrderRepository.getInstance();

        // Outside call-center mode only the increased-tariff icon is updated and the label is
        // hidden. The price group stays as showCostState left it, which is gone.
        if (!orderRepository.isCallCenterMode()) {
            labelView.setVisibility(View.GONE);
            updateTariffIcon(tariffInfo);
        } else {
            boolean useDestination = OrderSettings.isUseDestination();
            OrderDraft orderData = orderRepository.getOrderData();

            updateTariffIcon(tariffInfo);
            updateColors(tariffInfo);

            AddressDraft departureAddress = orderRepository.getFirstAddress();
            AddressDraft destinationAddress = orderData.getLastAddress();

            boolean isOneHiddenAddress = departureAddress == null || departureAddress.isEmpty();
            // The destination counts as missing only when destination use is enabled, so with that
            // setting off an empty last address has no effect.
            boolean isTwoHiddenAddresses = useDestination && (destinationAddress == null || destinationAddress.isEmpty());

            // 0 never reaches showMessage: every branch that falls through to it assigns a string
            // id first, and the remaining branch returns early.
            int messageId = 0;

            // Checks run in order and the first match wins. Example with destination enabled: an
            // empty departure and an empty last address pick the arrival string. A filled
            // departure with an empty last address picks the departure-and-arrival string.
            if (isOneHiddenAddress && isTwoHiddenAddresses)
                messageId = R.string.fragment_menu_select_addresses_estimating_cost_arrival;
            else if (isOneHiddenAddress)
                messageId = R.string.fragment_menu_select_addresses_estimating_cost_departure;
            else if (isTwoHiddenAddresses)
                messageId = R.string.fragment_menu_select_addresses_estimating_cost_departure_and_arrival;
            else if (hasStops()) {
                messageId = R.string.fragment_menu_select_addresses_estimating_cost_stops;
            } else {
                // Every address is present, so the price group is shown. A paid order gets the
                // final-cost title and "="; an unpaid one gets the pre-cost title and "≈".
                group.setVisibility(View.VISIBLE);
                labelView.setVisibility(View.GONE);

                titleView.setText(orderRepository.isOrderPaid()
                                  ? R.string.preliminary_cost_view_final_cost
                                  : R.string.preliminary_cost_view_pre_cost);
                finalStatusView.setText(orderRepository.isOrderPaid() ? "=" : "≈");

                // The account's cost format receives the currency symbol first and the cost
                // second, so its placeholders must take the arguments in that order.
                valueView.setText(String.format(AccountProvider.getInstance().getCostFormat(),
                                                PaymentManager.getInstance().getCurrencySymbol(),
                                                tariffInfo.getCost()));

                group.setOnClickListener(null);
                return;
            }

            showMessage(messageId, tariffInfo);
        }
    }

    /**
     * Hides the price group and shows the label with the shared need-address prefix joined
     * straight onto the specific message, with no separator added.
     */
    private void showMessage(@StringRes int messageId, TariffInfo tariffInfo) {
        group.setVisibility(View.GONE);
        labelView.setVisibility(View.VISIBLE);

        Context context = getContext();
        String baseMessage = context.getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address);
        String message = baseMessage + context.getString(messageId);

        labelView.setText(message);
        tipViewGroup.setOnClickListener(null);

        // The label is start-aligned when the increased-tariff image is visible and centred when
        // the image is hidden.
        if (tariffInfo.isIncreased()) {
            labelView.setGravity(Gravity.START);
            tariffIncreasedImage.setVisibility(VISIBLE);
        } else {
            labelView.setGravity(Gravity.CENTER);
            tariffIncreasedImage.setVisibility(GONE);
        }
    }

    // True when an empty intermediate address is followed by a filled one
    private boolean hasStops() {
        // The scan reads through an unmodifiable wrapper and pairs address i with address i+1,
        // starting at i = 1. At the last index, i+1 is past the end, and the caught
        // IndexOutOfBoundsException ends the scan with false. Example: [A, empty, B] returns true
        // at i = 1. [A, B, empty] checks i = 1 (B is not empty), then i = 2 throws and the result
        // is false.
        List<AddressDraft> addresses = Collections.unmodifiableList(OrderRepository.getInstance().getOrderData().getAddresses());

        try {
            for (int i = 0, count = addresses.size(); i < count; ++i) {
                if (i <= 0)
                    continue;
                AddressDraft prev = addresses.get(i);
                AddressDraft curr = addresses.get(i + 1);
                if (prev != null && prev.isEmpty() && curr != null && !curr.isEmpty()) {
                    return true;
                }
            }
        } catch (IndexOutOfBoundsException ignore) {
        }

        return false;
    }

    private void showAuthNeeded() {
        group.setVisibility(View.GONE);
        tariffIncreasedImage.setVisibility(GONE);
        labelView.setVisibility(View.VISIBLE);
        labelView.setText(R.string.fragment_menu_select_addresses_estimating_cost_auth_needed);
        // Only in this state does the tip area open the sign-in screen. showMessage removes this
        // listener again; showCostState and the price branch leave it in place.
        tipViewGroup.setOnClickListener(this::onAuthClick);
    }

    private void onAuthClick(View view) {
        AuthActivity.start(getContext());
    }

    /**
     * The state before the first result: the price group and icon are hidden. In call-center mode
     * the label shows an estimating or final-cost text chosen by payment status; otherwise the
     * label is hidden too.
     */
    private void showCostState() {
        group.setVisibility(View.GONE);
        tariffIncreasedImage.setVisibility(GONE);
        if (OrderRepository.getInstance().isCallCenterMode()) {
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(OrderRepository.getInstance().isOrderPaid() ? R.string.fragment_menu_select_addresses_final_cost
                                                                          : R.string.fragment_menu_select_addresses_estimating_cost);
        } else {
            labelView.setVisibility(View.GONE);
        }
        group.setOnClickListener(null);
    }

    private void updateTariffIcon(TariffInfo tariffInfo) {
        // Null info leaves the icon as it was. An increased tariff reloads and shows the drawable
        // on every result, and any other tariff hides it.
        if (tariffInfo != null) {
            if (tariffInfo.isIncreased()) {
                Drawable drawable = DrawableLoader.loadDrawable(R.drawable.icon_tariff_increased);
                tariffIncreasedImage.setImageDrawable(drawable);
                tariffIncreasedImage.setVisibility(VISIBLE);
            } else {
                tariffIncreasedImage.setVisibility(GONE);
            }
        }
    }

    private void updateColors(TariffInfo tariffInfo) {
        if (tariffInfo != null) {
            // An increased tariff gets the accent colour on both the status sign and the value;
            // any other tariff gets white.
            int increasedColor = ContextCompat.getColor(getContext(), tariffInfo.isIncreased() ? R.color.accent
                                                                                               : R.color.white);

            finalStatusView.setTextColor(increasedColor);
            valueView.setTextColor(increasedColor);
        }
    }
}
