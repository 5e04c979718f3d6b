package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

@SuppressLint("Registered")
public class InitialRedirectActivity extends DialogActivity
{
    /**
     * Opens the initial screen and finishes this one when the city repository needs
     * initialization.
     */
    protected void redirectToInitial()
    {
        if (CityRepository.getInstance().isInitializationRequired())
        {
            InitialActivity.start(this);
            finish();
        }
    }
}
