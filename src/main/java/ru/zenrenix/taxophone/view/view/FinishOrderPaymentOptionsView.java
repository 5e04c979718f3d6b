package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.state.ViewState;

/**
 * Payment of a finished order: the amount due, the payment choices of the finish screen, and the
 * buttons to pay or to split the payment.
 */
public class FinishOrderPaymentOptionsView extends BaseView implements PaymentOptionsListView.PaymentOptionsListener {

    public interface Listener {
        void onPayClicked();

        void onDistributeClicked();

        void onAddCardClicked();

        void hideProgress();
    }

    private TextView amountView;
    private PaymentOptionsListView paymentOptionsList;
    private Listener listener;

    public FinishOrderPaymentOptionsView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_payment_options_view, this, true);
        amountView = findViewById(R.id.finish_order_payment_options_view_amount);
        paymentOptionsList = findViewById(R.id.finish_order_payment_options_view_list);
        FooterButtonView distributeButton = findViewById(R.id.finish_order_payment_options_view_distribute);
        FooterButtonView payButton = findViewById(R.id.finish_order_payment_options_view_pay);

        // The list needs its screen and listener before it is attached.
        paymentOptionsList.setViewState(ViewState.FINISH_ORDER_SCREEN);
        paymentOptionsList.setListener(this);

        distributeButton.setText(R.string.finish_order_payment_options_view_distribute);
        distributeButton.setClickListener(v -> {
            if (listener != null) listener.onDistributeClicked();
        });
        payButton.setText(R.string.finish_order_payment_options_view_pay);
        payButton.setClickListener(v -> {
            if (listener != null) listener.onPayClicked();
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void refresh() {
        double amount = PaymentManager.getInstance().getOrderState().getTotalAmount();
        amountView.setText(getContext().getString(R.string.finish_order_payment_options_view_title,
                PaymentManager.getInstance().formatCost(amount, getContext())));
        paymentOptionsList.refresh();
    }

    /**
     * The bank form was left after binding a card; the list waits for the new card.
     */
    public void onCardAdded() {
        paymentOptionsList.addCard();
    }

    @Override
    public void onCardAgreementRequired() {
        if (listener != null) listener.onAddCardClicked();
    }

    /**
     * The chosen option settles the order, so it is paid at once.
     */
    @Override
    public void onFinish() {
        if (listener != null) listener.onPayClicked();
    }

    @Override
    public void onPaymentsUpdated() {
        if (listener != null) listener.hideProgress();
    }
}
