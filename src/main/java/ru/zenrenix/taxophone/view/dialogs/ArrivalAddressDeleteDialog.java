/*
 * Builds a confirmation dialog for removing one route stop. The index of the stop is read from the
 * fragment arguments and handed back to the listener when Delete is tapped.
 */
package ru.zenrenix.taxophone.view.dialogs;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * Asks before a route stop is removed. The stop index comes in the argument
 * "ARRIVAL_ADDRESS_DELETE_INDEX" and goes back to the listener.
 */
public class ArrivalAddressDeleteDialog extends BaseDialog {

    public interface ArrivalAddressDeleteListener {
        void onArrivalAddressDeleted(int index);
    }

    private ArrivalAddressDeleteListener listener;

    public void setListener(ArrivalAddressDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        // requireArguments throws if no arguments were set, and a missing key reads as 0, the
        // first stop.
        int index = requireArguments().getInt("ARRIVAL_ADDRESS_DELETE_INDEX");
        builder.setTitle(R.string.arrival_address_delete_dialog_title)
                .setMessage(R.string.arrival_address_delete_dialog_message)
                .setPositiveButton(R.string.card_delete_dialog_delete, (dialog, which) -> listener.onArrivalAddressDeleted(index))
                .setNegativeButton(R.string.dialogs_button_cancel, null);
    }
}
