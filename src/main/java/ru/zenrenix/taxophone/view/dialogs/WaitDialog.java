package ru.zenrenix.taxophone.view.dialogs;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * Waiting for the amount to be held on the card; the user may pay another way or cancel the order
 * meanwhile.
 */
public class WaitDialog extends BaseDialog {

    private Runnable onChangePayment, onCancelOrder;

    public void setOnChangePaymentListener(Runnable onChangePayment) {
        this.onChangePayment = onChangePayment;
    }

    public void setOnCancelOrderListener(Runnable onCancelOrder) {
        this.onCancelOrder = onCancelOrder;
    }

    public void close() {
        dismiss();
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.wait_dialog_title)
                .setMessage(R.string.wait_dialog_message)
                .setPositiveButton(R.string.wait_dialog_change_payment, (dialog, which) -> onChangePayment.run())
                .setNegativeButton(R.string.wait_dialog_cancel_order, (dialog, which) -> onCancelOrder.run());
    }
}
