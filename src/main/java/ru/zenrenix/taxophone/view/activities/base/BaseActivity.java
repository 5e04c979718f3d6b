package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

@SuppressLint("Registered")
public class BaseActivity extends FragmentNavigationActivity
{
    /**
     * Uses the view's window token, so the view must be attached to a window.
     */
    protected void hideKeyboard(View view)
    {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (manager != null)
        {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
