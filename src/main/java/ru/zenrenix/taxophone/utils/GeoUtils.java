package ru.zenrenix.taxophone.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Phone numbers and messages shown to the user.
 */
public class GeoUtils {

    /**
     * Splits a list of numbers separated by commas or semicolons. The result always has at least
     * one element, "" for no numbers.
     */
    public static String[] parsePhones(String phones) {
        if (TextUtils.isEmpty(phones) || phones.trim().isEmpty()) {
            return new String[]{""};
        }
        String[] result = phones.trim().split("\\s*[,;]\\s*");
        return result.length > 0 ? result : new String[]{""};
    }

    public static String[] splitPhoneNumbers(String phones) {
        return parsePhones(phones);
    }

    /**
     * Opens the dialer with the number filled in; the user makes the call.
     */
    public static void dialPhone(Activity activity, String phone) {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    public static void showErrorMessage(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
