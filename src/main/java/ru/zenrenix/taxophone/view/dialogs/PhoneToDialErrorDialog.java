/*
 * Reports that the phone number to dial is not valid. Its single OK button calls
 * onPhoneToDialErrorConfirmed on the listener.
 */
package ru.zenrenix.taxophone.view.dialogs;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * The phone number the driver should call is not valid; it is corrected in the requirements.
 */
public class PhoneToDialErrorDialog extends BaseDialog {

    /**
     * The callback has an empty default body, so a listener can implement the interface without
     * overriding it. OK still needs a listener to be set.
     */
    public interface PhoneToDialErrorListener {
        default void onPhoneToDialErrorConfirmed() {
        }
    }

    private PhoneToDialErrorListener listener;

    public void setListener(PhoneToDialErrorListener listener) {
        this.listener = listener;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.phone_to_dial_error_dialog_title)
                .setMessage(R.string.phone_to_dial_error_dialog_message)
                .setPositiveButton(R.string.dialogs_button_ok, (dialog, which) -> listener.onPhoneToDialErrorConfirmed());
    }
}
