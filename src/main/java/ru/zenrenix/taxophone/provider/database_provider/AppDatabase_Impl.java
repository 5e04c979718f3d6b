/*
 * Implements AppDatabase for Room. createOpenHelper builds the SQLite open helper whose delegate
 * creates the HistoryAddresses table and its unique Hash index, records the identity hash and
 * validates the live table against the expected columns. createInvalidationTracker watches that
 * one table, clearAllTables empties it and compacts the file, and getHistoryAddressDao lazily
 * creates one shared DAO. Room calls the first two while the builder runs; the schema text, the
 * validation map and the identity hash must be changed together.
 */
package ru.zenrenix.taxophone.provider.database_provider;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import ru.zenrenix.taxophone.provider.history.dao.HistoryAddressDao;
import ru.zenrenix.taxophone.provider.history.dao.HistoryAddressDaoImpl;

/**
 * Written by hand in the form Room's annotation processor generates, since no processor runs in
 * this build. Room.databaseBuilder finds it by the "_Impl" suffix.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Written into room_master_table when the tables are created and compared on every open; a file
  // holding another hash fails to open, so it must change whenever the schema does. Passed below
  // as both the identity and the legacy hash.
  private static final String IDENTITY_HASH = "6f1c2e9b4d7a3c5e8f0b1a2d4c6e8f1a";

  // Volatile for the double-checked creation in getHistoryAddressDao.
  private volatile HistoryAddressDao _historyAddressDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 is the schema version and must match the version in AppDatabase's annotation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Lat, Lon and Count are NOT NULL; the other columns accept null, and an id inserted as
        // null is assigned by AUTOINCREMENT.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `HistoryAddresses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `Title` TEXT, `Subtitle` TEXT, `Entrance` TEXT, `Lat` REAL NOT NULL, `Lon` REAL NOT NULL, `ObtainedFrom` TEXT, `Count` INTEGER NOT NULL, `LastTripDate` INTEGER, `Hash` TEXT)");
        // Two rows may not share a Hash value, though SQLite still allows several rows whose Hash
        // is null.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_HistoryAddresses_Hash` ON `HistoryAddresses` (`Hash`)");
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        // Records the identity hash that later opens compare against.
        _db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on a destructive migration; the registered callbacks are told after the table is
        // gone.
        _db.execSQL("DROP TABLE IF EXISTS `HistoryAddresses`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Kept as the live handle before the invalidation tracker sets up on it and before user
        // callbacks run.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each entry mirrors createAllTables: type, NOT NULL and primary key position must match
        // what SQLite reports. id counts as nullable because its definition lacks NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsHistoryAddresses = new HashMap<String, TableInfo.Column>(10);
        _columnsHistoryAddresses.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("Title", new TableInfo.Column("Title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("Subtitle", new TableInfo.Column("Subtitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("Entrance", new TableInfo.Column("Entrance", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("Lat", new TableInfo.Column("Lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("Lon", new TableInfo.Column("Lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("ObtainedFrom", new TableInfo.Column("ObtainedFrom", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("Count", new TableInfo.Column("Count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("LastTripDate", new TableInfo.Column("LastTripDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHistoryAddresses.put("Hash", new TableInfo.Column("Hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHistoryAddresses = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHistoryAddresses = new HashSet<TableInfo.Index>(1);
        _indicesHistoryAddresses.add(new TableInfo.Index("index_HistoryAddresses_Hash", true, Arrays.asList("Hash")));
        final TableInfo _infoHistoryAddresses = new TableInfo("HistoryAddresses", _columnsHistoryAddresses, _foreignKeysHistoryAddresses, _indicesHistoryAddresses);
        final TableInfo _existingHistoryAddresses = TableInfo.read(_db, "HistoryAddresses");
        // A mismatch after a migration, for example a missing Hash index, returns an error naming
        // both definitions, and Room then throws instead of opening.
        if (! _infoHistoryAddresses.equals(_existingHistoryAddresses)) {
          return new RoomOpenHelper.ValidationResult(false, "HistoryAddresses(ru.zenrenix.taxophone.provider.address2.HistoryAddress).\n"
                  + " Expected:\n" + _infoHistoryAddresses + "\n"
                  + " Found:\n" + _existingHistoryAddresses);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The file name comes from the builder, taxophone.db through DatabaseHolder, and the helper
    // factory from Room's configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only HistoryAddresses is tracked, so observable queries refresh on writes to it.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "HistoryAddresses");
  }

  @Override
  public void clearAllTables() {
    // Refused on the main thread, as the delete and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `HistoryAddresses`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, the checkpoint folds the WAL back into the file and VACUUM
      // shrinks it; SQLite allows VACUUM only outside a transaction, hence the check.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public HistoryAddressDao getHistoryAddressDao() {
    // The unlocked read serves later calls; the locked re-check keeps two threads from building
    // two DAOs.
    if (_historyAddressDao != null) {
      return _historyAddressDao;
    } else {
      synchronized(this) {
        if(_historyAddressDao == null) {
          _historyAddressDao = new HistoryAddressDaoImpl(this);
        }
        return _historyAddressDao;
      }
    }
  }
}
