package ru.zenrenix.taxophone.provider.auth.internal.storage;

import android.text.TextUtils;

import ru.zenrenix.taxophone.provider.auth.AuthProvider;
import ru.zenrenix.taxophone.provider.auth.internal.PhoneFormatter;
import ru.zenrenix.taxophone.provider.auth.internal.ResendTimer;
import ru.zenrenix.taxophone.provider.config.ConfigRepository;

/**
 * Sign-in rules from the server customization, and sign-in state derived from the stored auth
 * data.
 */
public class AuthStatus {

    /**
     * The value's digits must fill the phone mask: one digit for each fixed digit and each
     * placeholder. Without a mask any value with digits passes.
     */
    public static boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        int digits = phone.replaceAll("[^0-9]", "").length();
        String mask = getPhoneMask();
        if (TextUtils.isEmpty(mask)) {
            return digits > 0;
        }
        return digits == mask.replaceAll("[^0-9" + PhoneFormatter.MASK_CHAR + "]", "").length();
    }

    /**
     * Callers check normalized phone numbers with this name too, so it is the same mask check.
     */
    public static boolean isValidCode(String code) {
        return isValidPhone(code);
    }

    /**
     * Null when the customization has no mask.
     */
    public static String getPhoneMask() {
        return ConfigRepository.getInstance().getString("phone_mask");
    }

    public static boolean isRegistrationAllowed() {
        return ConfigRepository.getInstance().getBoolean("use_registration");
    }

    public static boolean isCodeSendingAllowed() {
        return ConfigRepository.getInstance().getBoolean("use_sms_auth");
    }

    /**
     * A stored token that has not been confirmed in this run still needs the code.
     */
    public static boolean isCodeResendAllowed() {
        return !AuthProvider.getInstance().isAuthorized();
    }

    public static boolean wasStartedBefore() {
        return !TextUtils.isEmpty(AuthPreferences.getLogin());
    }

    /**
     * True while the code resend cooldown runs.
     */
    public static boolean isBlocked() {
        return new ResendTimer().isCoolingDown().blockingGet();
    }

    public static boolean isLockedOut() {
        return ConfigRepository.getInstance().getBoolean("client_locked_out");
    }

    public static boolean isPhoneConfirmed() {
        return !TextUtils.isEmpty(AuthPreferences.getAuthToken());
    }

    public static boolean isPasswordSet() {
        return !TextUtils.isEmpty(AuthPreferences.getPassword());
    }

    public static boolean isPinSet() {
        return AuthPreferences.getCodeRequestDate() != null;
    }

    /**
     * The privacy terms version; a change from the accepted one asks the user again.
     */
    public static int getAttemptMarker() {
        return ConfigRepository.getInstance().getInt("privacy_version");
    }
}
