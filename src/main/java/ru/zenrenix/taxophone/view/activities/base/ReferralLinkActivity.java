/*
 * Checks the referral state kept in AppSettings and, when the referral link cannot be used,
 * explains why in an alert dialog. Callers use checkReferralLink to decide whether to go on.
 * saveReferralState then copies any recognized referral addresses and the referral order draft
 * into the order providers.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crewtype.OrderProvider;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order.model.address.AddressDraft;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.provider.settings.model.ReferralData;
import ru.zenrenix.taxophone.view.activities.AuthActivity;

@SuppressLint("Registered")
public class ReferralLinkActivity extends AppCompatActivity {
    /**
     * The neutral button handler: it closes the dialog and opens the authorization screen.
     */
    private void onNeedAuthDialogConfirmed(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        AuthActivity.open(this);
    }

    private static void onDialogDismissClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Returns true only for REF_OKAY or an unrecognized state. REF_NOT_OPENED_FROM_LINK returns
     * false without a dialog. Each of the other three known states shows a warning and returns
     * false.
     */
    protected boolean checkReferralLink() {
        String referralState = AppSettings.getInstance().getReferralState();

        String warningMessage;

        // A switch on a String needs a non-null value, so getReferralState must not return null
        // here.
        switch (referralState) {
            case "REF_NOT_OPENED_FROM_LINK":
                return false;

            case "REF_NOT_AUTH":
                warningMessage = getString(R.string.activity_referral_link_warning_need_auth);
                break;

            case "REF_WRONG_VTM":
                warningMessage = AppSettings.getInstance().getWrongVtmMessage(this);
                break;

            case "REF_ALREADY_USED":
                warningMessage = getString(R.string.activity_referral_link_warning_already_used,
                        AppSettings.getInstance().getReferralOwner());
                break;

            // Unknown states fall through to true, so a new state value is treated as usable until
            // a case is added for it.
            case "REF_OKAY":
            default:
                return true;
        }

        showReferralWarning(warningMessage);
        return false;
    }

    /**
     * Each draft is used only if it is recognized. Its slot in the referral data is then cleared,
     * so a second call does not add the same address again. The order draft is passed on every
     * call.
     */
    protected void saveReferralState() {
        ReferralData referralData = AppSettings.getInstance().getReferralData();

        AddressDraft departure = referralData.getDepartureDraft();
        if (departure != null && departure.isRecognized()) {
            OrderRepository.getInstance().addOrder(departure);
            // The departure draft is passed both to addOrder and to setArrivalAddress.
            OrderRepository.getInstance().setArrivalAddress(departure);
            referralData.setDepartureDraft((AddressDraft) null);
        }

        AddressDraft arrival = referralData.getArrivalDraft();
        if (arrival != null && arrival.isRecognized()) {
            // Index 1 is the slot after the departure added above.
            OrderRepository.getInstance().setOrderAt(1, arrival);
            referralData.setArrivalDraft((AddressDraft) null);
        }

        OrderProvider.getInstance().setOrderDraft(referralData.getOrderDraft());
    }

    protected void showReferralWarning(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(android.R.string.dialog_alert_title)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.app_ok, (dialog, which) -> onDialogDismissClick(dialog, which));

        // The auth case is detected by comparing the message text with the need-auth string, so
        // that case must keep passing exactly that string to get the login button.
        if (errorMessage.equals(getString(R.string.activity_referral_link_warning_need_auth))) {
            builder.setNeutralButton(R.string.activity_referral_link_warning_need_auth_btn,
                    (dialog, which) -> onNeedAuthDialogConfirmed(dialog, which));
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
