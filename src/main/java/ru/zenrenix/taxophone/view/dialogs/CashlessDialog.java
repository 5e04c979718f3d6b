package ru.zenrenix.taxophone.view.dialogs;

/**
 * The close answer of CashlessOfferDialog, for screens that only care that it closed.
 */
public interface CashlessDialog {

    interface Listener {
        void onCashlessDialogDismissed();
    }
}
