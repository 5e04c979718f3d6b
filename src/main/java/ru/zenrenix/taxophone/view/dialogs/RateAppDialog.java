/*
 * Asks for a store rating. Rate calls onRateNow, the neutral not-now button calls onNotNow, and
 * the negative do-not-ask button calls onDoNotAsk. A cancel calls none of them.
 */
package ru.zenrenix.taxophone.view.dialogs;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * Asks for a store rating after a completed order.
 */
public class RateAppDialog extends BaseDialog {

    public interface Listener {
        void onRateNow();

        void onNotNow();

        void onDoNotAsk();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.rate_app_dialog_title)
                .setMessage(R.string.rate_app_dialog_message)
                .setPositiveButton(R.string.rate_app_dialog_rate, (dialog, which) -> listener.onRateNow())
                .setNeutralButton(R.string.rate_app_dialog_not_now, (dialog, which) -> listener.onNotNow())
                .setNegativeButton(R.string.rate_app_dialog_do_not_ask, (dialog, which) -> listener.onDoNotAsk());
    }
}
