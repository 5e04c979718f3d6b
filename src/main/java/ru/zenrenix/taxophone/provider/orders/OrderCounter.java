/*
 * Reads the "orders_count" integer from the shared ConfigRepository singleton on every call.
 */
package ru.zenrenix.taxophone.provider.orders;

import ru.zenrenix.taxophone.provider.config.ConfigRepository;

public class OrderCounter {
    public int getOrdersCount() {
        return ConfigRepository.getInstance().getInt("orders_count");
    }
}
