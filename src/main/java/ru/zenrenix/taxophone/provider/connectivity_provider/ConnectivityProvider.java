/*
 * Singleton that holds whether the device is connected and publishes changes through a
 * PublishSubject. The state starts as connected. Subscribers receive only the changes made after
 * they subscribe, so isConnected supplies the current value.
 */
package ru.zenrenix.taxophone.provider.connectivity_provider;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.Observable;

public class ConnectivityProvider {

    private static volatile ConnectivityProvider instance;

    private PublishSubject<Boolean> connectedSubject = PublishSubject.create();
    private boolean connected = true;

    public static ConnectivityProvider getInstance() {
        if (instance == null) {
            synchronized (ConnectivityProvider.class) {
                if (instance == null) {
                    instance = new ConnectivityProvider();
                }
            }
        }
        return instance;
    }

    public void markConnected() {
        // Emits only on the change from disconnected to connected. markDisconnected emits false on
        // every call, even when already disconnected.
        if (!connected) {
            connected = true;
            connectedSubject.onNext(true);
        }
    }

    public void markDisconnected() {
        connected = false;
        connectedSubject.onNext(false);
    }

    public Observable<Boolean> observeConnected() {
        return connectedSubject;
    }

    public boolean isConnected() {
        return connected;
    }
}
