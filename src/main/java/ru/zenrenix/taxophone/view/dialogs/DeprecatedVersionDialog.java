/*
 * Offers an update while this version still works. Update calls onUpdate and later calls
 * onContinue. A cancel is also reported as onContinue, so backing out of the dialog counts as
 * going on.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * A newer version exists, but this one still works: update now, or go on. Closing it goes on.
 */
public class DeprecatedVersionDialog extends BaseDialog {

    public interface DeprecatedVersionListener {
        void onUpdate();

        void onContinue();
    }

    private DeprecatedVersionListener listener;

    public void setListener(DeprecatedVersionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.app_update_dialog_title)
                .setMessage(R.string.deprecated_version_dialog_message)
                .setPositiveButton(R.string.app_update_dialog_update, (dialog, which) -> listener.onUpdate())
                .setNegativeButton(R.string.deprecated_version_dialog_later, (dialog, which) -> listener.onContinue());
    }

    /**
     * Buttons dismiss the dialog rather than cancel it, so pressing later does not reach this
     * method and onContinue is not called twice.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        listener.onContinue();
    }
}
