/*
 * Asks whether the city named through setCityName is the right one; yes goes to the
 * CityOfferListener's onAccept and no goes to its onDecline.
 */
package ru.zenrenix.taxophone.view.dialogs;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * Offers the city found for the device location.
 */
public class CityOfferDialog extends BaseDialog {

    public interface CityOfferListener {
        void onAccept();

        void onDecline();
    }

    private CityOfferListener listener;
    private String cityName;

    public void setListener(CityOfferListener listener) {
        this.listener = listener;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        // The city name is formatted into the message here, so setCityName must be called before
        // the dialog is built. A later call does not change an open dialog.
        builder.setTitle(R.string.city_offer_dialog_title)
                .setMessage(getString(R.string.city_offer_dialog_message, cityName))
                .setPositiveButton(R.string.dialogs_button_yes, (dialog, which) -> listener.onAccept())
                .setNegativeButton(R.string.dialogs_button_no, (dialog, which) -> listener.onDecline());
    }
}
