package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.provider.city.model.City;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;
import ru.zenrenix.taxophone.view.dialogs.CashlessDialog;
import ru.zenrenix.taxophone.view.dialogs.CashlessOfferDialog;
import ru.zenrenix.taxophone.view.dialogs.ExitDialog;
import ru.zenrenix.taxophone.view.dialogs.LogoutDialog;

/**
 * Dialog helpers of the screens. Dialogs shown while the activity is paused wait in the queue of
 * addPendingFragment until it resumes.
 */
@SuppressLint("Registered")
public abstract class BaseDialogActivity extends OrderChecksActivity
{
    public abstract void addPendingFragment(DialogFragment fragment);

    public FragmentManager getDialogFragmentManager()
    {
        return getSupportFragmentManager();
    }

    /**
     * The offer outside the order checks: either answer is applied at once, and the listener hears
     * of every close.
     */
    protected void showCashlessDialog(CashlessDialog.Listener listener)
    {
        CashlessOfferDialog dialog = new CashlessOfferDialog();
        dialog.setListener(new CashlessOfferDialog.CashlessOfferListener()
        {
            @Override
            public void onCashlessOfferAccepted()
            {
                PaymentManager.getInstance().getBonusController().acceptCashlessOffer();
                listener.onCashlessDialogDismissed();
            }

            @Override
            public void onCashlessOfferDeclined()
            {
                PaymentManager.getInstance().getBonusController().declineCashlessOffer();
                listener.onCashlessDialogDismissed();
            }

            @Override
            public void onCashlessDialogDismissed()
            {
                listener.onCashlessDialogDismissed();
            }
        });
        dialog.show(getSupportFragmentManager(), "CASHLESS_OFFER_DIALOG_TAG", this);
    }

    protected void showLogoutDialog(LogoutDialog.Listener listener)
    {
        LogoutDialog dialog = new LogoutDialog();
        dialog.setListener(listener);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "LOGOUT_DIALOG_TAG", this);
    }

    /**
     * Only for activities that are ExitDialog listeners themselves.
     */
    protected void confirmExit()
    {
        ExitDialog dialog = new ExitDialog();
        dialog.setListener((ExitDialog.Listener) this);
        dialog.show(getSupportFragmentManager(), "EXIT_DIALOG_TAG", this);
    }

    /**
     * Runs the pre-order checks; their dialogs may stop the chain, and the listener gets true only
     * when every check passed.
     */
    protected void showSelectCrewDialog(ChecksCompletedListener listener)
    {
        runPreOrderChecks(listener);
    }

    protected void selectCity(City city)
    {
        onVtmChosen(city);
    }
}
