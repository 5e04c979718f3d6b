/*
 * Keeps a flag that is true from onResume until the next onPause and exposes it through
 * isActivityResumed. It is false before the first resume.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

@SuppressLint("Registered")
public class ResumeTrackingActivity extends LocationBaseActivity {
    private boolean resumed;

    public boolean isActivityResumed() {
        return resumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }
}
