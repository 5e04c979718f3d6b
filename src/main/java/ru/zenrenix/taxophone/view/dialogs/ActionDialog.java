/*
 * Builds a yes/no confirmation dialog for cancelling the order or the crew search; Yes runs the
 * stored Runnable and No just closes the dialog.
 */
package ru.zenrenix.taxophone.view.dialogs;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * Asks before the order or the crew search is cancelled.
 */
public class ActionDialog extends BaseDialog {

    private Runnable onConfirm;

    public void setOnConfirmListener(Runnable onConfirm) {
        this.onConfirm = onConfirm;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        // The Runnable from setOnConfirmListener must be in place before Yes is tapped, since it
        // is run directly.
        builder.setTitle(R.string.action_dialog_title)
                .setMessage(R.string.action_dialog_message)
                .setPositiveButton(R.string.dialogs_button_yes, (dialog, which) -> onConfirm.run())
                .setNegativeButton(R.string.dialogs_button_no, null);
    }
}
