package ru.zenrenix.taxophone;

import android.app.Application;
import android.content.Context;

import io.reactivex.plugins.RxJavaPlugins;

import ru.zenrenix.taxophone.provider.errors.ErrorLogger;

/**
 * The application object. It is stored when the process creates it, before any other class of the
 * app loads, so static initialisers may read it.
 */
public class TaxophoneApplication extends Application {
    private static TaxophoneApplication instance;

    public TaxophoneApplication() {
        instance = this;
    }

    /** Rx errors no subscriber can take any more go to ErrorLogger, not to the thread's handler. */
    @Override
    public void onCreate() {
        super.onCreate();
        RxJavaPlugins.setErrorHandler(ErrorLogger.getInstance()::logError);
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
