/*
 * Tells the user the departure point is outside the service area. Its OK button has a null
 * handler, so it just closes the dialog without any callback.
 */
package ru.zenrenix.taxophone.view.dialogs;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * The departure lies outside the service area.
 */
public class NotInRadiusDialog extends BaseDialog {

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.not_in_radius_dialog_title)
                .setMessage(R.string.not_in_radius_dialog_message)
                .setPositiveButton(R.string.dialogs_button_ok, null);
    }
}
