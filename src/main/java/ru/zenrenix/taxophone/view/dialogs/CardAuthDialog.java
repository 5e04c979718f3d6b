package ru.zenrenix.taxophone.view.dialogs;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.dialogs.base.BaseDialog;

/**
 * Card payment check: the user types the amount held on the card or the code the bank sent. OK is
 * enabled only while something is typed.
 */
public class CardAuthDialog extends BaseDialog {

    /**
     * The order screens take the value as a card amount, the finish screen as a payment token;
     * each overrides the pair it needs.
     */
    public interface Listener {
        default void onCardAmountEntered(String value) {
            onCardAuthEntered(value);
        }

        default void onCardAuthEntered(String value) {
        }

        default void onCardAuthCanceled() {
            hideProgress();
        }

        default void hideProgress() {
        }
    }

    private Listener listener;
    private EditText input;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void buildDialog(AlertDialog.Builder builder) {
        input = new EditText(requireContext());
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateOkButton();
            }
        });
        builder.setTitle(R.string.card_auth_dialog_title)
                .setMessage(R.string.card_auth_dialog_message)
                .setView(input)
                .setPositiveButton(R.string.dialogs_button_ok,
                        (dialog, which) -> listener.onCardAmountEntered(input.getText().toString().trim()))
                .setNegativeButton(R.string.dialogs_button_cancel, (dialog, which) -> listener.onCardAuthCanceled());
    }

    @Override
    public void onStart() {
        super.onStart();
        updateOkButton();
    }

    private void updateOkButton() {
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(input.getText().toString().trim()));
        }
    }
}
