/*
 * Declares the Room database: one HistoryAddress table, schema version 1, Date fields stored
 * through DateConverter; the version must match the open helper delegate's.
 */
package ru.zenrenix.taxophone.provider.database_provider;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import ru.zenrenix.taxophone.provider.address2.HistoryAddress;
import ru.zenrenix.taxophone.provider.database_provider.converters.DateConverter;
import ru.zenrenix.taxophone.provider.history.dao.HistoryAddressDao;

@Database(entities = {HistoryAddress.class}, version = 1, exportSchema = false)
@TypeConverters({DateConverter.class})
public abstract class AppDatabase extends RoomDatabase {

    public abstract HistoryAddressDao getHistoryAddressDao();
}
