package ru.zenrenix.taxophone.view.dialogs;

import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * Asks for consent to the card binding agreement, whose HTML text comes from PaymentManager.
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
        String agreement = PaymentManager.getInstance().getAgreementText();
        builder.setTitle(R.string.card_agreement_dialog_title)
                .setMessage(TextUtils.isEmpty(agreement)
                        ? getString(R.string.card_agreement_dialog_message)
                        : HtmlCompat.fromHtml(agreement, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(R.string.card_agreement_dialog_agree, (dialog, which) -> listener.onAgree())
                .setNegativeButton(R.string.card_agreement_dialog_decline, (dialog, which) -> listener.onDecline());
    }
}
