// Stand-in for the push-notification service (device registration and message delivery, such as
// Firebase Cloud Messaging), which the app cannot have here. A run or a test hands the app a push
// payload through deliver(); it reaches the app only while a user is registered on this device.
package ru.zenrenix.taxophone.stub.push;

import java.util.HashMap;
import java.util.Map;

public class PushService {

    public interface Listener {
        void onMessage(Map<String, String> data);
    }

    private static String registeredUser;
    private static Listener listener;
    private static Map<String, String> pending;

    public static synchronized void register(String userId) {
        registeredUser = userId;
    }

    public static synchronized String getRegisteredUser() {
        return registeredUser;
    }

    /** Messages delivered before a listener was set are handed to it when it is set. */
    public static synchronized void setListener(Listener messageListener) {
        listener = messageListener;
        if (listener != null && pending != null) {
            listener.onMessage(pending);
            pending = null;
        }
    }

    /** Returns false when no user is registered, as the message then goes nowhere. */
    public static synchronized boolean deliver(Map<String, String> data) {
        if (registeredUser == null) {
            return false;
        }
        if (listener != null) {
            listener.onMessage(new HashMap<>(data));
        } else {
            pending = new HashMap<>(data);
        }
        return true;
    }
}
