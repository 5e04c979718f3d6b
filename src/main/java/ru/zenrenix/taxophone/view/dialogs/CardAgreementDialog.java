package ru.zenrenix.taxophone.view.dialogs;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.AgreementActivity;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * Asks for consent to the card binding agreement. Its text (PaymentManager's HTML) opens on its
 * own screen, AgreementActivity, while the dialog stays for the answer.
 */
public class CardAgreementDialog extends BaseDialog {

    public interface CardAgreementListener {
        void onAgree();

        void onDecline();
    }

    private CardAgreementListener listener;

    public void setListener(CardAgreementListener listener) {
        this.listener = listener;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.card_agreement_dialog_title)
                .setMessage(R.string.card_agreement_dialog_message)
                .setPositiveButton(R.string.card_agreement_dialog_agree, (dialog, which) -> listener.onAgree())
                .setNegativeButton(R.string.card_agreement_dialog_decline, (dialog, which) -> listener.onDecline())
                .setNeutralButton(R.string.card_agreement_dialog_read, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here rather than in the builder, so that reading the agreement does not close the dialog.
        ((AlertDialog) requireDialog()).getButton(AlertDialog.BUTTON_NEUTRAL)
                .setOnClickListener(v -> AgreementActivity.start(requireContext()));
    }
}
