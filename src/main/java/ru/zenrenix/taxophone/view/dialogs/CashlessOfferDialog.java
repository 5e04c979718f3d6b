/*
 * Offers cashless payment. Accept and decline call the matching CashlessOfferListener methods. A
 * cancel, such as a back press or a tap outside, goes to onCashlessDialogDismissed, which the
 * listener inherits from CashlessDialog.Listener, so screens can treat it like any close.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * Offers cashless payment. Cancelling the dialog is reported as a close, not as an answer.
 */
public class CashlessOfferDialog extends BaseDialog {

    public interface CashlessOfferListener extends CashlessDialog.Listener {
        void onCashlessOfferAccepted();

        void onCashlessOfferDeclined();
    }

    private CashlessOfferListener listener;

    public void setListener(CashlessOfferListener listener) {
        this.listener = listener;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.cashless_offer_dialog_title)
                .setMessage(R.string.cashless_offer_dialog_message)
                .setPositiveButton(R.string.cashless_offer_dialog_accept, (dialog, which) -> listener.onCashlessOfferAccepted())
                .setNegativeButton(R.string.cashless_offer_dialog_decline, (dialog, which) -> listener.onCashlessOfferDeclined());
    }

    /**
     * onCancel runs only when the dialog is cancelled, not when a button dismisses it. A button
     * press is therefore never reported a second time as a close.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onCashlessDialogDismissed();
    }
}
