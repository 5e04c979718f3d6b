/*
 * Gathers app-level flags and the user's referral and partner data behind one lazily created
 * singleton. Server flags are read from ConfigRepository on each call, and user values go through
 * SettingsStore under fixed keys. Only the referral link data is also held in memory: it is loaded
 * from its stored JSON on first use and dropped by clearUserSettings and onOrderCreated. The
 * referral state checks the link data, sign-in and the current city in turn, and the rate-app
 * prompt depends on a counter raised by onOrderCreated.
 */
package ru.zenrenix.taxophone.provider.settings;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.city.CityRepository;
import ru.zenrenix.taxophone.provider.clienttype.ClientTypeProvider;
import ru.zenrenix.taxophone.provider.clienttype.model.ClientTypeState;
import ru.zenrenix.taxophone.provider.config.ConfigRepository;
import ru.zenrenix.taxophone.provider.location.LocationPreferences;
import ru.zenrenix.taxophone.provider.order.settings.OrderSettings;
import ru.zenrenix.taxophone.provider.preferences.SettingsStore;
import ru.zenrenix.taxophone.provider.settings.model.PartnerInfo;
import ru.zenrenix.taxophone.provider.settings.model.ReferralData;

/**
 * App-level settings: server flags from the customization, and the user's codes, partner,
 * referral link data and rate-app progress from the preferences.
 */
public class AppSettings {

    /**
     * Keys in the preference file. KEY_REFERRAL_DATA holds the link data as Gson JSON, and
     * KEY_CREATED_ORDERS and KEY_RATE_SHOWN are not removed by clearUserSettings, so they outlive
     * a sign-out.
     */
    private static final String KEY_INITIALIZED = "app_initialized";
    private static final String KEY_REFERRAL_CODE = "referral_code";
    private static final String KEY_PROMO_CODE = "promo_code";
    private static final String KEY_PARTNER_ID = "partner_id";
    private static final String KEY_PARTNER_INTERNAL_CODE = "partner_internal_code";
    private static final String KEY_REFERRAL_DATA = "referral_data";
    private static final String KEY_REFERRAL_OFFERED = "referral_offered";
    private static final String KEY_CREATED_ORDERS = "created_orders_count";
    private static final String KEY_RATE_SHOWN = "rate_dialog_shown";

    // Orders the user must have created before being asked to rate the app.
    private static final int RATE_DIALOG_MIN_ORDERS = 3;

    private static volatile AppSettings instance;

    /**
     * In-memory copy of the stored link data; null means not yet read, so getReferralData reads it
     * from the store again.
     */
    private ReferralData referralData;

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        // Double-checked creation; the volatile field makes the fully built instance visible to
        // other threads that pass the outer check.
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    instance = new AppSettings();
                }
            }
        }
        return instance;
    }

    public void setInitialized(boolean initialized) {
        SettingsStore.putBoolean(KEY_INITIALIZED, initialized);
    }

    public boolean isInitialized() {
        return SettingsStore.getBoolean(KEY_INITIALIZED);
    }

    /**
     * Forgets what belongs to the signed-in user: codes and partner. A referral link's data is
     * read again from the store, where it stays until an order carries it.
     */
    public void clearUserSettings() {
        // Each key is removed in its own apply; KEY_INITIALIZED, the order counter and the rate
        // flag are kept.
        for (String key : new String[]{KEY_REFERRAL_CODE, KEY_PROMO_CODE, KEY_PARTNER_ID,
                KEY_PARTNER_INTERNAL_CODE, KEY_REFERRAL_OFFERED}) {
            SettingsStore.remove(key);
        }
        referralData = null;
    }

    public String getReferralCode() {
        return SettingsStore.getString(KEY_REFERRAL_CODE);
    }

    public String getPromoCode() {
        return SettingsStore.getString(KEY_PROMO_CODE);
    }

    public void setReferralCode(String code) {
        SettingsStore.putString(KEY_REFERRAL_CODE, code);
    }

    public void setPromoCode(String code) {
        SettingsStore.putString(KEY_PROMO_CODE, code);
    }

    public boolean hasPartner() {
        // A partner counts only when the stored id is non-empty, so an empty string saved as the
        // id reads as no partner.
        return !TextUtils.isEmpty(SettingsStore.getString(KEY_PARTNER_ID));
    }

    public PartnerInfo getPartner() {
        // Built fresh from the store on each call, so either field is null when it is unset.
        return new PartnerInfo(SettingsStore.getString(KEY_PARTNER_ID), SettingsStore.getString(KEY_PARTNER_INTERNAL_CODE));
    }

    public boolean hasReferral() {
        // Depends only on the link's partner id; other link fields alone do not make a referral.
        return !TextUtils.isEmpty(getReferralData().getPartnerId());
    }

    /**
     * Never null: without stored link data an empty object is returned. The same object is
     * returned until the user settings are cleared, so changes to it last for the session.
     */
    public ReferralData getReferralData() {
        if (referralData == null) {
            // Gson gives null for a null string, so a missing key falls through to the empty
            // object below.
            referralData = new Gson().fromJson(SettingsStore.getString(KEY_REFERRAL_DATA), ReferralData.class);
            if (referralData == null) {
                referralData = new ReferralData(null, null);
            }
        }
        return referralData;
    }

    public void setReferralData(ReferralData referralData) {
        // Stores first, then replaces the in-memory copy, so later reads return this exact object.
        // A null argument is stored as the JSON text null, which reads back as an empty object.
        SettingsStore.putString(KEY_REFERRAL_DATA, new Gson().toJson(referralData));
        this.referralData = referralData;
    }

    public String getReferralState() {
        ReferralData data = getReferralData();
        // The checks run in a fixed order and the first one that fails decides the result. For
        // example, a link for city "5" that was already used, opened while signed in with current
        // city "7", gives REF_WRONG_VTM, not REF_ALREADY_USED.
        if (!hasReferral()) {
            return "REF_NOT_OPENED_FROM_LINK";
        }
        if (!AuthProvider.getInstance().isAuthorized()) {
            return "REF_NOT_AUTH";
        }
        // A link without a city id fits any city. With a link city set and no current city id,
        // equals gets null and the result is REF_WRONG_VTM.
        if (!TextUtils.isEmpty(data.getCityId()) && !data.getCityId().equals(getCityId())) {
            return "REF_WRONG_VTM";
        }
        if (data.isUsed()) {
            return "REF_ALREADY_USED";
        }
        return "REF_OKAY";
    }

    public String getWrongVtmMessage(Context context) {
        // Fills the resource's placeholder with the link's vtm name, which is null when the link
        // did not carry it.
        return context.getString(R.string.app_settings_referral_wrong_vtm, getReferralData().getVtmName());
    }

    public String getReferralOwner() {
        return getReferralData().getOwner();
    }

    public String getCityId() {
        return CityRepository.getInstance().getCurrentCityId();
    }

    public boolean isClientTypeEnabled() {
        return ConfigRepository.getInstance().getBoolean("use_client_types");
    }

    public boolean isClientTypeAvailable() {
        return ClientTypeProvider.getInstance().hasClientType();
    }

    public boolean isClientTypeChosen() {
        return ClientTypeProvider.getInstance().getCurrentState() != null;
    }

    /**
     * A referral link goes with one order: once an order carried it, it is spent.
     */
    public void onOrderCreated() {
        // Feeds shouldShowRateDialog: after the third call, and while the dialog is not yet marked
        // shown, that method returns true.
        SettingsStore.putInt(KEY_CREATED_ORDERS, SettingsStore.getInt(KEY_CREATED_ORDERS) + 1);
        SettingsStore.remove(KEY_REFERRAL_DATA);
        referralData = null;
    }

    public boolean shouldShowRateDialog() {
        // For example, a count of 2 gives false, and 3 or more gives true until markRateShown sets
        // the flag, which nothing here clears.
        return !SettingsStore.getBoolean(KEY_RATE_SHOWN)
                && SettingsStore.getInt(KEY_CREATED_ORDERS) >= RATE_DIALOG_MIN_ORDERS;
    }

    public void markRateShown() {
        SettingsStore.putBoolean(KEY_RATE_SHOWN, true);
    }

    /**
     * Offers sharing the user's code once, when sharing is enabled and the client type may send
     * codes. A true answer marks the offer as made.
     */
    public boolean shouldShowReferral() {
        ClientTypeState clientTypeState = ClientTypeProvider.getInstance().getClientTypeState();
        if (isShareCodeEnabled() && clientTypeState != null && clientTypeState.canSendPromocode()
                && !SettingsStore.getBoolean(KEY_REFERRAL_OFFERED)) {
            // The flag is set before returning, so a second call gives false even if the offer was
            // never displayed. clearUserSettings removes the flag, which gives the next user one
            // offer.
            SettingsStore.putBoolean(KEY_REFERRAL_OFFERED, true);
            return true;
        }
        return false;
    }

    public boolean isActivatePromocodeOnly() {
        return ConfigRepository.getInstance().getBoolean("activate_promocode_only");
    }

    public boolean isShareCodeEnabled() {
        return ConfigRepository.getInstance().getBoolean("use_share_code");
    }

    public boolean isReferralAvailable() {
        return ConfigRepository.getInstance().getBoolean("use_referral_code");
    }

    public boolean isArrivalAddressEnabled() {
        return OrderSettings.isUseDestination();
    }

    public boolean hasSavedPosition() {
        return LocationPreferences.getInstance().getLocation() != null;
    }

    /**
     * A fixed client position from the customization replaces the device location while both
     * coordinates are set.
     */
    public boolean isLocationOverride() {
        return getLocationOverride() != null;
    }

    public LocationOverride getLocationOverride() {
        double latitude = ConfigRepository.getInstance().getDouble("override_latitude");
        double longitude = ConfigRepository.getInstance().getDouble("override_longitude");
        // Zero stands for an unset value, so if either coordinate reads 0 no override is made;
        // latitude 55.75 with longitude 0 gives null.
        return latitude == 0 || longitude == 0 ? null : new LocationOverride(latitude, longitude);
    }

    public static class LocationOverride {
        /**
         * Each LocationOverride builds its own Location, and getLocationOverride makes a new
         * LocationOverride on every call, so a Location already handed out does not follow later
         * config values.
         */
        private final Location location = new Location("override");

        LocationOverride(double latitude, double longitude) {
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        }

        public Location getLocation() {
            return location;
        }
    }
}
