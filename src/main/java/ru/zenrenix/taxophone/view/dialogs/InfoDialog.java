/*
 * A one-button message whose title, message and button text are each set either as a string or as
 * a string resource. buildDialog resolves each pair through text(). The button closes the dialog
 * and then runs the runnable from setOnOkListener when one was given.
 */
package ru.zenrenix.taxophone.view.dialogs;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * A message with one button, which closes it and then runs the optional OK listener. Texts are
 * given as strings or as resources; a string wins.
 */
public class InfoDialog extends BaseDialog {

    private String title, message, buttonText;
    /**
     * 0 means no resource. The button falls back to the OK string, while title and message have no
     * fallback.
     */
    private int titleRes, messageRes, buttonTextRes = R.string.dialogs_button_ok;
    private Runnable onOk;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitle(@StringRes int title) {
        titleRes = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessage(@StringRes int message) {
        messageRes = message;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setButtonText(@StringRes int buttonText) {
        buttonTextRes = buttonText;
    }

    public void setOnOkListener(Runnable onOk) {
        this.onOk = onOk;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        builder.setTitle(text(title, titleRes))
                .setMessage(text(message, messageRes))
                .setPositiveButton(text(buttonText, buttonTextRes), (dialog, which) -> {
                    if (onOk != null) {
                        onOk.run();
                    }
                });
    }

    /**
     * A set string is returned as is. Otherwise a non-zero resource id is looked up, and with
     * neither the result is null. For example, setTitle("Error") together with
     * setTitle(R.string.x) shows Error.
     */
    private String text(String text, int res) {
        return text != null || res == 0 ? text : getString(res);
    }
}
