/*
 * Phone string helpers for AuthProvider. They strip formatting, cut a mask down to its prefix, and
 * take the trailing characters that fit the mask's '#' slots.
 */
package ru.zenrenix.taxophone.provider.auth.internal;

import android.text.TextUtils;

public class PhoneFormatter {

    public static final CharSequence PLACEHOLDER = "_";
    public static final CharSequence MASK_CHAR = "#";

    private int countMaskChars(String mask) {
        if (TextUtils.isEmpty(mask)) {
            return 0;
        }
        // Counts '#' by the drop in length after removing them, for example "+7 (###) ###-##-##"
        // gives 18 - 8 = 10.
        return mask.length() - mask.replace(MASK_CHAR, "").length();
    }

    public String takeSuffix(String phone) {
        if (TextUtils.isEmpty(phone))
            return "";

        String mask = ru.zenrenix.taxophone.provider.auth.AuthProvider.getInstance().getPhoneMask();
        int maskLen = countMaskChars(mask);
        int phoneLen = phone.length();

        // With 10 slots, "79123456789" (11 characters) becomes "9123456789", while a phone of 10
        // characters or fewer is returned whole.
        return phoneLen > maskLen ? phone.substring(phoneLen - maskLen) : phone;
    }

    public String trimAfterParen(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            return phone.replaceAll("\\(.*", "\\(");
        }
        return "";
    }

    public String digitsOnly(String phone) {
        if (TextUtils.isEmpty(phone)) {
            // Null and empty input are returned unchanged, so null stays null.
            return phone;
        }
        // The '+' is kept along with the digits, so "+7 (912) 345" becomes "+7912345".
        return phone.replaceAll("[^0-9+]", "");
    }
}
