package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

import ru.zenrenix.taxophone.provider.settings.AppSettings;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

@SuppressLint("Registered")
public class InitialRedirectActivity extends DialogActivity
{
    /**
     * Opens the initial screen and finishes this one while the session is not initialized: at
     * a clean start, and after an ended order or a logout cleared the session data.
     */
    protected void redirectToInitial()
    {
        if (!AppSettings.getInstance().isInitialized())
        {
            InitialActivity.start(this);
            finish();
        }
    }
}
