/*
 * Saves addresses into a persistent history and reads the history back ranked. A save first looks
 * up an earlier record by hash. If one exists, the use count is raised; otherwise the table is
 * trimmed to make room. The record is then written, and reads return all rows in the record's
 * natural order.
 */
package ru.zenrenix.taxophone.provider.history;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.address2.HistoryAddress;
import ru.zenrenix.taxophone.provider.database_provider.DatabaseHolder;

public class AddressHistory {

    /**
     * Blank or null input produces a Completable that fails with IOException instead of touching
     * the database.
     */
    public static Completable save(HistoryAddress address) {
        if (address != null && !TextUtils.isEmpty(address.getText())) {
            // candidate is the same object as address; observeOn makes the database work in map
            // run on the io scheduler.
            return Single.just(address)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                    .observeOn(io.reactivex.schedulers.Schedulers.io())
                    .map((candidate) -> storeAddress(address, candidate))
                    .ignoreElement();
        }

        return Observable.error(new IOException()).ignoreElements();
    }

    public static List<HistoryAddress> getAll() {
        List<HistoryAddress> result = DatabaseHolder.getInstance().getDatabase().getHistoryAddressDao().getAll();
        // This sorts by HistoryAddress.compareTo, highest score first, because the query itself
        // has no ORDER BY.
        Collections.sort(result);
        return result;
    }

    private static HistoryAddress storeAddress(HistoryAddress address, HistoryAddress candidate) throws Exception {
        HistoryAddress existingAddress = findExisting(address);

        // The count lands on the object that is inserted, because address and candidate are one
        // instance.
        if (existingAddress != null)
            address.setCount(existingAddress.getCount() + 1);
        else
            trimHistory();

        DatabaseHolder.getInstance().getDatabase().getHistoryAddressDao().insert(candidate);
        return candidate;
    }

    private static HistoryAddress findExisting(HistoryAddress address) {
        return DatabaseHolder.getInstance().getDatabase().getHistoryAddressDao().findByHash(address.getHash());
    }

    private static void trimHistory() {
        List<HistoryAddress> allAddresses = getAll();

        // Rows are sorted by score, so indices 29 and up are the lowest-scored; 29 rows survive
        // and the following insert brings the total back to 30.
        if (allAddresses.size() >= 30) {
            for (int i = 0; i < allAddresses.size(); i++)
                //30 - максимальное количество записей в истории адресов
                if (i >= 29) {
                    HistoryAddress addr =  allAddresses.get(i);
                    DatabaseHolder.getInstance().getDatabase().getHistoryAddressDao().delete(addr);
                }
        }
    }
}
