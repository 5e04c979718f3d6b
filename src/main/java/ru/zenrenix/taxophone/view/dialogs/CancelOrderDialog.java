/*
 * Shows an order-cancelled notice whose message is the note from setNote, or the stock text when
 * no note was set or the note is null. Its only button, OK, runs onConfirmed, which must be set
 * before OK is pressed.
 */
package ru.zenrenix.taxophone.view.dialogs;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * Tells that the order was cancelled, with the service's note when there is one.
 */
public class CancelOrderDialog extends BaseDialog {

    private String note;
    private Runnable onConfirmed;

    public void setNote(String note) {
        this.note = note;
    }

    public void setOnConfirmed(Runnable onConfirmed) {
        this.onConfirmed = onConfirmed;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.cancel_order_dialog_title)
                .setMessage(note != null ? note : getString(R.string.cancel_order_dialog_message))
                .setPositiveButton(R.string.dialogs_button_ok, (dialog, which) -> onConfirmed.run());
    }
}
