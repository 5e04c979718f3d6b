package ru.zenrenix.taxophone.provider.history;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.crew.CrewManager;
import ru.zenrenix.taxophone.provider.crew.model.Crew;
import ru.zenrenix.taxophone.provider.order4.Order;
import ru.zenrenix.taxophone.provider.orders.OrderApi;

/**
 * The user's past orders, loaded from the server and kept in memory until clear().
 */
public class OrdersHistoryManager {
    private static volatile OrdersHistoryManager instance;

    private List<Order> orders = new ArrayList<>();

    public static OrdersHistoryManager getInstance() {
        if (instance == null) {
            synchronized (OrdersHistoryManager.class) {
                if (instance == null) instance = new OrdersHistoryManager();
            }
        }
        return instance;
    }

    /**
     * Loads the whole history (no geo filter, all districts) when subscribed. On failure the
     * previously loaded list is kept.
     */
    public Completable loadHistory() {
        return Completable.fromAction(() -> {
            List<Order> loaded = OrderApi.fetchOrders(AuthProvider.getInstance().getStoredPhone(), false, null, 0);
            orders = loaded != null ? loaded : new ArrayList<>();
        });
    }

    public List<Order> getOrders() {
        return orders;
    }

    /**
     * A crew of the order's tariff (crew group) among the crews loaded now, or null.
     */
    public Crew getCrew(int zoneId, int tariffId) {
        List<Crew> crews = CrewManager.getInstance().getCrews();
        if (crews != null) {
            for (Crew crew : crews) {
                if (crew.getCrewGroupId() == tariffId) {
                    return crew;
                }
            }
        }
        return null;
    }

    public void clear() {
        orders = new ArrayList<>();
    }
}
