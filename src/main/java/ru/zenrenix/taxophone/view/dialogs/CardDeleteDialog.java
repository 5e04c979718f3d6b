/*
 * Confirms removal of the bank card. Delete calls the DeleteCardListener, while Cancel has a null
 * handler and only closes the dialog, so declining reports nothing.
 */
package ru.zenrenix.taxophone.view.dialogs;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * Asks before the bank card is removed.
 */
public class CardDeleteDialog extends BaseDialog {

    public interface DeleteCardListener {
        void onDeleteCardConfirmed();
    }

    private DeleteCardListener listener;

    public void setListener(DeleteCardListener listener) {
        this.listener = listener;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        // The listener must be set before Delete is pressed, because the lambda reads it at click
        // time.
        builder.setTitle(R.string.card_delete_dialog_title)
                .setMessage(R.string.card_delete_dialog_message)
                .setPositiveButton(R.string.card_delete_dialog_delete, (dialog, which) -> listener.onDeleteCardConfirmed())
                .setNegativeButton(R.string.dialogs_button_cancel, null);
    }
}
