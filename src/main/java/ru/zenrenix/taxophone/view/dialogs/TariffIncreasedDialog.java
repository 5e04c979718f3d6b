/*
 * Asks the client to agree to a raised tariff. Agree calls onTariffIncreaseConfirmed, while cancel
 * has no handler, so declining sends no callback.
 */
package ru.zenrenix.taxophone.view.dialogs;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * A raised tariff applies; the order goes on only if the client agrees.
 */
public class TariffIncreasedDialog extends BaseDialog {

    public interface TariffIncreasedListener {
        void onTariffIncreaseConfirmed();
    }

    private TariffIncreasedListener listener;

    public void setListener(TariffIncreasedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        // The listener must be set before agree is pressed, because the lambda reads it at click
        // time.
        builder.setTitle(R.string.tariff_increased_dialog_title)
                .setMessage(R.string.tariff_increased_dialog_message)
                .setPositiveButton(R.string.tariff_increased_dialog_agree, (dialog, which) -> listener.onTariffIncreaseConfirmed())
                .setNegativeButton(R.string.dialogs_button_cancel, null);
    }
}
