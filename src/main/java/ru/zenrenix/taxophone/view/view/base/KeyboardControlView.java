/*
 * A FrameLayout base class that shows or hides the soft keyboard through the system
 * InputMethodManager; subclasses call these helpers.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class KeyboardControlView extends FrameLayout {
    public KeyboardControlView(Context context) {
        super(context);
    }

    public KeyboardControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void showKeyboard() {
        if (getContext() == null) return;

        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (manager != null) {
            // The focused view is searched across the whole root hierarchy. When nothing has
            // focus, this view is used as the target instead, and SHOW_FORCED asks for the
            // keyboard regardless of how input started.
            View focused = getRootView().findFocus();
            manager.showSoftInput(focused != null ? focused : this, InputMethodManager.SHOW_FORCED);
        }
    }

    protected void hideKeyboard(View contentView) {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (manager != null) {
            // The keyboard is hidden by the window token of the given view, so that view must
            // belong to the window that owns the input.
            manager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        }
    }
}
