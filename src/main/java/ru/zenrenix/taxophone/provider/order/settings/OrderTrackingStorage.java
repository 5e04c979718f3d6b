package ru.zenrenix.taxophone.provider.order.settings;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.preferences.SettingsStore;

public class OrderTrackingStorage {

    public static Set<String> getNeedToShowCompletionOrderIds() {
        return SettingsStore.getStringSet("need_to_show_completion_order_ids");
    }

    public static void addNeedToShowCompletionOrder(long id) {
        Set<String> oldSet = getNeedToShowCompletionOrderIds();
        // The change is made on a fresh HashSet rather than on the set SettingsStore returned, and
        // the full set is written back. Ids are stored as decimal strings, so adding an id that is
        // already present leaves the set unchanged.
        Set<String> orderIds = new HashSet<>(oldSet);
        orderIds.add(String.valueOf(id));
        SettingsStore.putStringSet("need_to_show_completion_order_ids", orderIds);
    }

    public static void removeNeedToShowCompletionOrder(long id) {
        Set<String> oldSet = getNeedToShowCompletionOrderIds();
        Set<String> orderIds = new HashSet<>(oldSet);
        // Removing an id that is not in the set still rewrites the same set.
        orderIds.remove(String.valueOf(id));
        SettingsStore.putStringSet("need_to_show_completion_order_ids", orderIds);
    }

    public static Set<String> getUntrackedOrderIds() {
        return SettingsStore.getStringSet("untracked_order_ids");
    }

    public static void addUntrackedOrderId(long id) {
        Set<String> oldSet = getUntrackedOrderIds();
        Set<String> orderIds = new HashSet<>(oldSet);
        orderIds.add(String.valueOf(id));
        SettingsStore.putStringSet("untracked_order_ids", orderIds);
    }

    public static void removeUntrackedOrderId(long id) {
        Set<String> oldSet = getUntrackedOrderIds();
        Set<String> orderIds = new HashSet<>(oldSet);
        orderIds.remove(String.valueOf(id));
        SettingsStore.putStringSet("untracked_order_ids", orderIds);
    }

    /**
     * Clears the flag for this order under the current city id. It does nothing when the order id
     * is empty or no city is selected, and returns false on every path.
     */
    public static boolean resetIAmComingStatus(String preOrderId) {
        if (!TextUtils.isEmpty(preOrderId)) {
            if (initAccountSuffix()) {
                SettingsStore.putBoolean("i_am_coming_status" + preOrderId + accountSuffix, false);
            }
        }
        return false;
    }

    /** Whether the client said "I'm coming" for this order under the current city. */
    public static boolean getIAmComingStatus(String orderId) {
        // The && order matters. initAccountSuffix must run and succeed before accountSuffix is
        // read to build the key. An empty id or a missing city gives false without touching
        // storage.
        return !TextUtils.isEmpty(orderId) && initAccountSuffix()
                && SettingsStore.getBoolean("i_am_coming_status" + orderId + accountSuffix);
    }

    public static void setIAmComingStatus(String preOrderId) {
        if (!TextUtils.isEmpty(preOrderId)) {
            if (initAccountSuffix()) {
                // The key is "i_am_coming_status" + order id + city id. For example, order "42" in
                // city "7" gives "i_am_coming_status427".
                SettingsStore.setBoolean("i_am_coming_status" + preOrderId + accountSuffix, true);
            }
        }
    }

    public static void removeIAmComingStatus(String orderId) {
        if (!TextUtils.isEmpty(orderId)) {
            if (initAccountSuffix()) {
                SettingsStore.remove("i_am_coming_status" + orderId + accountSuffix);
            }
        }
    }

    /**
     * Static state shared by every flag method, overwritten by each initAccountSuffix call. It
     * only holds a valid city id right after a call that returned true.
     */
    private static String accountSuffix = null;

    // Перечитывает суффикс ключа при каждом обращении
    private static boolean initAccountSuffix() {
        accountSuffix = CityRepository.getInstance().getCurrentCityId();

        return !TextUtils.isEmpty(accountSuffix);
    }
}
