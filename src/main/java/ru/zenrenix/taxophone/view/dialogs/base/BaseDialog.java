package ru.zenrenix.taxophone.view.dialogs.base;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.zenrenix.taxophone.view.activities.base.BaseDialogActivity;

/**
 * An alert dialog that subclasses fill in. It may be shown while its host is paused: then the
 * host adds it, without the tag, when it resumes.
 */
public abstract class BaseDialog extends DialogFragment {

    public void show(FragmentManager fragmentManager, String tag, BaseDialogActivity host) {
        if (host.isActivityResumed()) {
            show(fragmentManager, tag);
        } else {
            host.addPendingFragment(this);
        }
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        buildDialog(builder);
        return builder.create();
    }

    protected abstract void buildDialog(AlertDialog.Builder builder);
}
