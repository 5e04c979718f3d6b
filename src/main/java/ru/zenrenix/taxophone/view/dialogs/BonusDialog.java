package ru.zenrenix.taxophone.view.dialogs;

/**
 * The close answer of BonusHintDialog, for screens that only care that it closed.
 */
public interface BonusDialog {

    interface Listener {
        void onBonusDialogDismissed();
    }
}
