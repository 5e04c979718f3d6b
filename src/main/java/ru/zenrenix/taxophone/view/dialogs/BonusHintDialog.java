/*
 * Builds a three-button dialog that shows the client's bonus amount from PaymentManager and passes
 * the choice to a BonusHintListener: use the bonuses, decline them, or just close. The listener
 * must be set before a button is pressed, because each button lambda reads the field only when it
 * is clicked.
 */
package ru.zenrenix.taxophone.view.dialogs;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * Asks whether to pay part of the order with the bonuses the client has.
 */
public class BonusHintDialog extends BaseDialog {

    /**
     * Adds the two answers to the plain close callback of BonusDialog.Listener, so one object can
     * take all three.
     */
    public interface BonusHintListener extends BonusDialog.Listener {
        void onBonusUseConfirmed();

        void onBonusDeclined();
    }

    private BonusHintListener listener;

    public void setListener(BonusHintListener listener) {
        this.listener = listener;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        // The amount is formatted into the message when the dialog is built, so it does not follow
        // later changes while the dialog is open.
        builder.setTitle(R.string.bonus_hint_dialog_title)
                .setMessage(getString(R.string.bonus_hint_dialog_message, PaymentManager.getInstance().getBonusAmount()))
                .setPositiveButton(R.string.bonus_hint_dialog_use, (dialog, which) -> listener.onBonusUseConfirmed())
                .setNegativeButton(R.string.bonus_hint_dialog_decline, (dialog, which) -> listener.onBonusDeclined())
                .setNeutralButton(R.string.dialogs_button_close, (dialog, which) -> listener.onBonusDialogDismissed());
    }
}
