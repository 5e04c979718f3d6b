/*
 * One OK button calls onTimezoneWarningConfirmed. A cancel sends no callback, so the listener is
 * not called on every close.
 */
package ru.zenrenix.taxophone.view.dialogs;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * The pre-order time is given in the city's time zone, which differs from the device's.
 */
public class TimezoneWarningDialog extends BaseDialog {

    public interface TimezoneWarningListener {
        void onTimezoneWarningConfirmed();
    }

    private TimezoneWarningListener listener;

    public void setListener(TimezoneWarningListener listener) {
        this.listener = listener;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.timezone_warning_dialog_title)
                .setMessage(R.string.timezone_warning_dialog_message)
                .setPositiveButton(R.string.dialogs_button_ok, (dialog, which) -> listener.onTimezoneWarningConfirmed());
    }
}
