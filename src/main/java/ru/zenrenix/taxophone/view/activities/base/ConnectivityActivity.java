/*
 * Adds network monitoring to an activity. registerConnectivityReceiver registers a
 * ConnectivityListener broadcast receiver for the connectivity-change action and subscribes to
 * ConnectivityProvider's connected stream. unregisterConnectivityReceiver undoes both. Whenever
 * the stream reports a change to connected, the onConnectivityRestored hook runs; it does nothing
 * here, and subclasses can override it. Stream errors go to ErrorLogger. The receiver and the
 * subscription are kept in fields between the two calls, so each register call needs a matching
 * unregister call.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.IntentFilter;

import ru.zenrenix.taxophone.provider.connectivity_provider.ConnectivityProvider;
import ru.zenrenix.taxophone.provider.connectivity_provider.internal.ConnectivityListener;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;

/**
 * Класс активити с мониторингом подключения к сети
 */
@SuppressLint("Registered")
public class ConnectivityActivity extends InitialRedirectActivity
{
    private ConnectivityListener connectivityListener;
    private io.reactivex.disposables.Disposable connectivityDisposable;

    private void onSuggestedOpened()
    {
        // The provider is subscribed on a new thread, but values arrive on the main thread so the
        // hook can touch views. distinctUntilChanged drops repeats, so the values true, true,
        // false, true call the hook twice.
        connectivityDisposable = ConnectivityProvider.getInstance().observeConnected()
                .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(this::onConnectivityChanged,
                        ConnectivityActivity::logConnectivityError);
    }

    private void onConnectivityChanged(Boolean isConnected) throws Exception
    {
        // A false value is ignored, so only a change to the connected state reaches the hook.
        if (isConnected)
        {
            onConnectivityRestored();
        }
    }

    private static void logConnectivityError(Throwable throwable) throws Exception
    {
        ErrorLogger.getInstance().log(throwable);
    }

    protected void onConnectivityRestored() {}

    protected void registerConnectivityReceiver()
    {
        connectivityListener = new ConnectivityListener();
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityListener, intentFilter);

        // The stream subscription starts only after the receiver has been registered.
        onSuggestedOpened();
    }

    protected void unregisterConnectivityReceiver()
    {
        // The null check makes the receiver step a no-op when register was never called. The field
        // is cleared so that a second unregister does not pass the same receiver again.
        if (connectivityListener != null)
        {
            unregisterReceiver(connectivityListener);
            connectivityListener = null;
        }

        // The disposable field is not cleared, but disposing an already disposed RxJava
        // subscription again has no effect.
        if (connectivityDisposable != null)
        {
            connectivityDisposable.dispose();
        }
    }
}
