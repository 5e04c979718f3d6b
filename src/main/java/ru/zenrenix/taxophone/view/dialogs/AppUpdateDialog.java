/*
 * Builds a dialog telling the user that this app version is no longer supported, with one button
 * to update and one to exit, and reports the choice to a single listener.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * This version is no longer supported: update it in the store, or leave. Closing it also leaves.
 */
public class AppUpdateDialog extends BaseDialog {

    public interface AppUpdateListener {
        void onRateAppClicked();

        void onDialogDismissed();
    }

    private AppUpdateListener listener;

    public void setListener(AppUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.app_update_dialog_title)
                .setMessage(R.string.app_update_dialog_message)
                .setPositiveButton(R.string.app_update_dialog_update, (dialog, which) -> listener.onRateAppClicked())
                .setNegativeButton(R.string.exit_dialog_exit, (dialog, which) -> listener.onDialogDismissed());
    }

    /**
     * Cancelling the dialog counts as exiting, so the listener hears onDialogDismissed just as it
     * does from the exit button. The listener must be set before the dialog can be cancelled.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onDialogDismissed();
    }
}
