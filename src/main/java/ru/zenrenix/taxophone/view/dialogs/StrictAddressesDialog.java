package ru.zenrenix.taxophone.view.dialogs;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * The order addresses are not exact enough to order; they must be corrected.
 */
public class StrictAddressesDialog extends BaseDialog {

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.strict_addresses_dialog_title)
                .setMessage(R.string.strict_addresses_dialog_message)
                .setPositiveButton(R.string.dialogs_button_ok, null);
    }
}
