/*
 * Asks whether to use the taxi service offered for the city; yes calls onAccept and no calls
 * onDecline on the ServiceOfferListener. The message is a fixed resource with no arguments, and a
 * cancel reports nothing.
 */
package ru.zenrenix.taxophone.view.dialogs;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * Offers the taxi service chosen for the city.
 */
public class ServiceOfferDialog extends BaseDialog {

    public interface ServiceOfferListener {
        void onAccept();

        void onDecline();
    }

    private ServiceOfferListener listener;

    public void setListener(ServiceOfferListener listener) {
        this.listener = listener;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.service_offer_dialog_title)
                .setMessage(R.string.service_offer_dialog_message)
                .setPositiveButton(R.string.dialogs_button_yes, (dialog, which) -> listener.onAccept())
                .setNegativeButton(R.string.dialogs_button_no, (dialog, which) -> listener.onDecline());
    }
}
