/*
 * Shows each dialog type of the app on a SelectCityActivity host and checks which listener
 * callback each button, or a cancel, reaches; every callback records a word in a shared list. The
 * helpers build a fresh dialog from a Supplier for every check, clear that list, show the dialog
 * through its own show method and drain the main looper so that fragment transactions and clicks
 * take effect before results are read. Later steps cover dialogs that read their arguments, the
 * card amount dialog whose OK button depends on input, and a dialog shown while the host is
 * paused.
 */
package ru.zenrenix.taxophone.view.dialogs;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.provider.driver.model.DriverProfile;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Words recorded by the listeners of the dialog under test; press and cancel clear it before
     * each dialog is built.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Activity that owns the fragment manager every dialog is shown with; it is set at the start
     * of the test, so the helpers fail if used before that.
     */
    private ActivityController<SelectCityActivity> host;

    private AlertDialog show(BaseDialog dialog) {
        dialog.show(host.get().getSupportFragmentManager(), "DIALOG", host.get());
        // Showing goes through a fragment transaction, so the dialog exists only after the main
        // looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast needs every dialog here to build an androidx AlertDialog, which getButton
        // relies on.
        return (AlertDialog) dialog.getDialog();
    }

    /** Shows a new dialog, presses the button and returns what its listener heard. */
    private List<String> press(Supplier<BaseDialog> dialog, int button) {
        heard.clear();
        show(dialog.get()).getButton(button).performClick();
        // The looper is drained again so that listeners reached by the click have run before the
        // recorded words are read.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy is returned so that the next helper call, which clears the shared list, cannot
        // change a result already taken.
        return new ArrayList<>(heard);
    }

    private List<String> cancel(Supplier<BaseDialog> dialog) {
        heard.clear();
        // Cancel takes the path of a back press or a touch outside, apart from any button, so
        // cancel listeners can be checked on their own.
        show(dialog.get()).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(heard);
    }

    /**
     * Depth-first search for the first EditText under a view, or null when there is none; the
     * amount field is reached through the dialog's window, not by id.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Bundle carrying a single int argument, for dialogs that read their settings from arguments.
     */
    private static Bundle args(String key, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt(key, value);
        return bundle;
    }

    @Test
    public void everyButtonReachesItsListenerAndADialogOfAPausedScreenWaits() {
        // setup takes the host through create, start and resume, so dialogs are shown on a resumed
        // screen until the pause at the end.
        host = Robolectric.buildActivity(SelectCityActivity.class).setup();
        // Expected result when a button reaches no listener.
        List<String> none = List.of();

        assertEquals(List.of("ok"), press(() -> { InfoDialog d = new InfoDialog(); d.setOnOkListener(() -> heard.add("ok")); return d; }, BUTTON_POSITIVE));
        assertEquals(List.of("ok"), press(() -> { MessageDialog d = new MessageDialog(); d.setAction(() -> heard.add("ok")); return d; }, BUTTON_POSITIVE));
        assertEquals(List.of("logout"), press(() -> { LogoutDialog d = new LogoutDialog(); d.setListener(() -> heard.add("logout")); return d; }, BUTTON_POSITIVE));
        Supplier<BaseDialog> action = () -> { ActionDialog d = new ActionDialog(); d.setOnConfirmListener(() -> heard.add("yes")); return d; };
        assertEquals(List.of("yes"), press(action, BUTTON_POSITIVE));
        // The negative button of the action dialog must call nothing; only positive reaches the
        // confirm listener.
        assertEquals(none, press(action, BUTTON_NEGATIVE));
        assertEquals(List.of("cancelled"), press(() -> { CancelOrderDialog d = new CancelOrderDialog(); d.setOnConfirmed(() -> heard.add("cancelled")); return d; }, BUTTON_POSITIVE));
        Supplier<BaseDialog> wait = () -> {
            WaitDialog d = new WaitDialog();
            d.setOnChangePaymentListener(() -> heard.add("payment"));
            d.setOnCancelOrderListener(() -> heard.add("cancel"));
            return d;
        };
        // Positive goes to changing the payment and negative to cancelling the order, each through
        // its own listener.
        assertEquals(List.of("payment"), press(wait, BUTTON_POSITIVE));
        assertEquals(List.of("cancel"), press(wait, BUTTON_NEGATIVE));

        Supplier<BaseDialog> update = () -> {
            AppUpdateDialog d = new AppUpdateDialog();
            d.setListener(new AppUpdateDialog.AppUpdateListener() {
                public void onRateAppClicked() { heard.add("store"); }
                public void onDialogDismissed() { heard.add("exit"); }
            });
            return d;
        };
        assertEquals(List.of("store"), press(update, BUTTON_POSITIVE));
        assertEquals(List.of("exit"), press(update, BUTTON_NEGATIVE));
        // Cancelling the update dialog reports the same dismissal as its negative button.
        assertEquals(List.of("exit"), cancel(update));
        Supplier<BaseDialog> deprecated = () -> {
            DeprecatedVersionDialog d = new DeprecatedVersionDialog();
            d.setListener(new DeprecatedVersionDialog.DeprecatedVersionListener() {
                public void onUpdate() { heard.add("update"); }
                public void onContinue() { heard.add("continue"); }
            });
            return d;
        };
        assertEquals(List.of("update"), press(deprecated, BUTTON_POSITIVE));
        assertEquals(List.of("continue"), press(deprecated, BUTTON_NEGATIVE));
        // As with the update dialog, a cancel reports the same as the negative button, here
        // onContinue.
        assertEquals(List.of("continue"), cancel(deprecated));
        // Positive on the exit dialog must reach onDialogDismissed, not onRateAppClicked or
        // onAlternativeAction.
        assertEquals(List.of("exit"), press(() -> {
            ExitDialog d = new ExitDialog();
            d.setListener(new ExitDialog.Listener() {
                public void onRateAppClicked() { heard.add("store"); }
                public void onDialogDismissed() { heard.add("exit"); }
                public void onAlternativeAction() { heard.add("call"); }
            });
            return d;
        }, BUTTON_POSITIVE));

        // The service is closed: exit, or call the phone when there is one.
        for (String phone : new String[]{"+79000000001", null}) {
            // Two runs, one with a number and one with null; the loop variable is effectively
            // final in each run, so the Supplier can capture it.
            Supplier<BaseDialog> closed = () -> {
                CallAndExitDialog d = new CallAndExitDialog();
                // The work status is passed as the code of ServiceClosed under workStatus, with
                // the number under phone.
                Bundle bundle = args("workStatus", DriverProfile.WorkStatus.ServiceClosed.getCode());
                bundle.putString("phone", phone);
                d.setArguments(bundle);
                d.setListener(new CallAndExitDialog.CallAndExitListener() {
                    public void onDialogDismissed() { heard.add("exit"); }
                    public void onAlternativeAction() { heard.add("called"); }
                });
                return d;
            };
            assertEquals(List.of("exit"), press(closed, BUTTON_NEGATIVE));
            if (phone != null) {
                assertEquals(List.of("called"), press(closed, BUTTON_POSITIVE));
                // Positive both notifies the listener and starts a dial intent whose data is tel:
                // followed by the number.
                Intent dial = shadowOf(host.get()).getNextStartedActivity();
                assertEquals("tel:" + phone, dial.getDataString());
            } else {
                // Without a number the positive button is not shown at all.
                assertFalse(show(closed.get()).getButton(BUTTON_POSITIVE).isShown());
            }
        }

        Supplier<BaseDialog> city = () -> {
            CityOfferDialog d = new CityOfferDialog();
            d.setCityName("Демоград");
            d.setListener(new CityOfferDialog.CityOfferListener() {
                public void onAccept() { heard.add("accept"); }
                public void onDecline() { heard.add("decline"); }
            });
            return d;
        };
        assertEquals(List.of("accept"), press(city, BUTTON_POSITIVE));
        assertEquals(List.of("decline"), press(city, BUTTON_NEGATIVE));
        Supplier<BaseDialog> service = () -> {
            ServiceOfferDialog d = new ServiceOfferDialog();
            d.setListener(new ServiceOfferDialog.ServiceOfferListener() {
                public void onAccept() { heard.add("accept"); }
                public void onDecline() { heard.add("decline"); }
            });
            return d;
        };
        assertEquals(List.of("accept"), press(service, BUTTON_POSITIVE));
        assertEquals(List.of("decline"), press(service, BUTTON_NEGATIVE));

        // The order checks and the payment choices.
        assertEquals(List.of("deleted 2"), press(() -> {
            ArrivalAddressDeleteDialog d = new ArrivalAddressDeleteDialog();
            // The index 2 given in the arguments must come back to the listener unchanged, giving
            // deleted 2.
            d.setArguments(args("ARRIVAL_ADDRESS_DELETE_INDEX", 2));
            d.setListener(index -> heard.add("deleted " + index));
            return d;
        }, BUTTON_POSITIVE));
        assertEquals(List.of("go on"), press(() -> { NonStrictAddressesDialog d = new NonStrictAddressesDialog(); d.setListener(() -> heard.add("go on")); return d; }, BUTTON_POSITIVE));
        assertEquals(List.of("agreed"), press(() -> { TariffIncreasedDialog d = new TariffIncreasedDialog(); d.setListener(() -> heard.add("agreed")); return d; }, BUTTON_POSITIVE));
        assertEquals(List.of("ok"), press(() -> { TimezoneWarningDialog d = new TimezoneWarningDialog(); d.setListener(() -> heard.add("ok")); return d; }, BUTTON_POSITIVE));
        assertEquals(List.of("ok"), press(() -> {
            PhoneToDialErrorDialog d = new PhoneToDialErrorDialog();
            d.setListener(new PhoneToDialErrorDialog.PhoneToDialErrorListener() {
                public void onPhoneToDialErrorConfirmed() { heard.add("ok"); }
            });
            return d;
        }, BUTTON_POSITIVE));
        assertEquals(List.of("deleted"), press(() -> { CardDeleteDialog d = new CardDeleteDialog(); d.setListener(() -> heard.add("deleted")); return d; }, BUTTON_POSITIVE));
        Supplier<BaseDialog> bonus = () -> {
            BonusHintDialog d = new BonusHintDialog();
            d.setListener(new BonusHintDialog.BonusHintListener() {
                public void onBonusUseConfirmed() { heard.add("use"); }
                public void onBonusDeclined() { heard.add("decline"); }
                public void onBonusDialogDismissed() { heard.add("close"); }
            });
            return d;
        };
        assertEquals(List.of("use"), press(bonus, BUTTON_POSITIVE));
        assertEquals(List.of("decline"), press(bonus, BUTTON_NEGATIVE));
        // The bonus hint uses all three buttons: positive uses the bonus, negative declines it and
        // neutral only closes.
        assertEquals(List.of("close"), press(bonus, BUTTON_NEUTRAL));
        Supplier<BaseDialog> cashless = () -> {
            CashlessOfferDialog d = new CashlessOfferDialog();
            d.setListener(new CashlessOfferDialog.CashlessOfferListener() {
                public void onCashlessOfferAccepted() { heard.add("accept"); }
                public void onCashlessOfferDeclined() { heard.add("decline"); }
                public void onCashlessDialogDismissed() { heard.add("dismissed"); }
            });
            return d;
        };
        assertEquals(List.of("accept"), press(cashless, BUTTON_POSITIVE));
        assertEquals(List.of("decline"), press(cashless, BUTTON_NEGATIVE));
        // For the cashless offer, a cancel is reported through its own dismissed callback,
        // separate from decline.
        assertEquals(List.of("dismissed"), cancel(cashless));
        Supplier<BaseDialog> agreement = () -> {
            CardAgreementDialog d = new CardAgreementDialog();
            d.setListener(new CardAgreementDialog.CardAgreementListener() {
                public void onAgree() { heard.add("agree"); }
                public void onDecline() { heard.add("decline"); }
            });
            return d;
        };
        assertEquals(List.of("agree"), press(agreement, BUTTON_POSITIVE));
        assertEquals(List.of("decline"), press(agreement, BUTTON_NEGATIVE));
        Supplier<BaseDialog> rate = () -> {
            RateAppDialog d = new RateAppDialog();
            d.setListener(new RateAppDialog.Listener() {
                public void onRateNow() { heard.add("rate"); }
                public void onNotNow() { heard.add("later"); }
                public void onDoNotAsk() { heard.add("never"); }
            });
            return d;
        };
        assertEquals(List.of("rate"), press(rate, BUTTON_POSITIVE));
        // In the rate dialog neutral means later and negative reaches onDoNotAsk.
        assertEquals(List.of("later"), press(rate, BUTTON_NEUTRAL));
        assertEquals(List.of("never"), press(rate, BUTTON_NEGATIVE));

        // The card amount: OK only once something is typed; cancel is heard too.
        Supplier<BaseDialog> amount = () -> {
            CardAuthDialog d = new CardAuthDialog();
            d.setListener(new CardAuthDialog.Listener() {
                public void onCardAmountEntered(String value) { heard.add("amount " + value); }
                public void onCardAuthCanceled() { heard.add("cancel"); }
            });
            return d;
        };
        // Built by hand instead of with press, because text must be typed between showing the
        // dialog and clicking.
        heard.clear();
        AlertDialog card = show(amount.get());
        // OK starts disabled while the field is empty.
        assertFalse(card.getButton(BUTTON_POSITIVE).isEnabled());
        EditText input = editText(card.getWindow().getDecorView());
        // Typing enables OK straight away, and the value reaches the listener with its surrounding
        // spaces trimmed: " 150 " arrives as 150.
        input.setText(" 150 ");
        assertTrue(card.getButton(BUTTON_POSITIVE).isEnabled());
        card.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("amount 150"), heard);
        assertEquals(List.of("cancel"), press(amount, BUTTON_NEGATIVE));

        // A dialog for a paused screen is shown once the screen resumes.
        host.pause();
        // Because of the pause above, this show call meets a screen that is not resumed.
        InfoDialog later = new InfoDialog();
        later.setMessage("later");
        later.show(host.get().getSupportFragmentManager(), "LATER", host.get());
        shadowOf(Looper.getMainLooper()).idle();
        // While the host is paused, no dialog has been created yet.
        assertNull(later.getDialog());
        host.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Resuming the host must bring the pending dialog up without another show call.
        assertTrue(later.isShowing());
    }
}
