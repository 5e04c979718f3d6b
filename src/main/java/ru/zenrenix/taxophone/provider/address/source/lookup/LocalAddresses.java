/*
 * Loads the address data shipped with the app into a static list on first use and converts its
 * rows to Address objects. getRows is the single entry to the data; the field accessors and
 * toAddress interpret one row by column position, and words normalizes text into comparable tokens
 * for the text search.
 */
package ru.zenrenix.taxophone.provider.address.source.lookup;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.source.SearchService;
import ru.zenrenix.taxophone.provider.errors.ErrorLogger;

/**
 * The address data shipped with the app (R.raw.local_addresses): one line per street or house,
 * "kind;city;street;house;lat;lon". Lines starting with "#" are comments. Read once.
 */
class LocalAddresses {
    /**
     * Null until the first getRows call; afterwards shared by every caller for the life of the
     * process.
     */
    private static List<String[]> rows;

    /**
     * Synchronized so two threads asking at once parse the resource only once.
     */
    static synchronized List<String[]> getRows(Context context) {
        if (rows == null) {
            List<String[]> loaded = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(R.raw.local_addresses), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The limit -1 keeps trailing empty fields, so a street line with an empty
                    // house column, e.g. "street;Moscow;Tverskaya;;55.7;37.6", still splits into 6
                    // parts.
                    String[] row = line.split(";", -1);
                    // Comment lines and rows with any other field count are dropped.
                    if (!line.startsWith("#") && row.length == 6) {
                        loaded.add(row);
                    }
                }
            } catch (IOException e) {
                ErrorLogger.getInstance().logException(e);
            }
            // Set even after an IOException, so the rows read before the failure become the data
            // and the resource is not read again.
            rows = loaded;
        }
        return rows;
    }

    static boolean isHouse(String[] row) {
        return "house".equals(row[0]);
    }

    static String getCity(String[] row) {
        return row[1];
    }

    static String getStreet(String[] row) {
        return row[2];
    }

    static String getHouse(String[] row) {
        return row[3];
    }

    /**
     * Parsed anew on each call; the row keeps the coordinates as text.
     */
    static double getLatitude(String[] row) {
        return Double.parseDouble(row[4]);
    }

    static double getLongitude(String[] row) {
        return Double.parseDouble(row[5]);
    }

    static Address toAddress(String[] row) {
        // A house row "house;Moscow;Tverskaya;7;..." gives title "Tverskaya, 7" and full address
        // "Moscow, Tverskaya, 7"; a street row gives just "Tverskaya".
        String title = isHouse(row) ? getStreet(row) + ", " + getHouse(row) : getStreet(row);
        return new Address(SearchService.SearchSource.LOCAL,
                isHouse(row) ? Address.AddressKind.HOUSE : Address.AddressKind.STREET,
                title, getCity(row), getCity(row), getCity(row) + ", " + title, getLatitude(row), getLongitude(row));
    }

    /**
     * Lower case words of letters and digits, "ё" read as "е".
     */
    static List<String> words(String text) {
        List<String> result = new ArrayList<>();
        if (!TextUtils.isEmpty(text)) {
            // Splits on every run of characters that are neither letters nor decimal digits, e.g.
            // "Ул. Ёлочная, 12к1" becomes "ул", "елочная", "12к1"; uppercase Ё is lowered first,
            // so it is replaced too.
            for (String word : text.toLowerCase(Locale.getDefault()).replace('ё', 'е').split("[^\\p{L}\\p{Nd}]+")) {
                // A leading separator yields an empty first piece, which is dropped here.
                if (!word.isEmpty()) {
                    result.add(word);
                }
            }
        }
        return result;
    }
}
