package ru.zenrenix.taxophone;

import android.app.Application;
import android.content.Context;

/**
 * The application object. It is stored when the process creates it, before any other class of the
 * app loads, so static initialisers may read it.
 */
public class TaxophoneApplication extends Application {
    private static TaxophoneApplication instance;

    public TaxophoneApplication() {
        instance = this;
    }

    public static TaxophoneApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context a() {
        return instance;
    }
}
