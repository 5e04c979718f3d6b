/*
 * Maps HistoryAddress objects to rows of the HistoryAddresses table through Room. Inserts replace
 * on conflict, deletes go by id, and both queries rebuild objects column by column from a cursor.
 * The insert and delete adapters are built once in the constructor against the shared RoomDatabase
 * and then reused. Insert and delete each wrap their adapter call in a transaction. The two reads
 * use pooled query statements that are released together with their cursor.
 */
package ru.zenrenix.taxophone.provider.history.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.provider.address2.HistoryAddress;
import ru.zenrenix.taxophone.provider.database_provider.converters.DateConverter;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HistoryAddressDaoImpl implements HistoryAddressDao {
  // Database all statements and transactions run against; it is supplied by the caller and never
  // closed here.
  private final RoomDatabase __db;

  // Prepared once and reused for every insert; its bind method fills the ten placeholders in
  // column order.
  private final EntityInsertionAdapter __insertionAdapterOfHistoryAddress;

  // Deletes match on the id column only, so other fields of the passed object are ignored.
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfHistoryAddress;

  public HistoryAddressDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHistoryAddress = new EntityInsertionAdapter<HistoryAddress>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that conflicts with a constraint overwrite the older row instead
        // of failing the insert.
        return "INSERT OR REPLACE INTO `HistoryAddresses`(`id`,`Title`,`Subtitle`,`Entrance`,`Lat`,`Lon`,`ObtainedFrom`,`Count`,`LastTripDate`,`Hash`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryAddress value) {
        // Placeholder indices are 1-based and follow the column list above: id 1, Title 2, through
        // Hash 10.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getText() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getText());
        }
        if (value.getSubtitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSubtitle());
        }
        if (value.getEntrance() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getEntrance());
        }
        // Lat, Lon and Count are primitives and always bound; an unset coordinate is stored as
        // 0.0, never NULL.
        stmt.bindDouble(5, value.getLat());
        stmt.bindDouble(6, value.getLon());
        if (value.getObtainedFrom() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getObtainedFrom());
        }
        stmt.bindLong(8, value.getCount());
        final Long _tmp;
        // The date goes in as a Long timestamp from DateConverter, and a null result is stored as
        // SQL NULL.
        _tmp = DateConverter.toTimestamp(value.getLastTripDate());
        if (_tmp == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp);
        }
        if (value.getHash() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getHash());
        }
      }
    };
    this.__deletionAdapterOfHistoryAddress = new EntityDeletionOrUpdateAdapter<HistoryAddress>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `HistoryAddresses` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, HistoryAddress value) {
        // A null id binds NULL, and `id = NULL` is never true in SQL, so such an object deletes no
        // row.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
  }

  @Override
  public void insert(HistoryAddress... address) {
    __db.beginTransaction();
    // The finally call runs even when the adapter throws. setTransactionSuccessful() is reached only if the adapter
    // returns normally.
    try {
      __insertionAdapterOfHistoryAddress.insert(address);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(HistoryAddress address) {
    __db.beginTransaction();
    try {
      // Same pattern as insert: the finally call always runs, and setTransactionSuccessful() only runs after a normal
      // return.
      __deletionAdapterOfHistoryAddress.handle(address);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<HistoryAddress> getAll() {
    // No ORDER BY, so row order is up to SQLite; AddressHistory.getAll sorts the list afterwards.
    final String _sql = "SELECT * FROM HistoryAddresses";
    // The statement comes from Room's pool and must be released, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false);
    try {
      // Column positions are resolved by name once, before the loop; a missing column throws
      // instead of reading the wrong data.
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Title");
      final int _cursorIndexOfSubtitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Subtitle");
      final int _cursorIndexOfEntrance = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Entrance");
      final int _cursorIndexOfLat = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Lat");
      final int _cursorIndexOfLon = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Lon");
      final int _cursorIndexOfObtainedFrom = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ObtainedFrom");
      final int _cursorIndexOfCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Count");
      final int _cursorIndexOfLastTripDate = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "LastTripDate");
      final int _cursorIndexOfHash = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Hash");
      // Sized from the cursor's row count so the list need not grow while rows are added.
      final List<HistoryAddress> _result = new ArrayList<HistoryAddress>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HistoryAddress _item;
        _item = new HistoryAddress();
        final Integer _tmpId;
        // Checking for NULL first keeps a missing id as null rather than reading it as a number.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _item.setId(_tmpId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpSubtitle;
        _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
        _item.setSubtitle(_tmpSubtitle);
        final String _tmpEntrance;
        _tmpEntrance = _cursor.getString(_cursorIndexOfEntrance);
        _item.setEntrance(_tmpEntrance);
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        _item.setLat(_tmpLat);
        final double _tmpLon;
        _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
        _item.setLon(_tmpLon);
        final String _tmpObtainedFrom;
        _tmpObtainedFrom = _cursor.getString(_cursorIndexOfObtainedFrom);
        _item.setObtainedFrom(_tmpObtainedFrom);
        final int _tmpCount;
        _tmpCount = _cursor.getInt(_cursorIndexOfCount);
        _item.setCount(_tmpCount);
        final Date _tmpLastTripDate;
        final Long _tmp;
        // A NULL timestamp stays null, and DateConverter.fromTimestamp turns the Long into the
        // Date field.
        if (_cursor.isNull(_cursorIndexOfLastTripDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastTripDate);
        }
        _tmpLastTripDate = DateConverter.fromTimestamp(_tmp);
        _item.setLastTripDate(_tmpLastTripDate);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _item.setHash(_tmpHash);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement runs even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public HistoryAddress findByHash(String hash) {
    // LIMIT 1 means that, when several rows share a hash, only one of them is returned.
    final String _sql = "SELECT * FROM HistoryAddresses where Hash = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null hash binds NULL, and `Hash = NULL` matches nothing, so the method then returns null.
    if (hash == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, hash);
    }
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Title");
      final int _cursorIndexOfSubtitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Subtitle");
      final int _cursorIndexOfEntrance = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Entrance");
      final int _cursorIndexOfLat = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Lat");
      final int _cursorIndexOfLon = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Lon");
      final int _cursorIndexOfObtainedFrom = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ObtainedFrom");
      final int _cursorIndexOfCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Count");
      final int _cursorIndexOfLastTripDate = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "LastTripDate");
      final int _cursorIndexOfHash = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "Hash");
      final HistoryAddress _result;
      // An empty result skips mapping and returns null, which AddressHistory reads as no earlier
      // record.
      if (_cursor.moveToFirst()) {
        _result = new HistoryAddress();
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _result.setTitle(_tmpTitle);
        final String _tmpSubtitle;
        _tmpSubtitle = _cursor.getString(_cursorIndexOfSubtitle);
        _result.setSubtitle(_tmpSubtitle);
        final String _tmpEntrance;
        _tmpEntrance = _cursor.getString(_cursorIndexOfEntrance);
        _result.setEntrance(_tmpEntrance);
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        _result.setLat(_tmpLat);
        final double _tmpLon;
        _tmpLon = _cursor.getDouble(_cursorIndexOfLon);
        _result.setLon(_tmpLon);
        final String _tmpObtainedFrom;
        _tmpObtainedFrom = _cursor.getString(_cursorIndexOfObtainedFrom);
        _result.setObtainedFrom(_tmpObtainedFrom);
        final int _tmpCount;
        _tmpCount = _cursor.getInt(_cursorIndexOfCount);
        _result.setCount(_tmpCount);
        final Date _tmpLastTripDate;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastTripDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastTripDate);
        }
        _tmpLastTripDate = DateConverter.fromTimestamp(_tmp);
        _result.setLastTripDate(_tmpLastTripDate);
        final String _tmpHash;
        _tmpHash = _cursor.getString(_cursorIndexOfHash);
        _result.setHash(_tmpHash);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Releasing the cursor and statement here frees them on both the found and not-found paths.
      _cursor.close();
      _statement.release();
    }
  }
}
