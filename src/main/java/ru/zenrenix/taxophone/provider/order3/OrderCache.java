/*
 * A process-wide cache of orders keyed by id in a LongSparseArray, plus the id of the selected
 * order. setOrders replaces all entries with new Orders built from server data. setSelectedId
 * makes sure the selected id has an entry, adding a bare placeholder if needed. removeOrder clears
 * the selection when it removes the selected order. Only creating the instance is synchronized.
 */
package ru.zenrenix.taxophone.provider.order3;

import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.order.model.order.data.OrderData;

public class OrderCache {

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile OrderCache instance;

    /**
     * Null means nothing is selected.
     */
    private Long selectedId;
    private LongSparseArray<Order> orders = new LongSparseArray<>();

    private OrderCache() {
    }

    public static OrderCache getInstance() {
        if (instance == null) {
            synchronized (OrderCache.class) {
                if (instance == null) {
                    instance = new OrderCache();
                }
            }
        }
        return instance;
    }

    public void setSelectedId(long selectedId) {
        this.selectedId = selectedId;

        Order order = getSelected();

        if (order == null) {
            // The placeholder has only its id set; every other field keeps its default. A later
            // setOrders clears it, and if the server list lacks this id, getSelected then returns
            // null.
            order = new Order();
            order.setId(selectedId);

            putOrder(order);
        }
    }

    public void setOrders(List<OrderData> orders) {
        // The cache is cleared first. If two OrderData share an id, the later one wins.
        this.orders.clear();

        for (OrderData orderData : orders) {
            Order order = new Order(orderData);
            this.orders.put(order.getId(), order);
        }
    }

    public void putOrder(Order order) {
        orders.put(order.getId(), order);
    }

    public boolean isSelected(OrderSummary order) {
        // An id of 0 is never treated as selected.
        return order.getId() != 0 && selectedId != null && order.getId() == selectedId;
    }

    public Order getSelected() {
        if (selectedId == null) return null;
        return orders.get(selectedId);
    }

    public void removeOrder(Order order) {
        if (order == null) return;

        long orderId = order.getId();

        if (selectedId != null && selectedId == orderId) {
            selectedId = null;
        }

        orders.remove(orderId);
    }

    public void clearSelection() {
        selectedId = null;
    }

    public List<Order> getAll() {
        // Orders come in ascending id order, because LongSparseArray keeps its keys sorted.
        List result = new ArrayList();
        for (int i = 0; i < orders.size(); i++) {
            result.add(orders.valueAt(i));
        }
        return result;
    }

    public List<Order> getActive() {
        List<Order> result = new ArrayList<>();
        for (int i = 0; i < orders.size(); i++) {
            Order o = orders.valueAt(i);
            if (o != null && o.isActive()) {
                result.add(o);
            }
        }
        return result;
    }
}
