package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Leaves the app: the main screen starts it (CLEAR_TOP) when the user exits, and it closes the
 * whole task at once, so nothing of the app stays on the back stack or in the recent list.
 */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }
}
