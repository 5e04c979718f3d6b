/*
 * Looks up the phone number of a picked contact through the application's content resolver, asking
 * only for the number column.
 */
package ru.zenrenix.taxophone.provider.order2;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class PhoneNumberResolver {

    /**
     * Reads only the first row and returns null when the query gives no cursor or no rows. The
     * cursor is closed in either case.
     */
    public static String resolvePhoneNumber(Uri contactUri) {
        String phoneNumber = null;

        String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = TaxophoneApplication.getInstance().getContentResolver().query(contactUri, projection, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            phoneNumber = cursor.getString(phoneIndex);
        }
        if (cursor != null) {
            cursor.close();
        }

        return phoneNumber;
    }
}
