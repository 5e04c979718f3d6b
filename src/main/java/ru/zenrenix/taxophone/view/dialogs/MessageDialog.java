/*
 * Renames two InfoDialog calls. setAction sets the OK runnable, and showDialog goes through
 * BaseDialog.show, which shows the dialog now or leaves it pending while the host is paused.
 */
package ru.zenrenix.taxophone.view.dialogs;

import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.view.activities.base.BaseDialogActivity;

/**
 * InfoDialog under the names the payment screens use.
 */
public class MessageDialog extends InfoDialog {

    public void setAction(Runnable action) {
        setOnOkListener(action);
    }

    public void showDialog(FragmentManager fragmentManager, String tag, BaseDialogActivity host) {
        show(fragmentManager, tag, host);
    }
}
