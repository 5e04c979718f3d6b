/*
 * Confirms leaving the app: exit calls onDialogDismissed, and cancel only closes the dialog. Its
 * Listener joins the AppUpdateDialog and CallAndExitDialog listeners, so one host object can serve
 * all three dialogs. Both this dialog and CallAndExitDialog send leaving as onDialogDismissed.
 */
package ru.zenrenix.taxophone.view.dialogs;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * Asks whether to leave the app. Its listener also answers the other dialogs that end in leaving.
 */
public class ExitDialog extends BaseDialog {

    public interface Listener extends AppUpdateDialog.AppUpdateListener, CallAndExitDialog.CallAndExitListener {
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.exit_dialog_title)
                .setMessage(R.string.exit_dialog_message)
                .setPositiveButton(R.string.exit_dialog_exit, (dialog, which) -> listener.onDialogDismissed())
                .setNegativeButton(R.string.dialogs_button_cancel, null);
    }
}
