package ru.zenrenix.taxophone.provider.session;

import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.payment.PaymentManager;

/**
 * The state of the order on screen. reset() drops what belonged to the previously opened order,
 * its crews and payment cache, before another order is opened.
 */
public class SessionProvider {

    private static volatile SessionProvider instance;

    private SessionProvider() {
    }

    public static SessionProvider getInstance() {
        if (instance == null) {
            synchronized (SessionProvider.class) {
                if (instance == null) {
                    instance = new SessionProvider();
                }
            }
        }
        return instance;
    }

    public void reset() {
        CrewManager.getInstance().clear();
        PaymentManager.getInstance().clearCache();
    }
}
