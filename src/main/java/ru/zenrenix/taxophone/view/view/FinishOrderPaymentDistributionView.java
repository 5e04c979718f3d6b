/*
 * Reads the payable amount from PaymentManager each time it is needed. It shows the amount either
 * directly in refresh or counted up by startAnimation, and turns the two text fields into four
 * sums when either button is tapped. Both buttons share distribute and differ only in which
 * listener method gets the result; without a listener a tap does nothing. The fields are parsed
 * again on every tap, so no stored split has to be kept in sync.
 */
package ru.zenrenix.taxophone.view.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Splits the payment of a finished order: the part paid to the driver in cash and tips. The rest
 * of the amount goes through the system, or to the corporate account when cashless payment is
 * chosen.
 */
public class FinishOrderPaymentDistributionView extends BaseView {
    /**
     * Length of the count-up in startAnimation, in milliseconds.
     */
    private static final int AMOUNT_ANIMATION_DURATION = 600;

    public interface Listener {
        void onDistributionConfirmed(double driverSum, double driverSumSystem, double driverSumCorp, double tips);

        void onDistributionSaved(double driverSum, double driverSumSystem, double driverSumCorp, double tips);
    }

    private TextView amountView;
    private EditText cashEdit;
    private EditText tipsEdit;
    private Listener listener;

    public FinishOrderPaymentDistributionView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_payment_distribution_view, this, true);
        amountView = findViewById(R.id.finish_order_payment_distribution_view_amount);
        cashEdit = findViewById(R.id.finish_order_payment_distribution_view_cash);
        tipsEdit = findViewById(R.id.finish_order_payment_distribution_view_tips);
        FooterButtonView saveButton = findViewById(R.id.finish_order_payment_distribution_view_save);
        FooterButtonView confirmButton = findViewById(R.id.finish_order_payment_distribution_view_confirm);

        saveButton.setText(R.string.finish_order_payment_distribution_view_save);
        saveButton.setClickListener(this::onSaveClick);
        confirmButton.setText(R.string.finish_order_payment_distribution_view_confirm);
        confirmButton.setClickListener(this::onConfirmClick);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void refresh() {
        showAmount(getAmount());
    }

    /**
     * Counts the amount up from zero.
     */
    public void startAnimation() {
        // The amount is narrowed to float for the animator, so the frames carry float precision.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, (float) getAmount());
        animator.setDuration(AMOUNT_ANIMATION_DURATION);
        // Each frame formats and shows the current value; for an amount of 250 the text runs from
        // 0 to 250 over 600 ms.
        animator.addUpdateListener(animation -> showAmount((Float) animation.getAnimatedValue()));
        animator.start();
    }

    private double getAmount() {
        return PaymentManager.getInstance().getPaymentAmount().doubleValue();
    }

    private void showAmount(double amount) {
        amountView.setText(PaymentManager.getInstance().formatCost(amount, getContext()));
    }

    private void onConfirmClick(View view) {
        if (listener == null) return;

        double[] sums = distribute();
        // Array order from distribute: cash, system part, corporate part, tips.
        listener.onDistributionConfirmed(sums[0], sums[1], sums[2], sums[3]);
    }

    private void onSaveClick(View view) {
        if (listener == null) return;

        double[] sums = distribute();
        listener.onDistributionSaved(sums[0], sums[1], sums[2], sums[3]);
    }

    /**
     * Driver cash, system part, corporate part and tips. The cash part is kept within the amount.
     */
    private double[] distribute() {
        double amount = getAmount();
        // Cash is clamped to 0..amount: with an amount of 500, typing 700 gives 500 and typing -20
        // gives 0.
        double cash = Math.min(Math.max(readSum(cashEdit), 0), amount);
        // Never negative, because cash was capped at the amount; for example, 500 with 200 in cash
        // leaves 300.
        double rest = amount - cash;
        boolean corporate = PaymentManager.getInstance().getOrderState().isCashlessSelected();
        // The rest goes to exactly one of the system and corporate slots and the other gets 0;
        // tips are only floored at zero and are not capped by the amount.
        return new double[]{cash, corporate ? 0 : rest, corporate ? rest : 0, Math.max(readSum(tipsEdit), 0)};
    }

    /**
     * An empty or unreadable field counts as zero.
     */
    private static double readSum(EditText edit) {
        try {
            // A comma is read as the decimal separator, so "12,5" gives 12.5; trim drops
            // surrounding spaces first.
            return Double.parseDouble(edit.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            // An empty field also makes parseDouble throw NumberFormatException, so it lands here
            // as 0.
            return 0;
        }
    }
}
