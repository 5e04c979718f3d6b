/*
 * Tells the user no free crew was found near the departure point. Its single OK button has a null
 * handler, so it only closes the dialog and reports nothing.
 */
package ru.zenrenix.taxophone.view.dialogs;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * No free crew is near the departure.
 */
public class CrewsNotFoundDialog extends BaseDialog {

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.crews_not_found_dialog_title)
                .setMessage(R.string.crews_not_found_dialog_message)
                .setPositiveButton(R.string.dialogs_button_ok, null);
    }
}
