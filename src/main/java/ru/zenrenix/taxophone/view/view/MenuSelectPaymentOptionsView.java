/*
 * Brings together a payment option list, a referral code field and a client type button for the
 * main menu, and passes list and referral events on to a PaymentOptionsListener. refresh works out
 * from the client type state and app settings whether the referral field and the client type
 * button are shown, then refreshes the list. The list callbacks call the listener directly, so
 * setListener must run before the list can report anything.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.clienttype.ClientTypeProvider;
import ru.zenrenix.taxophone.provider.clienttype.model.ClientTypeState;
import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.view.view.common.ReferralState;
import ru.zenrenix.taxophone.view.view.state.ViewState;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuSelectPaymentOptionsView extends BaseView implements PaymentOptionsListView.PaymentOptionsListener,
                                                                      ReferralEditTextView.ReferralListener {
    private PaymentOptionsListView paymentOptionsList;
    private ReferralEditTextView referralEditText;
    private ClientTypeButtonView clientTypeButton;
    private PaymentOptionsListener listener;

    public MenuSelectPaymentOptionsView(Context context) {
        super(context);
        initViews();
    }

    public MenuSelectPaymentOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuSelectPaymentOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        View pView = mInflater.inflate(R.layout.layout_main_activity_menu_payment_options_view, this, true);
        clientTypeButton = pView.findViewById(R.id.client_type_button);
        referralEditText = pView.findViewById(R.id.payment_options_referral_edit);
        // The referral field and the option list both report to this view, which maps their events
        // onto PaymentOptionsListener calls.
        referralEditText.setListener(this);
        referralEditText.setState(ReferralState.IN_MENU);
        paymentOptionsList = pView.findViewById(R.id.payment_options_list);
        paymentOptionsList.setViewState(ViewState.MAIN_SCREEN);
        paymentOptionsList.setListener(this);
    }

    private void setClientTypeButtonVisibility(boolean isVisible) {
        clientTypeButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void updateVisibility() {
        ClientTypeState clientTypeState = ClientTypeProvider.getInstance().getClientTypeState();
        // A missing client type state counts as neither cashless nor card.
        boolean isCashlessEnabled = clientTypeState != null && clientTypeState.isCashlessEnabled();
        boolean isCardEnabled = clientTypeState != null && clientTypeState.isCardEnabled();
        boolean isReferralAvailable = AppSettings.getInstance().isReferralAvailable();

        // The referral field is shown when cashless payment is enabled, or when card payment is
        // enabled and referral is unavailable. Example: card on, cashless off and referral
        // available hides it; card on with referral unavailable shows it. The field is refreshed
        // just before it is shown.
        if (isCashlessEnabled || (isCardEnabled && !isReferralAvailable)) {
            referralEditText.refresh();
            referralEditText.setVisibility(View.VISIBLE);
        } else {
            referralEditText.setVisibility(View.GONE);
        }
    }

    public void refreshList() {
        paymentOptionsList.addCard();
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onCardAgreementRequired() {
        // Both a card agreement request and a reselected option are reported as onReferralEdited.
        listener.onReferralEdited();
    }

    @Override
    public void onPaymentsUpdated() {
        // An update to the payments is reported as a chosen payment option.
        listener.onPaymentOptionChosen();
    }

    @Override
    public void onOptionReselected() {
        listener.onReferralEdited();
    }

    public boolean handleBackPress() {
        // The back press counts as handled only when a listener exists and the view is shown, and
        // the listener then receives onBackRequested.
        if (listener != null && isViewShown()) {
            listener.onBackRequested();
            return true;
        }
        return false;
    }

    public void setListener(PaymentOptionsListener listener) {
        this.listener = listener;
    }

    @Override
    public void refresh() {
        // Field visibility is decided first, then the list refreshes, and the client type button
        // follows the provider's enabled flag.
        updateVisibility();
        paymentOptionsList.refresh();
        setClientTypeButtonVisibility(ClientTypeProvider.getInstance().isClientTypeEnabled());
    }

    public interface PaymentOptionsListener {
        void onPaymentOptionChosen();

        void onBackRequested();

        void onReferralEdited();
    }
}
