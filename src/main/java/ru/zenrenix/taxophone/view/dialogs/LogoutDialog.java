/*
 * Tells the user the server ended the session. The only button, OK, calls onLogoutConfirmed, so
 * the listener must be set before OK is pressed.
 */
package ru.zenrenix.taxophone.view.dialogs;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * The server ended the user's session.
 */
public class LogoutDialog extends BaseDialog {

    public interface Listener {
        void onLogoutConfirmed();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.logout_dialog_title)
                .setMessage(R.string.logout_dialog_message)
                .setPositiveButton(R.string.dialogs_button_ok, (dialog, which) -> listener.onLogoutConfirmed());
    }
}
