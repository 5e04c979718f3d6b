/*
 * Warns that an order address is not exact and lets the user go on anyway. Continue calls
 * onNonStrictAddressesConfirmed, while cancel has no handler, so the listener hears only the
 * continue answer.
 */
package ru.zenrenix.taxophone.view.dialogs;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * An address is not exact (for example, it has no house number); the order may still go on.
 */
public class NonStrictAddressesDialog extends BaseDialog {

    public interface NonStrictAddressesListener {
        void onNonStrictAddressesConfirmed();
    }

    private NonStrictAddressesListener listener;

    public void setListener(NonStrictAddressesListener listener) {
        this.listener = listener;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        // The listener must be set before continue is pressed, because the lambda reads it at
        // click time.
        builder.setTitle(R.string.non_strict_addresses_dialog_title)
                .setMessage(R.string.non_strict_addresses_dialog_message)
                .setPositiveButton(R.string.dialogs_button_continue, (dialog, which) -> listener.onNonStrictAddressesConfirmed())
                .setNegativeButton(R.string.dialogs_button_cancel, null);
    }
}
