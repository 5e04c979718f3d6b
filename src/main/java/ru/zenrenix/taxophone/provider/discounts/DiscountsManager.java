package ru.zenrenix.taxophone.provider.discounts;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.config.ConfigRepository;
import ru.zenrenix.taxophone.provider.discounts.model.Discount;
import ru.zenrenix.taxophone.provider.driver.model.DriverProfile;
import ru.zenrenix.taxophone.provider.preferences.SettingsStore;

/**
 * Discount and guide cards from the customization ("discounts"). The guide pager is pending and
 * the discounts screen is due until each has been shown for the list as it is now; what was
 * shown is kept in the settings store.
 */
public class DiscountsManager {

    private static final String KEY_GUIDES_SHOWN = "discounts_guides_shown";
    private static final String KEY_DISCOUNTS_SHOWN = "discounts_shown";

    private static volatile DiscountsManager instance;

    private List<Discount> discounts;
    private DriverProfile source;

    private DiscountsManager() {
    }

    public static DiscountsManager getInstance() {
        if (instance == null) {
            synchronized (DiscountsManager.class) {
                if (instance == null) {
                    instance = new DiscountsManager();
                }
            }
        }
        return instance;
    }

    // Read again whenever the customization changes.
    public List<Discount> getDiscounts() {
        DriverProfile config = ConfigRepository.getInstance().getConfig();
        if (discounts == null || source != config) {
            source = config;
            JsonElement list = config != null ? config.getData().get("discounts") : null;
            discounts = list != null && list.isJsonArray()
                    ? new Gson().fromJson(list, new TypeToken<List<Discount>>() {}.getType())
                    : new ArrayList<>();
        }
        return discounts;
    }

    /**
     * Takes the list as the one shown on the discounts screen.
     */
    public void setDiscounts(List<Discount> discounts) {
        this.discounts = discounts;
        SettingsStore.putString(KEY_DISCOUNTS_SHOWN, new Gson().toJson(discounts));
    }

    // The list is read from the customization again on next use.
    public void reset() {
        discounts = null;
    }

    public boolean isDiscountAvailable() {
        return !getDiscounts().isEmpty();
    }

    public boolean isDiscountPending() {
        return !new Gson().toJson(getDiscounts()).equals(SettingsStore.getString(KEY_GUIDES_SHOWN));
    }

    public void markGuidesShown() {
        SettingsStore.putString(KEY_GUIDES_SHOWN, new Gson().toJson(getDiscounts()));
    }

    public boolean hasDiscountsToShow() {
        return isDiscountAvailable() && !new Gson().toJson(getDiscounts()).equals(SettingsStore.getString(KEY_DISCOUNTS_SHOWN));
    }
}
