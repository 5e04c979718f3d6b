/*
 * Room data-access interface for the HistoryAddresses table: inserting or replacing rows, deleting
 * one, reading all rows, and finding one row by its Hash column.
 */
package ru.zenrenix.taxophone.provider.history.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import ru.zenrenix.taxophone.provider.address2.HistoryAddress;

@Dao
public interface HistoryAddressDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(HistoryAddress... address);

    @Delete
    void delete(HistoryAddress address);

    @Query("SELECT * FROM HistoryAddresses")
    List<HistoryAddress> getAll();

    /**
     * Room returns null when no row has this hash.
     */
    @Query("SELECT * FROM HistoryAddresses where Hash = :hash LIMIT 1")
    HistoryAddress findByHash(String hash);
}
