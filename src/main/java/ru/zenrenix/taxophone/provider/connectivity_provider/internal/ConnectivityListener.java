/*
 * Turns each connectivity broadcast into one call on ConnectivityProvider: connected when an
 * active network exists and reports itself connected, disconnected otherwise.
 */
package ru.zenrenix.taxophone.provider.connectivity_provider.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.zenrenix.taxophone.provider.connectivity_provider.ConnectivityProvider;

/**
 * Receives CONNECTIVITY_ACTION and passes the state of the active network to ConnectivityProvider.
 */
public class ConnectivityListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network at all counts as disconnected, the same as a network that is not yet
        // connected.
        if (network != null && network.isConnected()) {
            ConnectivityProvider.getInstance().markConnected();
        } else {
            ConnectivityProvider.getInstance().markDisconnected();
        }
    }
}
