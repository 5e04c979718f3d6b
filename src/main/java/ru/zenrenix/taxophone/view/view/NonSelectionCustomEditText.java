/*
 * EditText that keeps the cursor fixed at the end of its text and reports a back-key release, with
 * the current text, before the input method handles it.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class NonSelectionCustomEditText extends AppCompatEditText {

    private OnImeBackListener imeBackListener;

    public interface OnImeBackListener {
        void onImeBack(String text);
    }

    public NonSelectionCustomEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public NonSelectionCustomEditText(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    /**
     * On ACTION_UP of the back key the listener gets the text. Every key event, down or up, is
     * then passed to dispatchKeyEvent and its result returned.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (imeBackListener != null) {
                    imeBackListener.onImeBack(getText().toString());
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Any selection other than a cursor at the end is replaced: in "abcdef", a tap at 2 moves the
     * cursor to 6. The setSelection call fires this method again, and that second call reaches
     * super. A null text passes straight through to super.
     */
    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        CharSequence text = getText();
        if (text != null) {
            if (selStart != text.length() || selEnd != text.length()) {
                setSelection(text.length(), text.length());
                return;
            }
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    public void setOnEditTextImeBackListener(OnImeBackListener listener) {
        imeBackListener = listener;
    }
}
