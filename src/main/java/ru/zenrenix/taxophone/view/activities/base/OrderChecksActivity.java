/*
 * Runs the pre-order checks in a fixed order and reports the outcome through a callback. Each
 * failing check shows a toast or a dialog, reports false and stops. Dialogs that can be confirmed
 * call back into this class, which sets a flag for that check and reruns the checks from the start
 * with the stored callback. The flags skip dialogs already answered in this run. They are reset on
 * success and on the two hard stops, the order limit and an order in the past.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.map.MapSettings;
import ru.zenrenix.taxophone.provider.order.OrderRepository;
import ru.zenrenix.taxophone.provider.order3.OrderDraft;
import ru.zenrenix.taxophone.provider.order.model.tariff.TariffInfo;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.view.dialogs.BonusHintDialog;
import ru.zenrenix.taxophone.view.dialogs.CashlessOfferDialog;
import ru.zenrenix.taxophone.view.dialogs.CrewsNotFoundDialog;
import ru.zenrenix.taxophone.view.dialogs.NonStrictAddressesDialog;
import ru.zenrenix.taxophone.view.dialogs.NotInRadiusDialog;
import ru.zenrenix.taxophone.view.dialogs.PhoneToDialErrorDialog;
import ru.zenrenix.taxophone.view.dialogs.StrictAddressesDialog;
import ru.zenrenix.taxophone.view.dialogs.TariffIncreasedDialog;
import ru.zenrenix.taxophone.view.dialogs.TimezoneWarningDialog;

@SuppressLint("Registered")
public class OrderChecksActivity extends BaseOrderActivity
        implements BonusHintDialog.BonusHintListener,
        CashlessOfferDialog.CashlessOfferListener,
        NonStrictAddressesDialog.NonStrictAddressesListener,
        PhoneToDialErrorDialog.PhoneToDialErrorListener,
        TariffIncreasedDialog.TariffIncreasedListener,
        TimezoneWarningDialog.TimezoneWarningListener {

    /**
     * Receives false every time a check stops the flow and true once everything passes. One order
     * attempt can therefore call it several times, for example false when the bonus dialog appears
     * and then true after it is answered.
     */
    public interface ChecksCompletedListener {
        void onChecksCompleted(boolean result);
    }

    /**
     * Kept so that the dialog listener methods can rerun the checks without the caller passing the
     * listener again.
     */
    private ChecksCompletedListener checksCallback;

    /**
     * Set when the user answers the matching dialog. These flags let a rerun pass that check and
     * survive reruns until clearPendingState is called.
     */
    private boolean nonStrictAddressesConfirmed;
    private boolean bonusHintConfirmed;
    private boolean cashlessOfferConfirmed;
    private boolean tariffIncreaseConfirmed;
    private boolean timezoneConfirmed;

    /**
     * The order of the checks matters. Blocking conditions such as addresses and service area come
     * before the confirmation dialogs. Because every confirmation reruns from the top, the
     * blocking checks are evaluated again each time.
     */
    protected void runPreOrderChecks(ChecksCompletedListener callback) {
        checksCallback = callback;
        OrderDraft orderDraft = OrderRepository.getInstance().getOrderData();

        // Достигнут лимит заказов?
        if (OrderRepository.getInstance().getCrewCount()
                >= OrderRepository.getInstance().getRouteLimit()) {
            // Blocks when the crew count reaches the route limit. With a limit of 3, a count of 3
            // blocks and a count of 2 passes.
            Toast.makeText(this, R.string.orders_max_limit_warning, Toast.LENGTH_LONG).show();
            // Hard stops reset every confirmation, so the next attempt asks all dialogs again.
            clearPendingState();
            callback.onChecksCompleted(false);
            return;
        }

        // Заказ в прошлом?
        if (TimeZoneManager.getInstance().isOrderInPast()) {
            Toast.makeText(this, R.string.activity_main_order_in_past_warning, Toast.LENGTH_SHORT).show();
            clearPendingState();
            callback.onChecksCompleted(false);
            return;
        }

        // Строгие адреса
        if (!OrderRepository.getInstance().validateAddresses()) {
            // This dialog has no listener, so nothing reruns the checks. The confirmation flags
            // are kept, unlike on the hard stops above.
            StrictAddressesDialog dialog = new StrictAddressesDialog();
            dialog.show(getSupportFragmentManager(), "STRICT_ADDRESSES_CHECK_DIALOG_TAG");
            callback.onChecksCompleted(false);
            return;
        }

        // Нестрогие адреса
        if (!OrderRepository.getInstance().areRequiredAddressesFilled()
                && !nonStrictAddressesConfirmed) {
            // Shown only while required addresses are missing and the user has not yet agreed to
            // go on without them.
            NonStrictAddressesDialog dialog = new NonStrictAddressesDialog();
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG");
            callback.onChecksCompleted(false);
            return;
        }

        // В зоне обслуживания?
        if (!MapSettings.getInstance().isInServiceArea()) {
            // Another dead end with no listener. The user must change the order and start the
            // checks again.
            NotInRadiusDialog dialog = new NotInRadiusDialog();
            dialog.show(getSupportFragmentManager(), "NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG");
            callback.onChecksCompleted(false);
            return;
        }


        // A null tariff skips the increased-tariff check instead of blocking.
        TariffInfo tariffInfo = OrderRepository.getInstance().getOrderInfo();

        // Повышенный тариф
        if (!tariffIncreaseConfirmed && tariffInfo != null && tariffInfo.isIncreased()) {
            TariffIncreasedDialog dialog = new TariffIncreasedDialog();
            // Not cancelable, so the flow goes on only through onTariffIncreaseConfirmed. There is
            // no decline path in this class.
            dialog.setCancelable(false);
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "TARIFF_INCREASED_TAG");
            callback.onChecksCompleted(false);
            return;
        }

        // Бонус
        if (PaymentManager.getInstance().isBonusAvailable() && !bonusHintConfirmed) {
            // Both answers set bonusHintConfirmed, so the dialog appears at most once per run
            // whichever choice is made.
            BonusHintDialog dialog = new BonusHintDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "BONUS_HINT_DIALOG_TAG");
            callback.onChecksCompleted(false);
            return;
        }

        // Предложение "Безнал"
        if (PaymentManager.getInstance().isCashlessOfferAvailable()
                && !PaymentManager.getInstance().isCashlessOfferShown()
                && !cashlessOfferConfirmed) {
            // Skipped if the payment manager reports the offer as already shown, even in a new run
            // where cashlessOfferConfirmed has been reset.
            CashlessOfferDialog dialog = new CashlessOfferDialog();
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "CASHLESS_OFFER_DIALOG_TAG");
            callback.onChecksCompleted(false);
            return;
        }

        // Нет экипажей
        if (orderDraft != null && !orderDraft.isReadOnly()
                && OrderRepository.getInstance().isPaymentPending()
                && CrewManager.getInstance().getCrewList() != null
                && CrewManager.getInstance().getCrewList().isEmpty()) {
            // A null crew list passes this check; only a non-null empty list blocks. It applies
            // only to drafts that are not read-only with a pending payment.
            CrewsNotFoundDialog dialog = new CrewsNotFoundDialog();
            dialog.show(getSupportFragmentManager(), "CREWS_NOT_FOUND_DIALOG_TAG");
            callback.onChecksCompleted(false);
            return;
        }

        // Неверный номер для набора.
        String sharedLink = OrderRepository.getInstance().getSharedLink();
        // An empty or null link skips the check. A non-empty link must pass
        // AuthProvider.isValidCode.
        if (!TextUtils.isEmpty(sharedLink) && !AuthProvider.getInstance().isValidCode(sharedLink)) {
            PhoneToDialErrorDialog dialog = new PhoneToDialErrorDialog();
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
            callback.onChecksCompleted(false);
            return;
        }

        // Разница часового пояса
        if (orderDraft != null
                && !timezoneConfirmed
                && orderDraft.isReadOnly()
                && !TimeZoneManager.getInstance().getCurrentTimeZone().equals(orderDraft.getPaymentMethod())) {
            // Applies only to read-only drafts. It compares the current time zone with the draft's
            // getPaymentMethod() value using equals, so getCurrentTimeZone() must not return null
            // here.
            TimezoneWarningDialog dialog = new TimezoneWarningDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "TIMEZONE_WARNING_DIALOG_TAG");
            callback.onChecksCompleted(false);
            return;
        }

        // Все проверки пройдены.
        clearPendingState();
        // Flags are cleared before reporting success, so a later order starts with every dialog
        // armed again.
        callback.onChecksCompleted(true);
    }

    protected void clearPendingState() {
        nonStrictAddressesConfirmed = false;
        bonusHintConfirmed = false;
        cashlessOfferConfirmed = false;
        tariffIncreaseConfirmed = false;
        timezoneConfirmed = false;
    }

    @Override
    public void onNonStrictAddressesConfirmed() {
        // Each confirmation handler sets its flag before rerunning. Reversing that order would
        // show the same dialog again in a loop.
        nonStrictAddressesConfirmed = true;
        runPreOrderChecks(checksCallback);
    }

    @Override
    public void onTariffIncreaseConfirmed() {
        tariffIncreaseConfirmed = true;
        runPreOrderChecks(checksCallback);
    }

    @Override
    public void onBonusUseConfirmed() {
        // Records the choice in the bonus controller before the rerun, so later checks and the
        // caller see the updated bonus state.
        bonusHintConfirmed = true;
        PaymentManager.getInstance().getBonusController().setBonusUsed(true);
        runPreOrderChecks(checksCallback);
    }

    @Override
    public void onBonusDeclined() {
        bonusHintConfirmed = true;
        PaymentManager.getInstance().getBonusController().setBonusUsed(false);
        runPreOrderChecks(checksCallback);
    }

    @Override
    public void onCashlessOfferAccepted() {
        cashlessOfferConfirmed = true;
        PaymentManager.getInstance().getBonusController().acceptCashlessOffer();
        runPreOrderChecks(checksCallback);
    }

    @Override
    public void onCashlessOfferDeclined() {
        // Declining still counts as answered, so the offer is not shown again in this run.
        cashlessOfferConfirmed = true;
        PaymentManager.getInstance().getBonusController().declineCashlessOffer();
        runPreOrderChecks(checksCallback);
    }

    @Override
    public void onTimezoneWarningConfirmed() {
        timezoneConfirmed = true;
        runPreOrderChecks(checksCallback);
    }

    /**
     * Dismissal sets no flag and does not rerun, so the flow simply stops with the false already
     * reported.
     */
    @Override
    public void onCashlessDialogDismissed() {
    }

    @Override
    public void onBonusDialogDismissed() {
    }
}
