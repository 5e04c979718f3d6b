/*
 * Exposes order-related feature flags and limits as static getters over the shared
 * ConfigRepository singleton, reading each key again on every call, so a config change shows up on
 * the next call. Most getters pass a boolean or string straight through. A few turn an integer key
 * into a flag or clamp it to a usable range.
 */
package ru.zenrenix.taxophone.provider.order.settings;

import ru.zenrenix.taxophone.provider.config.ConfigRepository;

public class OrderSettings {

    public static boolean isDisplayTimeOnFeedMarker() {
        return ConfigRepository.getInstance().getBoolean("display_time_on_feed_marker");
    }

    public static boolean isAppModeOrder() {
        // The "app_mode" integer is compared with two fixed values. 0 means order mode and 1 the
        // other mode. Any other value makes both this and isAppModeOther return false.
        return ConfigRepository.getInstance().getInt("app_mode") == 0;
    }

    public static boolean isAppModeOther() {
        return ConfigRepository.getInstance().getInt("app_mode") == 1;
    }

    public static boolean isPrevDisplayEnabled() {
        return ConfigRepository.getInstance().getBoolean("enable_prev_display");
    }

    public static boolean isUseCalcOrderCost() {
        return ConfigRepository.getInstance().getBoolean("use_calc_order_cost");
    }

    public static boolean isEstimateFinal() {
        return ConfigRepository.getInstance().getBoolean("estimate_is_final");
    }

    /**
     * A stored 0 is treated as unset and replaced with a 30-day default. For example, 0 gives 30
     * and 7 stays 7.
     */
    public static int getPriorOrderDaysBeforeLimit() {
        int value = ConfigRepository.getInstance().getInt("prior_order_days_before_limit");
        return value == 0 ? 30 : value;
    }

    public static boolean isUsePriorOrders() {
        return ConfigRepository.getInstance().getBoolean("use_prior_orders");
    }

    public static boolean isUseOrderComment() {
        return ConfigRepository.getInstance().getBoolean("use_order_comment") ;
    }

    public static boolean isUseStops() {
        return ConfigRepository.getInstance().getBoolean("use_stops") ;
    }

    public static boolean isUseDestination() {
        return ConfigRepository.getInstance().getBoolean("use_destination");
    }

    public static boolean isDestinationRequired() {
        return ConfigRepository.getInstance().getBoolean("destination_required");
    }

    public static boolean hasEntranceField() {
        // The "entrance_field" key is a three-way setting. 0 hides the field, 1 shows it as
        // mandatory, and any other non-zero value shows it as optional. That optional case follows
        // from this method returning true while isEntranceFieldMandatory returns false.
        return ConfigRepository.getInstance().getInt("entrance_field") != 0;
    }

    public static boolean isEntranceFieldMandatory() {
        return ConfigRepository.getInstance().getInt("entrance_field") == 1;
    }

    public static boolean isAllowEmptyRequiredAddresses() {
        return ConfigRepository.getInstance().getBoolean("allow_empty_required_addresses");
    }

    public static boolean isAllowUnrecognizedRequiredAddresses() {
        return ConfigRepository.getInstance().getBoolean("allow_unrecognized_required_addresses");
    }

    public static boolean isAllowUnrecognizedOptionalAddresses() {
        return ConfigRepository.getInstance().getBoolean("allow_unrecognized_optional_addresses");
    }

    public static boolean isNotifySourceAddressNotRecognized() {
        return ConfigRepository.getInstance().getBoolean("notify_source_address_not_recognized");
    }

    public static String getDistanceFormat() {
        return ConfigRepository.getInstance().getString("distance_format");
    }

    public static boolean isUseMilesAndFeet() {
        return ConfigRepository.getInstance().getBoolean("use_miles_and_feet");
    }

    public static boolean isPriorOrderNotGuaranteed() {
        return ConfigRepository.getInstance().getBoolean("prior_order_not_guaranted");
    }

    public static boolean isUseConnectClientAndDriver() {
        return ConfigRepository.getInstance().getBoolean("use_connect_client_and_driver");
    }

    public static int getSimultaneousOrders() {
        // The value is clamped to at least one order. 0 or a negative value gives 1, and 3 stays
        // 3.
        int value = ConfigRepository.getInstance().getInt("simultaneous_orders");
        return value < 1 ? 1 : value;
    }

    public static boolean isUseSimultaneousOrders() {
        return ConfigRepository.getInstance().getBoolean("use_simultaneous_orders");
    }

    public static boolean isUseFlightNumber() {
        return ConfigRepository.getInstance().getBoolean("use_flight_number");
    }

    public static boolean isNotifyNoCarsFoundInCrewGroup() {
        return ConfigRepository.getInstance().getBoolean("notify_no_cars_found_in_current_crew_group");
    }

    public static int getMinTimeLimitForPriorOrder() {
        // Negative values are floored to 0, so callers never get a negative minimum lead time. For
        // example, -5 gives 0.
        return Math.max(ConfigRepository.getInstance().getInt("min_time_limit_for_prior_order"), 0);
    }
}
