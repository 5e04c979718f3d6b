/*
 * Shows why the taxi service can't take orders, with the message chosen from the workStatus code
 * in the arguments. It offers an exit button and, when a phone is given, a call button. Both paths
 * report to a CallAndExitListener: exit as onDialogDismissed, calling as onAlternativeAction. The
 * arguments must be set before the dialog is built, since requireArguments throws without them.
 */
package ru.zenrenix.taxophone.view.dialogs;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.driver.model.DriverProfile;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * The taxi service cannot take orders. The arguments hold "workStatus" (a WorkStatus code) and
 * "phone"; the call button is offered only with a phone.
 */
public class CallAndExitDialog extends BaseDialog {

    public interface CallAndExitListener {
        void onDialogDismissed();

        /**
         * The user called the service instead of leaving.
         */
        void onAlternativeAction();
    }

    private CallAndExitListener listener;

    public void setListener(CallAndExitListener listener) {
        this.listener = listener;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        // getInt yields 0 when the key is absent, and fromCode turns that int back into a
        // WorkStatus.
        DriverProfile.WorkStatus status = DriverProfile.WorkStatus.fromCode(requireArguments().getInt("workStatus"));
        String phone = requireArguments().getString("phone");

        int message;
        // Three closed states have their own text; every other status falls to the
        // temporarily-unavailable message.
        switch (status) {
            case ServiceClosed:
                message = R.string.call_and_exit_dialog_service_closed;
                break;
            case ServiceClosedForNonpayment:
                message = R.string.call_and_exit_dialog_closed_for_nonpayment;
                break;
            case ServiceAbandonedApplication:
                message = R.string.call_and_exit_dialog_abandoned_application;
                break;
            default:
                message = R.string.call_and_exit_dialog_temporarily_unavailable;
                break;
        }

        builder.setTitle(R.string.call_and_exit_dialog_title)
                .setMessage(message)
                .setNegativeButton(R.string.exit_dialog_exit, (dialog, which) -> listener.onDialogDismissed());
        // Without a phone only the exit button is shown, so onAlternativeAction can't be reached.
        if (phone != null) {
            builder.setPositiveButton(R.string.call_and_exit_dialog_call, (dialog, which) -> call(phone));
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in rather than placing the call; the
     * listener is told right after the dialer is started.
     */
    private void call(String phone) {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        listener.onAlternativeAction();
    }
}
