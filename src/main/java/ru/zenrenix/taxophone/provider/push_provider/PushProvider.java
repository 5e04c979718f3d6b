package ru.zenrenix.taxophone.provider.push_provider;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.stub.push.PushService;

/**
 * Keeps the last push payload for the screens to act on. Payload keys: "order_id" (an order to
 * open), "news_id" (a news item to show), "logout" and "forced" ("true" for a logout push and a
 * forced one). The device is registered with the push service under the user's login.
 */
public class PushProvider {

    private static volatile PushProvider instance;

    private Map<String, String> pushData;
    private String pushOrderId;
    private boolean logoutHandled;

    private PushProvider() {
        PushService.setListener(this::setPushData);
    }

    public static PushProvider getInstance() {
        if (instance == null) {
            synchronized (PushProvider.class) {
                if (instance == null) {
                    instance = new PushProvider();
                }
            }
        }
        return instance;
    }

    public void registerDevice() {
        PushService.register(AuthProvider.getInstance().getLogin());
    }

    public void setPushData(Map<String, String> data) {
        pushData = data != null ? new HashMap<>(data) : null;
        pushOrderId = data != null ? data.get("order_id") : null;
        logoutHandled = false;
    }

    public void setPushOrderId(String orderId) {
        pushOrderId = orderId;
    }

    public boolean hasOrderPush() {
        return pushOrderId != null;
    }

    public String getOrderPushId() {
        return pushOrderId;
    }

    public boolean isNewsPending() {
        return pushData != null && pushData.containsKey("news_id");
    }

    // Hands the pending news id over once; null when there is none.
    public String takeNewsId() {
        return pushData != null ? pushData.remove("news_id") : null;
    }

    public boolean hasLogoutPush() {
        return pushData != null && Boolean.parseBoolean(pushData.get("logout"));
    }

    public boolean isLogoutForced() {
        return pushData != null && Boolean.parseBoolean(pushData.get("forced"));
    }

    public boolean isLogoutHandled() {
        return logoutHandled;
    }

    public void setLogoutHandled(boolean logoutHandled) {
        this.logoutHandled = logoutHandled;
    }

    public void clear() {
        pushData = null;
        pushOrderId = null;
        logoutHandled = false;
    }
}
