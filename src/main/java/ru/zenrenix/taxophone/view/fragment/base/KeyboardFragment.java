/*
 * Fragment base class with helpers that show, hide or toggle the soft keyboard through
 * InputMethodManager. Each helper does nothing when the fragment has no context, which is the case
 * when it is not attached, or when the service lookup returns null. Subclasses call them with a
 * focused or attached view where one is needed.
 */
package ru.zenrenix.taxophone.view.fragment.base;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

public class KeyboardFragment extends Fragment {

    protected void showKeyboard(final View view) {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        final InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        //noinspection ConstantConditions
        if (inputMethodManager != null) {
            // SHOW_IMPLICIT is a soft request that the system may decline; the view should already
            // hold focus to receive the input.
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    protected void hideKeyboard(final View view) {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        final InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        //noinspection ConstantConditions
        if (inputMethodManager != null) {
            // Uses the view's window token, so the view must be attached to a window; the flag 0
            // sets no conditions on hiding.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected void toggleKeyboard() {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        final InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        //noinspection ConstantConditions
        if (inputMethodManager != null) {
            // Hides the keyboard if it is shown, otherwise shows it with SHOW_FORCED.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
}
