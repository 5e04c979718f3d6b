/*
 * Mirrors the referral status held in AppSettings into one text line. refresh reads the status
 * string and picks the wording; a tap reads the status again, together with the placement given
 * through setState. Nothing is cached, so the text changes only when refresh runs again, which
 * BaseView does on attach. Until setState receives IN_MENU every tap opens the code entry screen,
 * and without a listener a menu tap on a valid invitation does nothing.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.view.activities.ReferralCodeEnterActivity;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.common.ReferralState;

/**
 * Promo code field of the payment options. It shows the invitation the app was opened with, or
 * the entered code. A valid invitation asks for a bank card, which the listener starts; otherwise
 * a tap opens the code entry.
 */
public class ReferralEditTextView extends BaseView {

    public interface ReferralListener {
        void onOptionReselected();
    }

    private TextView textView;
    private ReferralListener listener;
    /**
     * Null until setState is called; only IN_MENU changes what a tap does.
     */
    private ReferralState state;

    public ReferralEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_referral_edit_text_view, this, true);
        textView = findViewById(R.id.referral_edit_text_view_text);
        textView.setOnClickListener(this::onTextClick);
    }

    public void setListener(ReferralListener listener) {
        this.listener = listener;
    }

    public void setState(ReferralState state) {
        this.state = state;
    }

    @Override
    public void refresh() {
        AppSettings settings = AppSettings.getInstance();
        // A string switch compares with equals and throws on null, so the settings must return a
        // non-null status here. Any status not listed falls to the default branch.
        switch (settings.getReferralState()) {
            case "REF_OKAY":
                // The owner's name fills the format argument of the invitation text.
                textView.setText(getContext().getString(R.string.referral_edit_text_view_referral, settings.getReferralOwner()));
                break;
            case "REF_NOT_AUTH":
                textView.setText(R.string.referral_edit_text_view_not_auth);
                break;
            case "REF_WRONG_VTM":
                textView.setText(settings.getWrongVtmMessage(getContext()));
                break;
            case "REF_ALREADY_USED":
                textView.setText(R.string.referral_edit_text_view_used);
                break;
            default:
                // A promo code takes precedence over the referral code. For example, an empty
                // promo code and a referral code "ABC" show the code text built from "ABC".
                String code = !TextUtils.isEmpty(settings.getPromoCode()) ? settings.getPromoCode() : settings.getReferralCode();
                // When neither code is set the text is cleared instead of showing the format with
                // an empty code.
                textView.setText(TextUtils.isEmpty(code) ? null : getContext().getString(R.string.referral_edit_text_view_code, code));
                break;
        }
    }

    /**
     * In the menu a valid invitation leads to binding a card.
     */
    private void onTextClick(View view) {
        // The constant is written first so the comparison also works when the stored status is
        // null.
        if (state == ReferralState.IN_MENU && "REF_OKAY".equals(AppSettings.getInstance().getReferralState())) {
            if (listener != null) listener.onOptionReselected();
        } else {
            ReferralCodeEnterActivity.start(getContext());
        }
    }
}
